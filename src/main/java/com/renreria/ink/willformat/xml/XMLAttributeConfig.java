package com.renreria.ink.willformat.xml;

/**
 * Units that length attributes may carry. Each unit is one bit, so an attribute's allowed units
 * form a mask; 1 stands for a unitless value.
 */
public final class XMLAttributeConfig {
    public static final int PX = 2;
    public static final int PT = 4;
    public static final int PC = 8;
    public static final int MM = 16;
    public static final int CM = 32;
    public static final int IN = 64;
    public static final int EM = 128;
    public static final int PERCENT = 256;

    public static final String[] UNITS_STR = {"px", "pt", "pc", "mm", "cm", "in", "em", "%"};
    public static final int[] UNITS = {PX, PT, PC, MM, CM, IN, EM, PERCENT};

    private XMLAttributeConfig() {}
}
