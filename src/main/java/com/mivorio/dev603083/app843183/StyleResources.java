package com.mivorio.dev603083.app843183;

/**
 * Styleable attribute arrays read by the custom views, pointing at the aapt-generated R.styleable.
 */
final class StyleResources {

    private StyleResources() {
    }

    static final class StyleableAttrs {
        /** Shared by the three scrim layouts; index 0 is the insetForeground drawable. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableAttrs() {
        }
    }
}
