/*
 * Stand-in for the ink SDK's ParticleBrush (the maker's renderer, which can't be had): a brush that
 * stamps shape textures filled with a fill texture along the stroke.
 */
package com.renreria.ink.rasterization;

import android.graphics.Bitmap;

public class ParticleBrush extends StrokeBrush {

    private float fillTextureWidth;
    private float fillTextureHeight;
    private float scattering;
    private float spacing;
    private boolean randomizeFill;
    private BlendMode blendingMode = BlendMode.BLENDMODE_NORMAL;
    private RotationMode rotationMode = RotationMode.NONE;
    private Bitmap[] shapeTextures;
    private Bitmap[] fillTextures;

    public void setFillTextureSize(float width, float height) {
        this.fillTextureWidth = width;
        this.fillTextureHeight = height;
    }

    public float getFillTextureWidth() {
        return fillTextureWidth;
    }

    public float getFillTextureHeight() {
        return fillTextureHeight;
    }

    public void setScattering(float scattering) {
        this.scattering = scattering;
    }

    public float getScattering() {
        return scattering;
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
    }

    public float getSpacing() {
        return spacing;
    }

    public void setRandomizeFill(boolean randomizeFill) {
        this.randomizeFill = randomizeFill;
    }

    public boolean shouldRandomizeFill() {
        return randomizeFill;
    }

    public void setBlendingMode(BlendMode blendingMode) {
        this.blendingMode = blendingMode;
    }

    public BlendMode getBlendingMode() {
        return blendingMode;
    }

    public void setRotationMode(RotationMode rotationMode) {
        this.rotationMode = rotationMode;
    }

    public RotationMode getRotationMode() {
        return rotationMode;
    }

    /**
     * Keeps the textures; the fill texture's size in pixels becomes the fill size when none was set.
     */
    public void allocateTextures(Bitmap[] shapeTextures, Bitmap[] fillTextures, int fillWidth, int fillHeight) {
        this.shapeTextures = shapeTextures;
        this.fillTextures = fillTextures;
        if (fillTextureWidth <= 0 || fillTextureHeight <= 0) {
            setFillTextureSize(fillWidth, fillHeight);
        }
    }

    public Bitmap[] getShapeTextures() {
        return shapeTextures;
    }

    public Bitmap[] getFillTextures() {
        return fillTextures;
    }
}
