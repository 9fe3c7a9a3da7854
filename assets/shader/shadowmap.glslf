#ifdef GL_ES
precision mediump float;
#endif
uniform float u_lightFar;
uniform vec3 u_lightDirection;
uniform vec3 u_lightPosition;
varying vec3 v_position;

// The depth along the light, 0 at the light and 1 at its far plane, packed into the four 8-bit
// channels (the buffer is cleared to white, the farthest depth).
void main() {
	float depth = clamp(dot(v_position - u_lightPosition, u_lightDirection) / u_lightFar, 0.0, 1.0);
	vec4 encoded = fract(vec4(1.0, 255.0, 65025.0, 16581375.0) * depth);
	encoded -= encoded.yzww * vec4(1.0 / 255.0, 1.0 / 255.0, 1.0 / 255.0, 0.0);
	gl_FragColor = depth >= 1.0 ? vec4(1.0) : encoded;
}
