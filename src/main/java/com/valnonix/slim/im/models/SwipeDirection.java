/*
 * Names the four directions a swipe can take, two per axis.
 */
package com.valnonix.slim.im.models;

public enum SwipeDirection {
  LeftToRight, RightToLeft,
  TopToBottom, BottomToTop
}
