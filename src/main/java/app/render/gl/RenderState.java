/*
 * Draws the imported image layers into an offscreen texture, and when the surface reports dirty it
 * also redraws overlays into a canvas texture. For each layer, draw builds a model matrix from the
 * layer's bounds, scale and rotation. It then fills the layer's vertex buffers with an
 * outline-plus-inner quad and a nine-slice shadow frame. A highlighted layer gets its shadow
 * first, then the image, then the shared overlays laid out on its bounds. Fields are filled by
 * ImageRenderer.onResize before initialized is set, and draw does nothing until then. The mode
 * argument picks what the surface is told after drawing.
 */
package app.render.gl;

import app.drawing.StrokeRenderer2;
import app.render.shaders.ColoredTexturedProgram;
import app.render.shaders.OvalProgram;
import app.render.shaders.TexturedProgram;
import app.render.surface.RenderSurface;
import app.render.surface.SyncTimer;
import app.touch.GlUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.renreria.bamboopapertab.R;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class RenderState {
    /**
     * draw iterates this list without a null check, so it must be assigned before the first
     * initialized call.
     */
    public List<LoadedImage> layers;
    /**
     * textureId and framebuffer form the layer target, and canvasTextureId and canvasFramebuffer
     * form the canvas target bound when the surface is dirty.
     */
    public int textureId;
    public int framebuffer;
    public int canvasTextureId;
    public int canvasFramebuffer;
    /**
     * projection and view are kept for reference. Only viewProjection is multiplied into each
     * layer's matrix.
     */
    public float[] projection;
    public float[] view;
    public float[] viewProjection;
    public ColoredTexturedProgram textureProgram;
    public TexturedProgram simpleTextureProgram;
    public OvalProgram ovalProgram;
    public int width;
    public int height;
    /**
     * Set by ImageRenderer.onResize once every field above is filled. draw returns at once while
     * it is false.
     */
    public boolean initialized = false;
    public final StrokeRenderer2 surface;
    /**
     * A weak reference, so the state does not keep the context alive. Callers must handle a null
     * get().
     */
    public final WeakReference<Context> contextRef;
    /**
     * Guards overlays during setOverlays.
     */
    public Lock lock;
    /**
     * Quads that are laid out on and drawn over highlighted layers.
     */
    public LinkedList overlays;
    /**
     * Holds the GL id of the shadow texture, which is uploaded lazily from shadowBitmap.
     */
    public SyncTimer frameTexture;
    /**
     * The nine-slice source for the shadow frame. Its pixel size turns the shadow width into UV
     * fractions.
     */
    public Bitmap shadowBitmap;

    public RenderState(StrokeRenderer2 surface, Context context) {
        this.surface = surface;
        this.contextRef = new WeakReference<Context>(context);
        this.lock=(Lock)new ReentrantLock();
        this.overlays=new LinkedList();
        // The bitmap is decoded here because the context is strongly available only during
        // construction.
        this.shadowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_import_selected_shadow);
    }


    /**
     * The surface parameter is the one asked to re-render at the end. Every other use of surface
     * in this method is the field, written as this.surface.
     */
    public final void draw( RenderSurface<?> surface, RenderMode mode) {


        if (!this.initialized)
            return;

        this.surface.release();
        int textureId = this.textureId;
        int buffer = this.framebuffer;
        // GL_FRAMEBUFFER with GL_COLOR_ATTACHMENT0 and GL_TEXTURE_2D attaches the layer texture,
        // so everything drawn in the loop lands in it.
        GLES20.glBindFramebuffer(36160, buffer);
        GLES20.glFramebufferTexture2D(36160, 36064, 3553, textureId, 0);
        GLES20.glViewport(0, 0, this.width, this.height);
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        // GL_COLOR_BUFFER_BIT with a fully transparent clear colour, so areas without a layer stay
        // see-through.
        GLES20.glClear(16384);
        SyncTimer frame=this.frameTexture;
        // Zero or a negative value means the shadow texture has not been uploaded yet.
        if(frame.texture<=0){
            frame.texture=GlUtils.loadTexture(shadowBitmap, -1);
        }
        Iterator iterator = layers.iterator();
        while (iterator.hasNext()) {
            LoadedImage layer = (LoadedImage) iterator.next();
            float[] viewProjection = this.viewProjection;
            ColoredTexturedProgram textureProgram = this.textureProgram;
            TexturedProgram simpleTextureProgram = this.simpleTextureProgram;
            SyncTimer frameTexture = this.frameTexture;
            int shadowWidth=shadowBitmap.getWidth();
            int shadowHeight=shadowBitmap.getHeight();

            int canvasWidth = this.width;
            int canvasHeight = this.height;

            // The matrix is rebuilt from identity on every frame, so nothing builds up. y is
            // flipped as 0.5h minus centerY because bounds use a y-down origin at the top-left,
            // while GL is y-up about the canvas centre.
            Matrix.setIdentityM(layer.modelMatrix, 0);
            float[] modelMatrix = layer.modelMatrix;
            layer.updateBounds();
            float translateX = layer.bounds.centerX() - 0.5f * canvasWidth;
            layer.updateBounds();
            Matrix.translateM(modelMatrix, 0, translateX, 0.5f * canvasHeight - layer.bounds.centerY(), 0.0f);
            Matrix.scaleM(layer.modelMatrix, 0, layer.getScale(), layer.getScale(), 1.0f);
            // image.rotation is in radians. Rotating about -z turns a positive angle clockwise on
            // screen.
            Matrix.rotateM(layer.modelMatrix, 0, (float) Math.toDegrees(layer.image.rotation), 0.0f, 0.0f, -1.0f);
            float inverseScale = 1.0f / layer.getScale();
            float width = layer.width;
            float height = layer.height;
            // Shadow width in screen pixels: 8 for a normal layer and 37 for a highlighted one.
            float detail = 8.0f;
            if (layer.highlighted) detail = 37.0f;
            // Small highlighted layers get a slightly thinner shadow
            float detailScale = Math.max(layer.getScale() * width, layer.getScale() * height);
            // Only highlighted layers whose larger on-screen side is under 250 px are reduced. For
            // a size of 175 the factor is 75/150 * 0.1667 + 0.8333 = 0.9167, so detail = 37 *
            // 0.9167 ≈ 33.9. The factor is 1.0 at 250 and 0.8333 at 100.
            if(detailScale<250&&layer.highlighted){
                detail *= (detailScale - 100.0F) / 150.0F * 0.16666669F + 0.8333333F;
            }

            // Dividing by the scale keeps the shadow a fixed number of screen pixels after the
            // model matrix scales it. With detail 8 and scale 2, that is 4 model units.
            float shadowSize = inverseScale * detail;
            float hw_width = 0.5F * width;
            float hw_height = 0.5F * height;
            // The fraction of the shadow bitmap taken up by each border slice. A 64 px wide bitmap
            // with detail 8 gives 0.125.
            float shadowU = detail / (float) shadowWidth; // -> U
            float shadowV = detail / (float) shadowHeight; // -> V
            // 2 / scale model units becomes 2 screen pixels once scaled, which is the width of the
            // outline ring.
            float borderX = 2.0F / layer.getScale(); // Outline stroke width
            float borderY = 2.0F / layer.getScale(); // Outline stroke width
            float invWidth = 1.0F / layer.width; // -> U
            float invHeight = 1.0F / layer.height; // -> V
            // 14 vertices of 5 floats each. Vertices 0 to 9 go round the layer edge as a triangle
            // strip, alternating outer corner and inner corner. The uv values of -1 are
            // overwritten by the loop below.
            float[] quadVertices =new float[70];

            // Vertex layout: x, y, z, u, v
            quadVertices[0] = -hw_width;
            quadVertices[1] = hw_height;
            quadVertices[2] = 0.0F;
            quadVertices[3] = -1.0F;
            quadVertices[4] = -1.0F;
            quadVertices[5] = -hw_width + borderX;
            quadVertices[6] = hw_height - borderY;
            quadVertices[7] = 0.0F;
            quadVertices[8] = -1.0F;
            quadVertices[9] = -1.0F;
            quadVertices[10] = -hw_width;
            quadVertices[11] = -hw_height;
            quadVertices[12] = 0.0F;
            quadVertices[13] = -1.0F;
            quadVertices[14] = -1.0F;
            quadVertices[15] = -hw_width + borderX;
            quadVertices[16] = -hw_height + borderY;
            quadVertices[17] = 0.0F;
            quadVertices[18] = -1.0F;
            quadVertices[19] = -1.0F;
            quadVertices[20] = hw_width;
            quadVertices[21] = -hw_height;
            quadVertices[22] = 0.0F;
            quadVertices[23] = -1.0F;
            quadVertices[24] = -1.0F;
            quadVertices[25] = hw_width - borderX;
            quadVertices[26] = -hw_height + borderY;
            quadVertices[27] = 0.0F;
            quadVertices[28] = -1.0F;
            quadVertices[29] = -1.0F;
            quadVertices[30] = hw_width;
            quadVertices[31] = hw_height;
            quadVertices[32] = 0.0F;
            quadVertices[33] = -1.0F;
            quadVertices[34] = -1.0F;
            quadVertices[35] = hw_width - borderX;
            quadVertices[36] = hw_height - borderY;
            quadVertices[37] = 0.0F;
            quadVertices[38] = -1.0F;
            quadVertices[39] = -1.0F;
            // Vertices 8 and 9 repeat vertices 0 and 1, which closes the outline ring back on
            // itself.
            quadVertices[40] = -hw_width;
            quadVertices[41] = hw_height;
            quadVertices[42] = 0.0F;
            quadVertices[43] = -1.0F;
            quadVertices[44] = -1.0F;
            quadVertices[45] = -hw_width + borderX;
            quadVertices[46] = hw_height - borderY;
            quadVertices[47] = 0.0F;
            quadVertices[48] = -1.0F;
            quadVertices[49] = -1.0F;
            // Vertices 10 to 13 form the inner quad as a separate 4-vertex strip. They are drawn
            // without blending.
            quadVertices[50] = -hw_width + borderX;
            quadVertices[51] = hw_height - borderY;
            quadVertices[52] = 0.0F;
            quadVertices[53] = -1.0F;
            quadVertices[54] = -1.0F;
            quadVertices[55] = hw_width - borderX;
            quadVertices[56] = hw_height - borderY;
            quadVertices[57] = 0.0F;
            quadVertices[58] = -1.0F;
            quadVertices[59] = -1.0F;
            quadVertices[60] = -hw_width + borderX;
            quadVertices[61] = -hw_height + borderY;
            quadVertices[62] = 0.0F;
            quadVertices[63] = -1.0F;
            quadVertices[64] = -1.0F;
            quadVertices[65] = hw_width - borderX;
            quadVertices[66] = -hw_height + borderY;
            quadVertices[67] = 0.0F;
            quadVertices[68] = -1.0F;
            quadVertices[69] = -1.0F;
            // Derive texture coordinates from the positions
            for (int k = 0; k < 14; ++k) {
                // u = (x + hw) / width and v = (height - (y + hh)) / height. For a 200 by 100
                // layer, x = -100 gives u = 0, and the top edge y = 50 gives v = 0, so the
                // bitmap's top row maps to the top edge.
                int l = 5 * k + 3;
                quadVertices[l] = (quadVertices[(l - 3)] + hw_width) * invWidth;
                quadVertices[(l + 1)] = (layer.height - (quadVertices[(l - 2)] + hw_height)) * invHeight;
            }

            
            // put advances the position, so it is reset before writing and set back to 0
            // afterwards for glVertexAttribPointer.
            layer.quadBuffer.position(0);
            layer.quadBuffer.put(quadVertices).position(0);
            // Two border pixels come off each side, so the inner edge of the shadow lines up with
            // the inner edge of the outline.
            float innerWidth = layer.width - 4.0f / layer.getScale();
            float innerHeight = layer.height - 4.0f / layer.getScale();
            float halfInnerWidth = 0.5F * innerWidth;
            float halfInnerHeight = 0.5F * innerHeight;
            // 16 vertices of 5 floats. Indices 0 to 59 are the outer ring of 12 points, starting
            // at the top-left corner and going counter-clockwise. Indices 60 to 79 are the 4 inner
            // corners. Each corner maps to a uv of 0 or 1, and each inner edge sits shadowU or
            // shadowV in from the edge, so the bitmap stretches as a nine-slice.
            float[] shadowVertices = new float[80];

            // Shadow frame around the layer, vertex layout: x, y, z, u, v
            shadowVertices[0] = -halfInnerWidth - shadowSize;
            shadowVertices[1] = halfInnerHeight + shadowSize;
            shadowVertices[2] = 0.0F;
            shadowVertices[3] = 0.0F;
            shadowVertices[4] = 1.0F;
            shadowVertices[5] = -halfInnerWidth - shadowSize;
            shadowVertices[6] = halfInnerHeight;
            shadowVertices[7] = 0.0F;
            shadowVertices[8] = 0.0F;
            shadowVertices[9] = 1.0F - shadowV;
            shadowVertices[10] = -halfInnerWidth - shadowSize;
            shadowVertices[11] = -halfInnerHeight;
            shadowVertices[12] = 0.0F;
            shadowVertices[13] = 0.0F;
            shadowVertices[14] = shadowV;
            shadowVertices[15] = -halfInnerWidth - shadowSize;
            shadowVertices[16] = -halfInnerHeight - shadowSize;
            shadowVertices[17] = 0.0F;
            shadowVertices[18] = 0.0F;
            shadowVertices[19] = 0.0F;
            shadowVertices[20] = -halfInnerWidth;
            shadowVertices[21] = -halfInnerHeight - shadowSize;
            shadowVertices[22] = 0.0F;
            shadowVertices[23] = shadowU;
            shadowVertices[24] = 0.0F;
            shadowVertices[25] = halfInnerWidth;
            shadowVertices[26] = -halfInnerHeight - shadowSize;
            shadowVertices[27] = 0.0F;
            shadowVertices[28] = 1.0F - shadowU;
            shadowVertices[29] = 0.0F;
            shadowVertices[30] = halfInnerWidth + shadowSize;
            shadowVertices[31] = -halfInnerHeight - shadowSize;
            shadowVertices[32] = 0.0F;
            shadowVertices[33] = 1.0F;
            shadowVertices[34] = 0.0F;
            shadowVertices[35] = halfInnerWidth + shadowSize;
            shadowVertices[36] = -halfInnerHeight;
            shadowVertices[37] = 0.0F;
            shadowVertices[38] = 1.0F;
            shadowVertices[39] = shadowV;
            shadowVertices[40] = halfInnerWidth + shadowSize;
            shadowVertices[41] = halfInnerHeight;
            shadowVertices[42] = 0.0F;
            shadowVertices[43] = 1.0F;
            shadowVertices[44] = 1.0F - shadowV;
            shadowVertices[45] = halfInnerWidth + shadowSize;
            shadowVertices[46] = halfInnerHeight + shadowSize;
            shadowVertices[47] = 0.0F;
            shadowVertices[48] = 1.0F;
            shadowVertices[49] = 1.0F;
            shadowVertices[50] = halfInnerWidth;
            shadowVertices[51] = halfInnerHeight + shadowSize;
            shadowVertices[52] = 0.0F;
            shadowVertices[53] = 1.0F - shadowU;
            shadowVertices[54] = 1.0F;
            shadowVertices[55] = -halfInnerWidth;
            shadowVertices[56] = halfInnerHeight + shadowSize;
            shadowVertices[57] = 0.0F;
            shadowVertices[58] = shadowU;
            shadowVertices[59] = 1.0F;
            // Vertices 12 to 15 are the inner rectangle, matching the inner edges of the ring so
            // that the layer index buffer can join the ring to it.
            shadowVertices[60] = -halfInnerWidth;
            shadowVertices[61] = halfInnerHeight;
            shadowVertices[62] = 0.0F;
            shadowVertices[63] = shadowU;
            shadowVertices[64] = 1.0F - shadowV;
            shadowVertices[65] = -halfInnerWidth;
            shadowVertices[66] = -halfInnerHeight;
            shadowVertices[67] = 0.0F;
            shadowVertices[68] = shadowU;
            shadowVertices[69] = shadowV;
            shadowVertices[70] = halfInnerWidth;
            shadowVertices[71] = -halfInnerHeight;
            shadowVertices[72] = 0.0F;
            shadowVertices[73] = 1.0F - shadowU;
            shadowVertices[74] = shadowV;
            shadowVertices[75] = halfInnerWidth;
            shadowVertices[76] = halfInnerHeight;
            shadowVertices[77] = 0.0F;
            shadowVertices[78] = 1.0F - shadowU;
            shadowVertices[79] = 1.0F - shadowV;
            layer.shadowBuffer.position(0);
            layer.shadowBuffer.put(shadowVertices).position(0);
            // The field is named mvMatrix but holds viewProjection times model, the full transform
            // sent to the projection uniform.
            Matrix.multiplyMM(layer.mvMatrix, 0, viewProjection, 0, layer.modelMatrix, 0);
            layer.mvpBuffer.position(0);
            layer.mvpBuffer.put(layer.mvMatrix).position(0);


            // Layers are skipped until both programs exist and the layer has either an uploaded
            // texture or a bitmap to upload.
            if (simpleTextureProgram != null
                    && textureProgram != null
                    && (layer.textureId > 0 || layer.image.bitmap != null)) {

                // The shadow is drawn first so that the image drawn next covers its centre.
                if (layer.highlighted) {
                    // draw outline shadow box
                    FloatBuffer buffer1 = layer.mvpBuffer;
                    int texture = frameTexture.texture;
                    FloatBuffer buffer2 = layer.shadowBuffer;
                    Buffer buffer3=layer.indexBuffer;
                    GLES20.glUseProgram(simpleTextureProgram.programHandle);

                    // GL_BLEND with GL_ONE and GL_ONE_MINUS_SRC_ALPHA, which is
                    // premultiplied-alpha blending.
                    GLES20.glEnable(3042);
                    GLES20.glBlendFunc(1,771);
                    // Both buffer targets are unbound, so the pointers below read from the
                    // client-side FloatBuffers.
                    GLES20.glBindBuffer(34963, 0);
                    GLES20.glBindBuffer(34962, 0);
                    buffer1.position(0);
                    GLES20.glUniformMatrix4fv(simpleTextureProgram.projectionLocation, 1, false, buffer1);
                    buffer2.position(0);
                    // The stride is 20 bytes, 5 floats per vertex. position(3) makes the uv
                    // pointer start at the fourth float of the first vertex.
                    GLES20.glVertexAttribPointer(simpleTextureProgram.positionLocation, 3, 5126, false, 20, buffer2);
                    GLES20.glEnableVertexAttribArray(simpleTextureProgram.positionLocation);
                    buffer2.position(3);
                    GLES20.glVertexAttribPointer(simpleTextureProgram.uvCoordsLocation, 2, 5126, false, 20, buffer2);
                    GLES20.glEnableVertexAttribArray(simpleTextureProgram.uvCoordsLocation);

                    // GL_TEXTURE1, which matches the sampler value 1 set below.
                    GLES20.glActiveTexture(33985);
                    GLES20.glBindTexture(3553, texture);
                    GLES20.glUniform1i(simpleTextureProgram.textureLocation, 1);
                    // A triangle strip indexed by unsigned shorts from the layer's index buffer,
                    // covering the nine-slice grid.
                    GLES20.glDrawElements(5, buffer3.limit(), 5123, buffer3);
                }

                // The upload happens once. The id is cached on the layer, so later frames reuse
                // it.
                if (layer.textureId <= 0) {
                    layer.textureId = GlUtils.loadTexture(layer.image.bitmap, -1);
                }

                // draw image layer
                FloatBuffer buffer1 = layer.mvpBuffer;
                int layerTexture=layer.textureId;
                FloatBuffer buffer2=layer.quadBuffer;
                FloatBuffer buffer3=layer.colorFilterBuffer;
                GLES20.glUseProgram(textureProgram.programHandle);
                GLES20.glBindBuffer(34962, 0);
                GLES20.glEnable(3042);
                GLES20.glBlendFunc(1,771);
                buffer1.position(0);
                GLES20.glUniformMatrix4fv(textureProgram.projectionLocation,1,false,buffer1);
                buffer2.position(0);
                GLES20.glVertexAttribPointer(textureProgram.positionLocation, 3, 5126, false, 20, buffer2);
                GLES20.glEnableVertexAttribArray(textureProgram.positionLocation);
                buffer2.position(3);
                GLES20.glVertexAttribPointer(textureProgram.uvCoordsLocation, 2, 5126, false, 20, buffer2);
                GLES20.glEnableVertexAttribArray(textureProgram.uvCoordsLocation);
                GLES20.glActiveTexture(33985);
                GLES20.glBindTexture(3553, layerTexture);
                GLES20.glUniform1i(textureProgram.textureLocation, 1);
                // The colour attribute has 4 floats per vertex and a 16-byte stride, taken from
                // the layer's colour filter buffer.
                GLES20.glVertexAttribPointer(textureProgram.colorLocation, 4, 5126, false, 16, buffer3);
                GLES20.glEnableVertexAttribArray(textureProgram.colorLocation);
                // Border strip with blending, then the inner quad without
                GLES20.glDrawArrays(5,0,10);
                GLES20.glDisable(3042);
                // The inner quad writes its pixels without blending. Blending is switched back on
                // for the overlays and the next layer.
                GLES20.glDrawArrays(5,10,4);
                GLES20.glEnable(3042);
            }

            // Every highlighted layer gets the full overlay list, laid out on its own bounds and
            // rotation.
            if (layer.highlighted) {
                Iterator<TexturedQuad> quadIterator = overlays.iterator();
                while (quadIterator.hasNext()) {
                    TexturedQuad texturedQuad = quadIterator.next();
                    texturedQuad.layout(layer.bounds, layer.image.rotation);
                    texturedQuad.draw(this.ovalProgram, this.width, this.height);
                }
            }
        }

        // Redraws the canvas target only when the surface reports dirty. Otherwise it keeps what
        // it last held.
        if (this.surface.isDirty()) {
            int canvasTexture = this.canvasTextureId;
            int canvasBuffer = this.canvasFramebuffer;
            GLES20.glBindFramebuffer(36160, canvasBuffer);
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, canvasTexture, 0);
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            GLES20.glClear(16384);
            // Only the first highlighted layer gets its overlays on the canvas
            Iterator overlayIterator=layers.iterator();
            while(overlayIterator.hasNext()){
                LoadedImage layer=(LoadedImage)overlayIterator.next();
                if(!layer.highlighted)continue;
                Iterator texturedQuadIterator=overlays.iterator();
                while(texturedQuadIterator.hasNext()){
                    TexturedQuad quad=(TexturedQuad)texturedQuadIterator.next();
                    quad.layout(layer.bounds,layer.image.rotation);
                    // width and height here are the state's fields, because the loop's float
                    // locals have gone out of scope.
                    quad.draw(ovalProgram,width,height);
                }
                // Stops after the first highlighted layer, so its overlays are the only ones drawn
                // to the canvas.
                break;
            }

        }

        // Only the two canvas modes touch the surface field: one calls flush and the other calls
        // reset.
        if(mode==RenderMode.TEXTURE_AND_CANVAS_WITH_TRANSPARENT_GRAPHICS){
            this.surface.flush();
        }else if(mode==RenderMode.TEXTURE_AND_CANVAS){
            this.surface.reset();
        }
        // Every mode other than TEXTURE, including FRAME, asks the passed-in surface to render
        // again.
        if(mode!=RenderMode.TEXTURE){
            surface.requestRender();
        }


    }


    /**
     * Chooses the follow-up after draw: FRAME requests a render only, TEXTURE does nothing
     * further, and the two canvas modes also flush or reset the surface.
     */
    public static enum RenderMode {
        FRAME,
        TEXTURE,
        TEXTURE_AND_CANVAS,
        TEXTURE_AND_CANVAS_WITH_TRANSPARENT_GRAPHICS
    }
}
