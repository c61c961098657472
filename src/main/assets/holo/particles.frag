#version 300 es
precision mediump float;
in float vA;
uniform float uStrength;
out vec4 fragColor;
void main() {
    float r = length(gl_PointCoord - vec2(0.5));
    float a = uStrength * vA * (1.0 - smoothstep(0.3, 0.5, r));
    fragColor = vec4(vec3(0.6, 0.95, 1.0) * a, a);
}
