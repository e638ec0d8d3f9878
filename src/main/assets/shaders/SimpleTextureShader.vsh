uniform mat4 u_projection;
attribute vec4 a_position;
attribute vec2 a_uvCoords;
varying vec2 v_uv;

void main() {
    gl_Position = u_projection * a_position;
    v_uv = a_uvCoords;
}
