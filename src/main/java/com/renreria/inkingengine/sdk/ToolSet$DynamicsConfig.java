package com.renreria.inkingengine.sdk;

/**
 * Groups the velocity dynamics and the optional pressure dynamics under one identifier, which is
 * used for lookup and sorting.
 */
public class ToolSet$DynamicsConfig
{
    private int identifier;

    private String name;

    private float alphaConstantValue;

    private float radiusConstantValue;

    private ToolSet$DynamicsConfig$InputDynamicsConfig velocityConfig;

    private ToolSet$DynamicsConfig$InputDynamicsConfig pressureConfig;

    /**
     * -1 is also the parser's default when the constant keys are absent.
     */
    public ToolSet$DynamicsConfig()
    {
        alphaConstantValue = -1;
        radiusConstantValue = -1;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(int identifier)
    {
        this.identifier = identifier;
    }

    /**
     * The velocity getters dereference velocityConfig. load always sets it, but on an instance
     * built directly they throw NullPointerException until setVelocityConfig has been called.
     */
    public float getMinVelocity()
    {
        return velocityConfig.minValue;
    }

    public float getMaxVelocity()
    {
        return velocityConfig.maxValue;
    }

    public float getMinVelocityMovement()
    {
        return velocityConfig.minMovement;
    }

    public ToolSet$DynamicsConfig$ProperyDynamicsConfig getVelocityRadiusConfig()
    {
        return velocityConfig.radiusConfig;
    }

    public ToolSet$DynamicsConfig$ProperyDynamicsConfig getVelocityAlphaConfig()
    {
        return velocityConfig.alphaConfig;
    }

    public boolean hasPressureConfig()
    {
        return (pressureConfig != null);
    }

    /**
     * The pressure getters throw NullPointerException when no pressureConfig was given, so check
     * hasPressureConfig first.
     */
    public float getMinPressure()
    {
        return pressureConfig.minValue;
    }

    public float getMaxPressure()
    {
        return pressureConfig.maxValue;
    }

    public float getMinPressureMovement()
    {
        return pressureConfig.minMovement;
    }

    public ToolSet$DynamicsConfig$ProperyDynamicsConfig getPressureRadiusConfig()
    {
        return pressureConfig.radiusConfig;
    }

    public ToolSet$DynamicsConfig$ProperyDynamicsConfig getPressureAlphaConfig()
    {
        return pressureConfig.alphaConfig;
    }

    public void setAlphaConstantValue(float alphaConstantValue)
    {
        this.alphaConstantValue = alphaConstantValue;
    }

    public float getAlphaConstantValue()
    {
        return alphaConstantValue;
    }

    public void setRadiusConstantValue(float radiusConstantValue)
    {
        this.radiusConstantValue = radiusConstantValue;
    }

    public float getRadiusConstantValue()
    {
        return radiusConstantValue;
    }

    public void setPressureConfig(ToolSet$DynamicsConfig$InputDynamicsConfig pressureConfig)
    {
        this.pressureConfig = pressureConfig;
    }

    public ToolSet$DynamicsConfig$InputDynamicsConfig getPressureConfig()
    {
        return pressureConfig;
    }

    public void setVelocityConfig(ToolSet$DynamicsConfig$InputDynamicsConfig velocityConfig)
    {
        this.velocityConfig = velocityConfig;
    }

    public ToolSet$DynamicsConfig$InputDynamicsConfig getVelocityConfig()
    {
        return velocityConfig;
    }

    @Override
    public String toString()
    {
        // Reports only the velocity settings and requires velocityConfig to be set.
        return "DynamicsConfig [identifier=" + identifier
            + ", minVelocity=" + velocityConfig.minValue
            + ", maxVelocity=" + velocityConfig.maxValue
            + ", minMovement=" + velocityConfig.minMovement
            + ", name=" + name
            + ", alphaConstantValue=" + alphaConstantValue
            + ", radiusConfig=" + velocityConfig.radiusConfig
            + ", alphaConfig=" + velocityConfig.alphaConfig
            + "]";
    }

    public void printInfo()
    {
    }
}
