/*
 * Contract for views that take a click listener to run on deletion.
 */
package com.valnonix.slim.mail.compose;

import android.view.View;

interface AttachmentDeletionInterface {
    void addDeleteListener(View.OnClickListener onClickListener);
}
