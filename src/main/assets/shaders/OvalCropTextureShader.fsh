precision mediump float;
uniform sampler2D u_texture;
uniform vec4 u_colorFilter;
varying vec2 v_uv;

void main() {
    // keeps the oval inscribed in the texture's 0..1 square
    vec2 d = v_uv * 2.0 - 1.0;
    if (dot(d, d) > 1.0) {
        discard;
    }
    gl_FragColor = texture2D(u_texture, v_uv) * u_colorFilter;
}
