#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_noiseTexture;
uniform int u_octaves;
uniform float u_lacunarity;
uniform float u_timeLacunarity;
uniform float u_gain;
uniform float u_time;
uniform float u_resolution;
uniform float u_lowThreshold;
uniform float u_highThreshold;
uniform float u_scale;
uniform vec2 u_rand;
varying vec2 v_position;

// Sums octaves of the noise texture, each one finer, fainter and drifting faster, and maps the sum
// between the two thresholds to a cloud cover of 0 to 1.
void main() {
	vec2 p = v_position / u_resolution * u_scale + u_rand;
	float frequency = 1.0;
	float speed = 1.0;
	float amplitude = 1.0;
	float sum = 0.0;
	float total = 0.0;
	for (int i = 0; i < 8; i++) {
		if (i >= u_octaves) break;
		sum += amplitude * texture2D(u_noiseTexture, p * frequency / 64.0 + vec2(u_time * speed, 0.0)).r;
		total += amplitude;
		frequency *= u_lacunarity;
		speed *= u_timeLacunarity;
		amplitude *= u_gain;
	}
	float cloud = smoothstep(u_lowThreshold, u_highThreshold, sum / total);
	gl_FragColor = vec4(cloud, cloud, cloud, 1.0);
}
