// Camera filter scene: vignette, darker towards the corners.
vec4 scene(vec2 uv) {
    vec4 c = cam(uv);
    float v = smoothstep(0.85, 0.35, distance(uv, vec2(0.5, 0.5)));
    return vec4(c.rgb * v, c.a);
}
