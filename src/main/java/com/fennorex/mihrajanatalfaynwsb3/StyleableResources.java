/*
 * Gives the custom views one place to take their attribute arrays from; each is the generated
 * R.styleable array of the same name.
 */
package com.fennorex.mihrajanatalfaynwsb3;

/**
 * The attribute sets the custom views read, as declared in res/values/attrs.xml.
 */
final class StyleableResources {
    private StyleableResources() {
    }

    /**
     * Values in these arrays are read with the matching R.styleable index constants.
     */
    static final class Styleable {
        /** animationDuration */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /** tint */
        static final int[] TintableImageView = R.styleable.TintableImageView;
        /** fit, ratioView, ratioWidth, ratioHeight */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
