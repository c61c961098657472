#version 300 es
// Quad 0..1 around the image: shadow (mode 0) or glow (mode 1), uExpand times the image half-size.
layout(location = 0) in vec2 aPos;
uniform mat4 uVP;
uniform vec3 uCenter;
uniform vec2 uHalf;
uniform float uExpand;
out vec2 vP;
void main() {
    vP = (aPos * 2.0 - 1.0) * uExpand;
    gl_Position = uVP * vec4(uCenter + vec3(vP * uHalf, 0.0), 1.0);
}
