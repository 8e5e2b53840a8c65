/*
 * Callback interface that receives changed search content as a string.
 */
package com.valnonix.slim.im.views.search;

public interface SearchContentChangeListener {
    void onContentChanged(String content);
}
