precision mediump float;

uniform sampler2D uSampler;
uniform float uCropX;
uniform float uCropY;

varying vec2 vTextureCoord;

// Samples the middle of the picture, leaving uCropX of each side and uCropY of top and bottom,
// so the kept part fills the frame.
void main() {
  vec2 coord = vec2(uCropX, uCropY) + vTextureCoord * vec2(1.0 - 2.0 * uCropX, 1.0 - 2.0 * uCropY);
  gl_FragColor = texture2D(uSampler, coord);
}
