/*
 * Lists team-message search hits in a RecyclerView and opens the tapped message within its
 * surrounding conversation. It plugs into BaseSearchResultsView by supplying a MessageAdapter from
 * onCreateAdapter, appending each result batch after the base handling, and copying keyword
 * decorators onto that adapter so matched words are highlighted. Clicks reach onClick through the
 * adapter instead of through an outside selection listener.
 */
package com.valnonix.slim.im.views.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.valnonix.slim.common.models.im.SearchResult;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.im.ui.activities.TeamMessageActivity;
import com.valnonix.slim.im.utils.ThumbnailLoader;
import com.valnonix.slim.im.views.recyclerview.DecoratableAdapter;
import com.valnonix.slim.im.views.recyclerview.ModelViewHolder;
import com.valnonix.slim.im.views.recyclerview.conversation.MessageAdapter;
import com.valnonix.slim.im.views.recyclerview.glide.RecyclerViewPreloader;
import com.valnonix.slim.widgets.Decoratable;
import com.valnonix.slim.widgets.Decorator;
import com.valnonix.slim.widgets.renderers.Renderers;

public class SearchTeamMessageResultsView extends BaseSearchResultsView implements
    ModelViewHolder.OnItemClickListener {

    private final FormattedDateBuilder dateBuilder = new FormattedDateBuilder(getContext());

    public SearchTeamMessageResultsView(Context context) {
        super(context);
    }

    public SearchTeamMessageResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchTeamMessageResultsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected DecoratableAdapter onCreateAdapter() {
        // One size provider is shared by the adapter and the preloader, so images are preloaded at
        // the sizes the adapter's views report.
        ViewPreloadSizeProvider<ConversationMessage> sizeProvider = new ViewPreloadSizeProvider<>();
        // View style 3: team message search results
        MessageAdapter adapter = new MessageAdapter(3,
            dateBuilder, new ThumbnailLoader(getContext()), sizeProvider);

        // Image preloader.
        RecyclerViewPreloader<ConversationMessage> imagePreloader =
            new RecyclerViewPreloader<>(adapter, sizeProvider, 2);
        // Registering on scroll lets the preloader fetch thumbnails ahead of the visible rows; the
        // result RecyclerView must therefore already exist when the base class asks for the
        // adapter.
        getResultRecyclerView().addOnScrollListener(imagePreloader);
        adapter.setCombineable(false);
        // Routes row clicks to onClick below, which is why setOnItemSelectedListener ignores
        // outside listeners.
        adapter.setOnClickListener(this);
        return adapter;
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        // Do Nothing. Rather let the result view handle the click.
    }

    /**
     * Left empty, so no setup beyond the scroll listener added in onCreateAdapter is applied to
     * the list here.
     */
    @Override
    protected void configureResultView(RecyclerView recyclerView) {

    }

    @Override
    public void onClick(final View v, View target) {
        // NO_POSITION means the row no longer maps to an adapter item, as during a data change, so
        // the click is dropped instead of reading a wrong index.
        int position = getResultRecyclerView().getChildAdapterPosition(v);
        if (position == RecyclerView.NO_POSITION) return;

        // Items reach this adapter from handleSearchMessageResults as ConversationMessage batches,
        // hence the cast.
        ConversationMessage message = (ConversationMessage) getItem(position);
        TeamMessageActivity.viewContextMessages(getContext(), message.message);
    }

    @Override
    protected void handleSearchMessageResults(SearchResult<ConversationMessage> result) {
        super.handleSearchMessageResults(result);
        // Base handling runs first, then the batch is appended, so each batch adds to the list
        // rather than replacing it.
        appendAll(result.items);
    }

    @Override
    protected void addDecorator(String decoratedString) {
        super.addDecorator(decoratedString);

        Decoratable adapter = getAdapter();
        // With no adapter yet, only the base class records the decorator.
        if (adapter != null) {
            // Each whitespace-separated word gets its own decorator: "team plan" yields two
            // KEYWORD decorators, one for "team" and one for "plan", both with EMPTY_TRANSFORMER.
            String[] splits = decoratedString.split("\\s+");
            for (String s : splits) {
                Decorator decorator = new Decorator(s);
                decorator.transformer = EMPTY_TRANSFORMER;
                decorator.viewSpanRenderer = Renderers.KEYWORD;
                adapter.addDecorator(decorator);
            }
        }
    }

    @Override
    protected void clearDecorators() {
        // Clears both the base decorators and the adapter's, so highlights from an old query do
        // not stay on the rows.
        super.clearDecorators();
        Decoratable adapter = getAdapter();
        if (adapter != null) {
            adapter.clearDecorators();
        }
    }
}
