package com.valnonix.slim.mail.ui;

/**
 * A surface that images are drawn into.
 */
public interface ImageCanvas {

    /**
     * Size in pixels of an image to draw. scale applies to what is drawn inside it, such as the
     * letter of a letter tile.
     */
    class Dimensions {
        public final int width;
        public final int height;
        public final float scale;

        public Dimensions(int width, int height, float scale) {
            this.width = width;
            this.height = height;
            this.scale = scale;
        }
    }
}
