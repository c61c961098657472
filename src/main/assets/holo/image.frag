#version 300 es
precision mediump float;
// Image colour, premultiplied by the fade; the cutout drops the far background.
in vec2 vUv;
in float vDepth;
uniform sampler2D uTex;
uniform float uAlpha;
uniform float uCut;
out vec4 fragColor;
void main() {
    vec4 c = texture(uTex, vUv);
    float a = c.a * uAlpha * mix(1.0, step(0.15, vDepth), step(0.5, uCut));
    fragColor = vec4(c.rgb * a, a);
}
