// Camera filter scene: black and white.
vec4 scene(vec2 uv) {
    vec4 c = cam(uv);
    float y = dot(c.rgb, vec3(0.299, 0.587, 0.114));
    return vec4(y, y, y, c.a);
}
