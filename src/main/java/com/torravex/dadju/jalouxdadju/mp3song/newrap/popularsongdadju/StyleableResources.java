package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

/**
 * The declare-styleables of the app's views, under the names the views read them by.
 */
public final class StyleableResources {
    private StyleableResources() {
    }

    public static final class AspectRatioStyleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private AspectRatioStyleable() {
        }
    }
}
