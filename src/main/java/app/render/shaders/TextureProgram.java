/*
 * Draws one textured quad: the constructor caches the program's uniform and attribute locations,
 * and draw sets program, blending, matrices, color filter and two vertex streams, binds the
 * texture on unit 1 and draws a four-vertex strip.
 */
package app.render.shaders;

import android.content.Context;
import android.opengl.GLES20;

import app.touch.GlUtils;

import com.renreria.ink.rasterization.StrokeBrush;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public final class TextureProgram extends GlProgram {

    public static TextureProgram instance;

    public final int projectionLocation;
    public final int textureMatrixLocation;
    public final int positionLocation;
    public final int srcPositionLocation;
    public final int textureLocation;
    public final int colorFilterLocation;

    public TextureProgram(int handle) {
        super(handle);
        projectionLocation = GlUtils.uniformLocation(handle, "u_projection");
        textureMatrixLocation = GlUtils.uniformLocation(handle, "u_textureMatrix");
        positionLocation = GlUtils.attribLocation(handle, "a_position");
        srcPositionLocation = GlUtils.attribLocation(handle, "a_srcPosition");
        textureLocation = GlUtils.uniformLocation(handle, "u_texture");
        colorFilterLocation = GlUtils.uniformLocation(handle, "u_colorFilter");
    }

    @Override
    public StrokeBrush createBrush(Context context) {
        return null;
    }

    public void draw(FloatBuffer projectionMatrix, int texture, FloatBuffer textureMatrix, FloatBuffer position, FloatBuffer srcPosition, FloatBuffer colorFilter) {
        GLES20.glUseProgram(programHandle);
        // Unbinding the array buffer makes the attribute pointers below read from the client-side
        // FloatBuffers.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Blending for premultiplied alpha: the source is added unscaled and the destination is
        // scaled by one minus source alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Set view projection
        ((Buffer) projectionMatrix).position(0);
        // Buffers are rewound to 0 since GL reads from their current position; each matrix needs
        // 16 floats in column-major order.
        GLES20.glUniformMatrix4fv(projectionLocation, 1, false, projectionMatrix);
        ((Buffer) textureMatrix).position(0);
        GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, textureMatrix);

        // Set vertices
        ((Buffer) position).position(0);
        // Two tightly packed floats per vertex, so position and srcPosition each need 8 floats for
        // the 4 vertices.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, position);
        GLES20.glEnableVertexAttribArray(positionLocation);
        ((Buffer) srcPosition).position(0);
        GLES20.glVertexAttribPointer(srcPositionLocation, 2, GLES20.GL_FLOAT, false, 0, srcPosition);
        GLES20.glEnableVertexAttribArray(srcPositionLocation);

        // Set texture
        ((Buffer) colorFilter).position(0);
        GLES20.glUniform4fv(colorFilterLocation, 1, colorFilter);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // The sampler gets unit index 1, matching GL_TEXTURE1, not the texture name.
        GLES20.glUniform1i(textureLocation, 1);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
