package com.valnonix.slim.bitmap.drawable;

/**
 * Implemented by objects that support parallax (moving bitmaps in one direction while
 * moving in the other).
 */
public interface Parallaxable {

    /**
     * Implementations offset their drawn content in proportion to the given fraction.
     */
    void setParallaxFraction(float fraction);

}
