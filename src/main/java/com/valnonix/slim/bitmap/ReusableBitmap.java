package com.valnonix.slim.bitmap;

/**
 * A bitmap that a {@link BitmapCache} keeps for reuse. Only the type is used so far.
 */
public class ReusableBitmap {
}
