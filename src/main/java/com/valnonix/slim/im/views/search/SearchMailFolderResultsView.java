/*
 * Search result list for mail folders. It appends every FolderProfile from a folder search. Any
 * tap on a row, whether on the row itself or on a child view, is passed on as an item click for
 * that folder. Unlike the group and member lists, it adds no keyword decorators.
 */
package com.valnonix.slim.im.views.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.valnonix.slim.common.models.im.SearchResult;
import com.valnonix.slim.common.models.mail.FolderProfile;
import com.valnonix.slim.im.views.recyclerview.DecoratableAdapter;
import com.valnonix.slim.im.views.recyclerview.MailFolderListAdapter;
import com.valnonix.slim.im.views.recyclerview.ModelViewHolder;

public class SearchMailFolderResultsView extends BaseSearchResultsView implements ModelViewHolder.OnItemClickListener {

    public SearchMailFolderResultsView(Context context) {
        super(context);
    }

    public SearchMailFolderResultsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchMailFolderResultsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected DecoratableAdapter onCreateAdapter() {
        MailFolderListAdapter queryAdapter = new MailFolderListAdapter();
        // The view itself receives click callbacks from the adapter's rows.
        queryAdapter.setOnClickListener(this);
        return queryAdapter;
    }

    @Override
    public void onClick(View originalView, View clickedView) {
        int position = getResultRecyclerView().getChildAdapterPosition(originalView);
        // A row with no adapter position has no item behind it, so the click is dropped.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // The clicked child is not checked, so any view in the row selects the folder.
        performClickOnItem(getItem(position));
    }

    @Override
    protected void handleSearchMailFolderResults(SearchResult<FolderProfile> result){
        super.handleSearchMailFolderResults(result);
        appendAll(result.items);

    }

}
