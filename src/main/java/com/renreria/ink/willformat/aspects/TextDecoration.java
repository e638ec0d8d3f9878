package com.renreria.ink.willformat.aspects;

/** The SVG TextDecoration values that WILL text supports. */
public enum TextDecoration {
    NONE("none"),
    UNDERLINE("underline");

    private final String value;

    TextDecoration(String value) {
        this.value = value;
    }

    /** The value written in the attribute. */
    public String getTextDecoration() {
        return value;
    }

    /** The value for the attribute's text, or null when it is not supported. */
    public static TextDecoration getTextDecoration(String value) {
        for (TextDecoration item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }
}
