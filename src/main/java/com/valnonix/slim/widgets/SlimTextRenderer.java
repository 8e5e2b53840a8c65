/*
 * Rewrites text by regex: each non-empty match is replaced by the Transformer's result and can be
 * covered with spans from a ViewSpanRenderer. applyRenderers runs this over a TextView's text and
 * installs the link movement method only when something changed; ViewHolder is a small base for
 * binding a model to a view.
 */
package com.valnonix.slim.widgets;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.valnonix.slim.widgets.edit.transformer.Transformer;
import com.valnonix.slim.widgets.renderers.LinkTouchMovementMethod;
import com.valnonix.slim.widgets.renderers.ViewSpanRenderer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SlimTextRenderer {

    public static <T> void applyRenderers(TextView textView, Pattern pattern,
                                          final ViewSpanRenderer<T> viewSpanRenderer, final Transformer<T> transformer) {
        CharSequence originText = textView.getText();
        CharSequence transformedText = transform(originText, textView.getContext(),
                pattern, viewSpanRenderer, transformer);
        // transform returns the very same object when nothing matched, so this identity check
        // skips setText for untouched text; any non-empty match yields a new builder even if the
        // replacement equals the match.
        if (transformedText != originText) {
            textView.setText(transformedText);
            textView.setMovementMethod(LinkTouchMovementMethod.getInstance());
        }
    }

    /**
     * With no context or renderer, only text replacement happens and no spans are attached.
     */
    public static <T> CharSequence  transform(CharSequence text, Pattern pattern,
                                            final Transformer<T> transformer) {
        return transform(text, null, pattern, null, transformer);
    }

    public static <T> CharSequence transform(CharSequence text,
                                               final Context context, Pattern pattern,
                                               final ViewSpanRenderer<T> viewSpanRenderer, final Transformer<T> transformer) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        boolean modified = false;
        int index = 0;
        while (true) {
            // A fresh matcher is needed on each pass because earlier replacements changed the
            // builder's contents.
            final Matcher matcher = pattern.matcher(ssb);

            if (!matcher.find(index)) {
                break;
            }

            final int matcherStart = matcher.start();
            final int matcherEnd = matcher.end();
            if (matcherStart != matcherEnd) {
                modified = true;
                final String group = matcher.group(0);
                T transformedObject = null;
                boolean transform = false;

                if (transformer != null) {
                    transform = true;
                    transformedObject = transformer.call(group, matcher);
                }

                Object[] renderObjects = null;
                if (context != null && viewSpanRenderer != null) {
                    renderObjects = viewSpanRenderer.getRenderObjects(context, transformedObject, group);
                }

                final CharSequence replacementText;
                // A missing transformer, or one that returns null, keeps the matched text as it
                // is.
                if (transform) {
                    replacementText = transformedObject != null ? transformedObject.toString() : group;
                } else {
                    replacementText = group;
                }

                ssb.delete(matcherStart, matcherEnd);
                ssb.insert(matcherStart, replacementText);
                // Scanning resumes after the inserted text, so replacements are never rescanned.
                // Example: "hi #tag" with #\w+ turned into "TAG" gives "hi TAG", index 3+3=6, and
                // the next find fails.
                index = matcherStart + replacementText.length();

                if (renderObjects != null) {
                    final int renderObjectsLength = renderObjects.length;
                    for (int i = 0; i < renderObjectsLength; i++) {
                        Object renderObject = renderObjects[i];
                        // Each span covers exactly the replacement; EXCLUSIVE_EXCLUSIVE keeps text
                        // later inserted at either edge outside it.
                        ssb.setSpan(renderObject, matcherStart, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            } else {
                // an empty match ends the scan
                break;
            }
        }
        return modified ? ssb : text;
    }

    public static abstract class ViewHolder<T> {

        public final View itemView;

        public ViewHolder(View view) {
            this.itemView = view;
        }

        public abstract void bindModel(T model);
    }

}
