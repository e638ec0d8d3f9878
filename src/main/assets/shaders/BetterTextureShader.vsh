uniform mat4 u_projection;
uniform mat4 u_textureMatrix;
attribute vec4 a_position;
attribute vec4 a_srcPosition;
varying vec2 v_uv;

void main() {
    gl_Position = u_projection * a_position;
    v_uv = (u_textureMatrix * a_srcPosition).xy;
}
