// Camera filter scene: negative.
vec4 scene(vec2 uv) {
    vec4 c = cam(uv);
    return vec4(1.0 - c.rgb, c.a);
}
