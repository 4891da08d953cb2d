package com.telbevik.jordansandhusongs;

/**
 * The resource ids that the library views read, taken from the app's R.
 */
final class LibraryR {

    private LibraryR() {
    }

    static final class styleable {

        /** Index 0 fit flags, 1 heightRatio, 2 parentViewId, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
