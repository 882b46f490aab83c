// Camera filter scene: sepia.
vec4 scene(vec2 uv) {
    vec4 c = cam(uv);
    vec3 s = vec3(dot(c.rgb, vec3(0.393, 0.769, 0.189)),
                  dot(c.rgb, vec3(0.349, 0.686, 0.168)),
                  dot(c.rgb, vec3(0.272, 0.534, 0.131)));
    return vec4(min(s, vec3(1.0)), c.a);
}
