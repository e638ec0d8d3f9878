package com.renreria.ink.willformat.aspects;

/** The SVG FontWeight values that WILL text supports. */
public enum FontWeight {
    NORMAL("normal"),
    BOLD("bold");

    private final String value;

    FontWeight(String value) {
        this.value = value;
    }

    /** The value written in the attribute. */
    public String getWeight() {
        return value;
    }

    /** The value for the attribute's text, or null when it is not supported. */
    public static FontWeight getFontWeight(String value) {
        for (FontWeight item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
