#version 300 es
// Particles: seeded points drifting up over the image.
layout(location = 0) in vec3 aSeed;
uniform mat4 uVP;
uniform vec3 uCenter;
uniform vec2 uHalf;
uniform float uTime;
uniform float uPx;
out float vA;
void main() {
    float life = fract(aSeed.z + uTime * 0.12);
    vec2 p = (aSeed.xy * 2.0 - 1.0) * uHalf * 1.1 + vec2(0.0, life * uHalf.y * 0.6);
    vA = 1.0 - life;
    gl_Position = uVP * vec4(uCenter + vec3(p, 0.05 + life * 0.2), 1.0);
    gl_PointSize = (2.0 + 4.0 * aSeed.z) * uPx;
}
