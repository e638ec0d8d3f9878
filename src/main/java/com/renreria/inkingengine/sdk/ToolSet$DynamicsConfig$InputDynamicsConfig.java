package com.renreria.inkingengine.sdk;

public class ToolSet$DynamicsConfig$InputDynamicsConfig
{
    float minValue;
    float maxValue;
    float minMovement;
    ToolSet$DynamicsConfig$ProperyDynamicsConfig radiusConfig;
    ToolSet$DynamicsConfig$ProperyDynamicsConfig alphaConfig;

    /**
     * Both property configs are created up front, so they are never null even when the JSON omits
     * them.
     */
    ToolSet$DynamicsConfig$InputDynamicsConfig()
    {
        radiusConfig = new ToolSet$DynamicsConfig$ProperyDynamicsConfig();
        alphaConfig = new ToolSet$DynamicsConfig$ProperyDynamicsConfig();
    }

    void printInfo(String prefix)
    {
    }
}
