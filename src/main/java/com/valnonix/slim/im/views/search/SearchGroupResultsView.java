/*
 * Search result list for groups. It collects GroupProfile items from both group searches and
 * conversation searches. Each search term is highlighted as a keyword. Tapping a row opens a group
 * only if it is already joined. Tapping the row's action button toggles membership through the
 * view model, then refreshes the whole list on success or shows a toast on failure.
 */
package com.valnonix.slim.im.views.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.im.ConversationInfo;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.SearchResult;
import com.valnonix.slim.im.views.recyclerview.DecoratableAdapter;
import com.valnonix.slim.im.views.recyclerview.GroupListAdapter;
import com.valnonix.slim.im.views.recyclerview.ModelViewHolder;
import com.valnonix.slim.widgets.Decoratable;
import com.valnonix.slim.widgets.Decorator;
import com.valnonix.slim.widgets.renderers.Renderers;

import rx.Observable;
import rx.android.view.ViewObservable;

public class SearchGroupResultsView extends BaseSearchResultsView implements ModelViewHolder.OnItemClickListener {

    public SearchGroupResultsView(Context context) {
        super(context);
    }

    public SearchGroupResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchGroupResultsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected DecoratableAdapter onCreateAdapter() {
        GroupListAdapter queryAdapter = new GroupListAdapter(getContext());
        // The view registers itself as the click listener, so row and child-button clicks arrive
        // in onClick below.
        queryAdapter.setOnClickListener(this);
        return queryAdapter;
    }

    @Override
    public void onClick(View originalView, View clickedView) {
        int position = getResultRecyclerView().getChildAdapterPosition(originalView);
        // NO_POSITION means the row is no longer tied to an adapter position, so there is no item
        // to act on.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // When the clicked view is the row itself, the whole row was tapped. Otherwise a child was
        // tapped, and only the group action button is handled; other ids do nothing.
        if (originalView == clickedView) {
            enterConversationOrNot(getItem(position));
        } else {
            switch (clickedView.getId()) {
                case R.id.group_action_btn:
                    joinOrLeaveGroup(getItem(position));
                    break;
            }
        }
    }

    private void enterConversationOrNot(Object model) {
        // Non-group models and groups the user has not joined are ignored, so only joined groups
        // are passed on as item clicks.
        if (model instanceof GroupProfile) {
            GroupProfile groupProfile = (GroupProfile) model;
            if (groupProfile.isJoined) {
                performClickOnItem(model);
            }
        }
    }

    private void joinOrLeaveGroup(Object model) {
        if (model instanceof GroupProfile) {
            GroupProfile groupProfile = (GroupProfile) model;
            if (groupProfile.isJoined) {
                Observable<? extends Pinable> membershipChange = getViewModel().leaveGroup(groupProfile);
                // bindView ties the subscription to this view being attached, so a membership
                // result that arrives after detach is not delivered.
                ViewObservable.bindView(this, membershipChange).subscribe(
                        (g) -> doActionOnGroup((GroupProfile) g),
                        (e) -> doActionOnGroupFailed(e));
            } else {
                Observable<? extends Pinable> membershipChange = getViewModel().joinGroup(groupProfile);
                ViewObservable.bindView(this, membershipChange).subscribe(
                        (g) -> doActionOnGroup((GroupProfile) g),
                        (e) -> doActionOnGroupFailed(e));
            }
        }
    }

    final void doActionOnGroup(Pinable groupProfile) {
        // The whole adapter is refreshed rather than one row, which redraws the joined state of
        // every visible group.
        getResultRecyclerView().getAdapter().notifyDataSetChanged();
    }

    final void doActionOnGroupFailed(Throwable e) {
        Toast.makeText(getContext(), "Failed to update group membership", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void addDecorator(String newPrefix) {
        super.addDecorator(newPrefix);
        Decoratable adapter = getAdapter();
        if (adapter != null) {
            // Splitting on runs of whitespace turns "foo  bar" into "foo" and "bar", each with its
            // own keyword decorator. A leading space yields an empty first token, which also gets
            // a decorator.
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
        if (adapter != null) {
            adapter.clearDecorators();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void handleSearchGroupResults(SearchResult<ConversationProfile> result) {
        super.handleSearchGroupResults(result);
        appendAll(result.items);
    }

    @Override
    protected void handleSearchConversationResults(SearchResult<ConversationInfo> result) {
        super.handleSearchConversationResults(result);
        // Only GroupProfile entries are kept. toList gathers them so appendAll runs once with the
        // whole batch, or with an empty list when none match.
        Observable.from(result.items).ofType(GroupProfile.class)
                .toList()
                .subscribe(it -> appendAll(it));
    }

}
