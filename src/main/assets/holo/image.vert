#version 300 es
// Image mesh: grid uv in 0..1, lifted along z by the depth map as the morph grows.
layout(location = 0) in vec2 aUv;
uniform mat4 uMVP;
uniform sampler2D uDepth;
uniform float uDepthAmp;
uniform float uMorph;
out vec2 vUv;
out float vDepth;
void main() {
    float d = texture(uDepth, aUv).r;
    vUv = aUv;
    vDepth = d;
    gl_Position = uMVP * vec4(aUv.x - 0.5, 0.5 - aUv.y, d * uDepthAmp * uMorph, 1.0);
}
