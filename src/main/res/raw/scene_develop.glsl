// Camera filter scene: no change.
vec4 scene(vec2 uv) {
    return cam(uv);
}
