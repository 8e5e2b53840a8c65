/*
 * Search result list for members. It shows user profiles from member searches and UserProfile
 * entries picked out of conversation searches. Each search term is highlighted as a keyword.
 * Clicks are detected by a touch listener on the RecyclerView rather than by the adapter.
 */
package com.valnonix.slim.im.views.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.SearchResult;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.im.views.recyclerview.DecoratableAdapter;
import com.valnonix.slim.im.views.recyclerview.MemberListAdapter;
import com.valnonix.slim.im.views.recyclerview.RecyclerItemClickListener;
import com.valnonix.slim.widgets.Decoratable;
import com.valnonix.slim.widgets.Decorator;
import com.valnonix.slim.widgets.renderers.Renderers;

import rx.Observable;

public class SearchMemberResultsView extends BaseSearchResultsView {

    public SearchMemberResultsView(Context context) {
        super(context);
    }

    public SearchMemberResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchMemberResultsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected DecoratableAdapter onCreateAdapter() {
        return new MemberListAdapter();
    }

    @Override
    protected void configureResultView(RecyclerView recyclerView){
        super.configureResultView(recyclerView);

        // Taps are found by a touch listener on the list, with this view passed as the callback.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), this));
    }

    @Override
    protected void addDecorator(String newPrefix) {
        super.addDecorator(newPrefix);
        Decoratable adapter = getAdapter();
        if (adapter != null) {
            // Splitting on runs of whitespace makes "ann lee" into two keyword decorators, one for
            // "ann" and one for "lee".
            String[] keywords = newPrefix.split("\\s+");
            for (String kw : keywords) {
                Decorator decorator = new Decorator(kw);
                decorator.transformer = EMPTY_TRANSFORMER;
                decorator.viewSpanRenderer = Renderers.KEYWORD;
                adapter.addDecorator(decorator);
            }
        }
    }

    @Override
    protected void clearDecorators() {
        super.clearDecorators();
        Decoratable adapter = getAdapter();
        // The adapter's decorators are cleared only when an adapter exists; the base cleanup runs
        // in every case.
        if (adapter != null) {
            adapter.clearDecorators();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void handleSearchMemberResults(SearchResult<ConversationProfile> result) {
        super.handleSearchMemberResults(result);
        appendAll(result.items);
    }

    @Override
    protected void handleSearchConversationResults(SearchResult<ConversationInfo> result) {
        super.handleSearchConversationResults(result);
        // Only UserProfile entries from the conversation results are kept. They are collected into
        // one list and appended in a single call, which is empty when none match.
        Observable.from(result.items).ofType(UserProfile.class)
                .toList()
                .subscribe(it -> appendAll(it));
    }
}
