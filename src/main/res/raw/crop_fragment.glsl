precision mediump float;

// Shows the middle of the frame: uCropX and uCropY are the fractions cut from each side.
uniform sampler2D uSampler;
uniform float uCropX;
uniform float uCropY;
varying vec2 vTextureCoord;

void main() {
    vec2 scale = vec2(1.0 - 2.0 * uCropX, 1.0 - 2.0 * uCropY);
    gl_FragColor = texture2D(uSampler, vec2(uCropX, uCropY) + vTextureCoord * scale);
}
