uniform mat4 u_projection;
attribute vec4 a_position;
attribute vec2 a_uvCoords;
attribute vec4 a_color;
varying vec2 v_uv;
varying vec4 v_color;

void main() {
    gl_Position = u_projection * a_position;
    v_uv = a_uvCoords;
    v_color = a_color;
}
