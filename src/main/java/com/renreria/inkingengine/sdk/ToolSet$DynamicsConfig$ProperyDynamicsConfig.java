package com.renreria.inkingengine.sdk;

/**
 * Describes how one property, radius or alpha, responds to an input. Flip and smoothing start off
 * and the smoothing factors start at 0. initialValue and finalValue start at 0, but the parser
 * sets NaN when they are absent.
 */
public class ToolSet$DynamicsConfig$ProperyDynamicsConfig
{

    private float minValue;
    private float maxValue;
    private float initialValue;
    private float finalValue;
    /**
     * Stays null until setFunction is called. The parser always sets it from the required
     * "function" key when the property object exists.
     */
    private String function;
    private float functionParameter;

    private boolean bSmoothingEnabled = false;
    private boolean bFlip = false;
    private float smoothingAlpha = 0;
    private float smoothingBeta = 0;

    public float getMinValue()
    {
        return minValue;
    }

    public void setMinValue(float minValue)
    {
        this.minValue = minValue;
    }

    public float getMaxValue()
    {
        return maxValue;
    }

    public void setMaxValue(float maxValue)
    {
        this.maxValue = maxValue;
    }

    public float getInitialValue()
    {
        return initialValue;
    }

    public void setInitialValue(float initialValue)
    {
        this.initialValue = initialValue;
    }

    public float getFinalValue()
    {
        return finalValue;
    }

    public void setFinalValue(float finalValue)
    {
        this.finalValue = finalValue;
    }

    public String getFunction()
    {
        return function;
    }

    public void setFunction(String function)
    {
        this.function = function;
    }

    public float getFunctionParameter()
    {
        return functionParameter;
    }

    public void setFunctionParameter(float functionParameter)
    {
        this.functionParameter = functionParameter;
    }

    public boolean shouldFlip()
    {
        return bFlip;
    }

    public void setFlip(boolean bFlip)
    {
        this.bFlip = bFlip;
    }

    public boolean isSmoothingEnabled()
    {
        return bSmoothingEnabled;
    }

    public void setSmoothingEnabled(boolean bSmoothingEnabled)
    {
        this.bSmoothingEnabled = bSmoothingEnabled;
    }

    public float getSmoothingAlpha()
    {
        return smoothingAlpha;
    }

    public void setSmoothingAlpha(float smoothingAlpha)
    {
        this.smoothingAlpha = smoothingAlpha;
    }

    public float getSmoothingBeta()
    {
        return smoothingBeta;
    }

    public void setSmoothingBeta(float smoothingBeta)
    {
        this.smoothingBeta = smoothingBeta;
    }

    public void printInfo(String prefix)
    {
    }
}
