/*
 * Maps between the enum and the int value used in parcels; None is the only variant.
 */
package com.norletor.cwbdocumentapi;

/**
 * Highlighter variant of a pen, parcelled as its int value; None is a plain pen.
 */
public enum HighlighterType {
    None(0, 0xff000000);

    private final int value;
    private final int opaqueColor;

    HighlighterType(int value, int opaqueColor) {
        this.value = value;
        this.opaqueColor = opaqueColor;
    }

    /**
     * Unknown values fall back to None, so parseInt(5) gives None rather than throwing.
     */
    public static HighlighterType parseInt(int value) {
        for (HighlighterType highlighterType : values()) {
            if (highlighterType.value == value) {
                return highlighterType;
            }
        }

        return None;
    }

    public int getValue() {
        return value;
    }

    public int getOpaqueColor() {
        return opaqueColor;
    }
}
