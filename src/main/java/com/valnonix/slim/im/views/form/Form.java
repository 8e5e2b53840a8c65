/*
 * Contract shared by these form views: validate input and hide the keyboard.
 */
package com.valnonix.slim.im.views.form;

public interface Form {

    boolean validateInput();

    void hideKeyboard();
}
