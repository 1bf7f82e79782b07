/*
 * Maps an MRAID orientation name to a constant; the receiver serves as the default.
 */
package com.renriria.sdk;

/**
 * MRAID forceOrientation values.
 */
enum ForceOrientation {
    PORTRAIT, LANDSCAPE, NONE;

    /**
     * Returns the value named by the creative ("portrait", "landscape", "none"), or this one when
     * the name is empty or unknown.
     */
    ForceOrientation parse(String name) {
        for (ForceOrientation orientation : values()) {
            // Matching ignores case and a null name matches nothing: NONE.parse("Landscape") gives
            // LANDSCAPE, PORTRAIT.parse(null) gives PORTRAIT.
            if (orientation.name().equalsIgnoreCase(name)) {
                return orientation;
            }
        }
        return this;
    }
}
