/*
 * Provides a multi-token autocomplete input that offers mention suggestions and can export its
 * text with recognised mentions replaced by their stored format. fillSuggestions records
 * display-text to format pairs in dataSource and pushes the list into commandItems, whose latest
 * list the adapter reads during filtering. getEscapedString later uses dataSource to rewrite each
 * plain mention it finds.
 */
package com.valnonix.slim.widgets.edit;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.valnonix.slim.R;
import com.valnonix.slim.widgets.edit.adapter.SlimCommandAdapter;
import com.valnonix.slim.widgets.edit.entity.CommandItem;
import com.valnonix.slim.widgets.edit.entity.PatternType;
import com.valnonix.slim.widgets.edit.tokenizer.SlimTokenizer;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.subjects.PublishSubject;

public class SlimEditText extends MultiAutoCompleteTextView {

    /**
     * Maps display text to escaped format, matched case-insensitively; entries accumulate over
     * every fillSuggestions call and are never removed.
     */
    private final Map<String, String> dataSource = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private final PublishSubject<Observable<List<CommandItem>>> commandItems = PublishSubject.create();

    public SlimEditText(Context context) {
        super(context);
        init();
    }

    public SlimEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlimEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setTokenizer(new SlimTokenizer());

        // switchOnNext makes the adapter follow only the list from the most recent fillSuggestions
        // call.
        SlimCommandAdapter adapter = new SlimCommandAdapter(getContext(), R.layout.group_member_item,
                Observable.switchOnNext(commandItems));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    public String getEscapedString() {
        CharSequence originText = getText();

        if (!TextUtils.isEmpty(originText)) {
            int previousPosition = 0;

            Pattern emptyPattern = PatternType.Empty.getFilter();

            SpannableStringBuilder ssb = new SpannableStringBuilder(originText);
            Pattern pattern = PatternType.PlainMention.getFilter();
            Matcher matcher;
            // The matcher is rebuilt on each pass because the builder is edited in place, and find
            // restarts the search at previousPosition.
            while ((matcher = pattern.matcher(ssb)).find(previousPosition)) {
                int start = matcher.start();
                int end = matcher.end();

                String text = matcher.group(0);
                Matcher emptyMatcher = emptyPattern.matcher(text);
                // The part of the match up to the end of its first Empty-pattern hit is dropped,
                // and start moves forward by that hit's length, so the replacement covers only
                // what follows.
                if (emptyMatcher.find()) {
                    int emptyLength = emptyMatcher.end() - emptyMatcher.start();
                    text = text.substring(emptyMatcher.end());
                    start += emptyLength;
                }

                if (dataSource.containsKey(text)) {
                    CharSequence formattedText = dataSource.get(text);
                    ssb.delete(start, end);
                    ssb.insert(start, formattedText);
                    // end is moved past the inserted text so the next search never rescans the
                    // replacement; for example, a match at 5..10 replaced by 12 characters resumes
                    // the search at 17.
                    end = start + formattedText.length();
                }
                previousPosition = end;
            }
            return ssb.toString();
        }
        return "";
    }

    public void fillSuggestions(List<CommandItem> items) {
        // noinspection unchecked
        Map<String, String> data = (Map) Observable.from(items)
                                                   .toMap(CommandItem::toString, CommandItem::getFormat)
                                                   .toBlocking()
                                                   .first();

        // toMap keeps the last item for any repeated display text, and putAll then overwrites
        // older entries with the same key.
        dataSource.putAll(data);
        commandItems.onNext(Observable.just(items));
    }
}
