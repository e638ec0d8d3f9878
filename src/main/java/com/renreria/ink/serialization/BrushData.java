/*
 * Holds a particle brush's settings and its own copies of its shape and fill bitmaps, built either
 * from explicit values or from an existing ParticleBrush, and can build a new ParticleBrush from
 * them. Both constructors copy the textures through setTextures. Every getter and setter checks
 * the recycled flag first. After recycle drops the bitmap arrays, any later checked call throws.
 */
package com.renreria.ink.serialization;

import android.graphics.Bitmap;

import com.renreria.ink.rasterization.BlendMode;
import com.renreria.ink.rasterization.ParticleBrush;
import com.renreria.ink.rasterization.RotationMode;

public class BrushData {
    private float spacing;
    private float scattering;
    private RotationMode rotationMode;
    private BlendMode blendMode;
    private boolean randomizeFill;
    private Bitmap[] shapeBitmaps;
    private Bitmap[] fillBitmaps;
    private float fillTextureWidth;
    private float fillTextureHeight;

    /**
     * Once set to true it never goes back to false, so checkRecycled throws for the rest of the
     * object's life.
     */
    private boolean recycled;

    public BrushData(Bitmap[] shapeTextures, Bitmap[] fillTextures, float fillTextureWidth, float fillTextureHeight, float spacing, float scattering, boolean randomizeFill, RotationMode rotationMode, BlendMode blendMode) {
        // setTextures runs checkRecycled while recycled still has its default false, so the check
        // passes during construction.
        setTextures(shapeTextures, fillTextures);
        this.fillTextureWidth = fillTextureWidth;
        this.fillTextureHeight = fillTextureHeight;
        this.spacing = spacing;
        this.scattering = scattering;
        this.rotationMode = rotationMode;
        this.blendMode = blendMode;
        this.randomizeFill = randomizeFill;

        this.recycled = false;
    }

    public BrushData(ParticleBrush particleBrush, Bitmap[] shapeTextures, Bitmap[] fillTextures) {
        setTextures(shapeTextures, fillTextures);
        this.fillTextureWidth = particleBrush.getFillTextureWidth();
        this.fillTextureHeight = particleBrush.getFillTextureHeight();
        this.rotationMode = particleBrush.getRotationMode();
        this.blendMode = particleBrush.getBlendingMode();
        this.scattering = particleBrush.getScattering();
        this.spacing = particleBrush.getSpacing();
        this.randomizeFill = particleBrush.shouldRandomizeFill();

        this.recycled = false;
    }


    private void checkRecycled() {
        if(recycled) {
            throw new RuntimeException("This BrushData instance has been recycled.");
        }
    }

    public ParticleBrush createAndAllocateParticleBrush() {
        checkRecycled();
        ParticleBrush paint = new ParticleBrush();
        paint.setFillTextureSize(fillTextureWidth, fillTextureHeight);
        paint.setScattering(scattering);
        paint.setSpacing(spacing);
        paint.setBlendingMode(blendMode);
        paint.setRotationMode(rotationMode);
        paint.setRandomizeFill(randomizeFill);
        paint.allocateTextures(getShapeTextures(), getFillTextures(), getFillTextures()[0].getWidth(), getFillTextures()[0].getHeight());

        return paint;
    }

    /**
     * Runs recycle when the object is collected. Because recycle is a no-op the second time, an
     * earlier explicit recycle causes no error here.
     */
    @Override
    public void finalize() throws Throwable {
        recycle();
        super.finalize();
    }

    public BlendMode getBlendMode() {
        checkRecycled();
        return blendMode;
    }

    public float getFillTextureHeight() {
        checkRecycled();
        return fillTextureHeight;
    }

    public float getFillTextureWidth() {
        checkRecycled();
        return fillTextureWidth;
    }

    /**
     * Returns the internal array itself, so changes to its elements affect this object and any
     * brush later built from it.
     */
    public Bitmap[] getFillTextures() {
        checkRecycled();
        return fillBitmaps;
    }

    public RotationMode getRotationMode() {
        checkRecycled();
        return rotationMode;
    }

    public float getScattering() {
        checkRecycled();
        return scattering;
    }

    /**
     * Returns the internal array itself, not a copy, so callers share it with this object.
     */
    public Bitmap[] getShapeTextures() {
        checkRecycled();
        return shapeBitmaps;
    }

    public float getSpacing() {
        checkRecycled();
        return spacing;
    }

    /**
     * Swaps in empty arrays instead of null, dropping the references to the copied bitmaps.
     * Repeated calls do nothing.
     */
    public void recycle() {
        if(!recycled) {
            fillBitmaps = new Bitmap[0];
            shapeBitmaps = new Bitmap[0];
            this.recycled = true;
        }
    }

    public void setBlendMode(BlendMode blendMode) {
        checkRecycled();
        this.blendMode = blendMode;
    }

    public void setFillTextureHeight(float fillTextureHeight) {
        checkRecycled();
        this.fillTextureHeight = fillTextureHeight;
    }

    public void setFillTextureWidth(float fillTextureWidth) {
        checkRecycled();
        this.fillTextureWidth = fillTextureWidth;
    }

    public void setRandomizeFill(boolean randomizeFill) {
        checkRecycled();
        this.randomizeFill = randomizeFill;
    }

    public void setRotationMode(RotationMode rotationMode) {
        checkRecycled();
        this.rotationMode = rotationMode;
    }

    public void setScattering(float scattering) {
        checkRecycled();
        this.scattering = scattering;
    }

    public void setSpacing(float spacing) {
        checkRecycled();
        this.spacing = spacing;
    }

    /**
     * Each bitmap is copied as mutable with its source config, so later changes to the caller's
     * bitmaps do not reach this object. Fill copies are made before shape copies. A null array or
     * element throws NullPointerException, possibly after fillBitmaps was already replaced.
     */
    public void setTextures(Bitmap[] shapeTextures, Bitmap[] fillTextures) {
        checkRecycled();
        this.fillBitmaps = new Bitmap[fillTextures.length];
        for(int i = 0; i < fillTextures.length; i++) {
            this.fillBitmaps[i] = fillTextures[i].copy(fillTextures[i].getConfig(), true);
        }

        this.shapeBitmaps = new Bitmap[shapeTextures.length];
        for(int i = 0; i < shapeTextures.length; i++) {
            this.shapeBitmaps[i] = shapeTextures[i].copy(shapeTextures[i].getConfig(), true);
        }
    }

    public boolean shouldRandomizeFill() {
        checkRecycled();
        return randomizeFill;
    }
}
