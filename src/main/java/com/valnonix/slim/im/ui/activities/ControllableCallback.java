package com.valnonix.slim.im.ui.activities;

/**
 * Lets a fragment handle Back before its AbstractActivity does.
 */
public interface ControllableCallback {

    /**
     * @return true if the back press was consumed
     */
    boolean onBackPressing();
}
