#ifdef GL_ES
precision mediump float;
#endif
uniform int u_interior;
uniform float u_camFar;
uniform vec3 u_camDirection;
uniform vec3 u_camPosition;
varying vec3 v_position;

// Red marks a tunnel interior; green is the depth along the view direction, 0 at the camera and
// 1 at the far plane.
void main() {
	float depth = clamp(dot(v_position - u_camPosition, u_camDirection) / u_camFar, 0.0, 1.0);
	gl_FragColor = vec4(u_interior == 0 ? 0.0 : 1.0, depth, 0.0, 1.0);
}
