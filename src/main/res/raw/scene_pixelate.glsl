// Camera filter scene: pixelate into 64 blocks across.
vec4 scene(vec2 uv) {
    float blocks = 64.0;
    vec2 p = (floor(uv * blocks) + 0.5) / blocks;
    return cam(p);
}
