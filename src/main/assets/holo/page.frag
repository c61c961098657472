#version 300 es
precision mediump float;
in vec2 vP;
uniform float uMode;
uniform float uStrength;
uniform float uSoft;
out vec4 fragColor;
void main() {
    // Distance outside the image rect, in half-sizes; fades out over uSoft.
    float d = length(max(abs(vP) - 1.0, 0.0));
    float a = uStrength * exp(-d / max(uSoft, 0.01)) * 0.5;
    vec3 c = mix(vec3(0.0), vec3(0.4, 0.9, 1.0), step(0.5, uMode));
    fragColor = vec4(c * a, a);
}
