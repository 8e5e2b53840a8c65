/*
 * Declares how a model and its matched text become span objects for styling text.
 */
package com.valnonix.slim.widgets.renderers;

import android.content.Context;

public interface ViewSpanRenderer<M> {

    Object[] getRenderObjects(Context context, M model, String matchedText);

}
