package com.renreria.ink.willformat.aspects;

/** The SVG FontStyle values that WILL text supports. */
public enum FontStyle {
    NORMAL("normal"),
    ITALIC("italic");

    private final String value;

    FontStyle(String value) {
        this.value = value;
    }

    /** The value written in the attribute. */
    public String getStyle() {
        return value;
    }

    /** The value for the attribute's text, or null when it is not supported. */
    public static FontStyle getFontStyle(String value) {
        for (FontStyle item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
