package com.valnonix.slim.common.helpers;

import android.text.Html;
import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Text helpers for mail content.
 */
public final class TextUtilities {

    /**
     * Snippets are shown in one or two list lines, so longer text is cut here.
     */
    private static final int MAX_SNIPPET_LENGTH = 200;

    // Style, script and head blocks and comments carry no readable text, so they go with their
    // content before the remaining tags are stripped.
    private static final Pattern NON_TEXT_BLOCKS = Pattern.compile(
            "<!--.*?-->|<(style|script|head)\\b[^>]*>.*?</\\1\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAGS = Pattern.compile("<[^>]*>");
    // \s does not match the no-break space (&nbsp;) or the object character Html puts for images.
    private static final Pattern WHITESPACES = Pattern.compile("[\\s\\u00A0\\uFFFC]+");

    private TextUtilities() {
        throw new IllegalStateException("no instance allowed");
    }

    /**
     * Builds a plain one-line snippet of an HTML body: tags are stripped, entities unescaped and
     * whitespace collapsed. A null or empty body gives an empty string.
     */
    public static String makeSnippetFromHtmlText(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String stripped = NON_TEXT_BLOCKS.matcher(text).replaceAll(" ");
        // Tags become a space so that words in neighbouring blocks stay apart.
        stripped = TAGS.matcher(stripped).replaceAll(" ");
        // The text has no tags left here, so fromHtml only unescapes entities.
        String unescaped = Html.fromHtml(stripped).toString();
        String snippet = WHITESPACES.matcher(unescaped).replaceAll(" ").trim();

        if (snippet.length() > MAX_SNIPPET_LENGTH) {
            int end = MAX_SNIPPET_LENGTH;
            // Cutting between the two halves of a surrogate pair would leave half a character.
            if (Character.isHighSurrogate(snippet.charAt(end - 1))) {
                end--;
            }
            snippet = snippet.substring(0, end);
        }
        return snippet;
    }
}
