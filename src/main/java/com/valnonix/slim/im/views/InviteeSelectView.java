/*
 * Lets the user pick members to invite from search results and shows the picks as ids in a text
 * field. The results view reports picks to onItemSelected, which toggles them in a map keyed by id
 * and redraws the field. onContentChanged forwards typed text as the query, and invite passes a
 * snapshot of the picks to the view model. The child views are found in onFinishInflate, so the
 * other public methods need inflation to be done first.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.SearchConfig;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.viewmodels.MemberInviteViewModel;
import com.valnonix.slim.im.views.search.BaseSearchResultsView;
import com.valnonix.slim.im.views.search.SearchMemberResultsView;
import com.valnonix.slim.widgets.SlimTextRenderer;
import com.valnonix.slim.widgets.edit.transformer.Transformer;
import com.valnonix.slim.widgets.renderers.Renderers;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.regex.Pattern;

import rx.Observable;
import rx.subscriptions.CompositeSubscription;

public class InviteeSelectView extends LinearLayout implements BaseSearchResultsView.OnItemSelectedListener {

    /**
     * The map's iteration order, not the order of picking, decides the order of ids in the field.
     */
    private HashMap<Long, UserProfile> selectedItems = new HashMap<Long, UserProfile>();

    private TextView selectedInviteeView;

    private SearchMemberResultsView searchResultsView;

    private MemberInviteViewModel memberInviteViewModel;

    public InviteeSelectView(Context context) {
        super(context);
    }

    public InviteeSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InviteeSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null argument only clears the subscriptions and keeps any previous model; otherwise the
     * results view gets the model and an empty query before the model subscribes.
     */
    public void setViewModel(MemberInviteViewModel viewModel) {
        compositeSubscription.clear();
        if (viewModel != null) {
            memberInviteViewModel = viewModel;
            searchResultsView.setViewModel(viewModel);
            searchResultsView.onQueryTextChange("");
            viewModel.subscribe();
        }
    }

    public void setConfig(SearchConfig config) {
        searchResultsView.setConfig(config);
    }

    /**
     * Does nothing before a view model is set; the copy keeps later toggles out of the list
     * already passed on.
     */
    public void invite() {
        if (memberInviteViewModel != null) {
            memberInviteViewModel.invite(ImmutableList.copyOf(selectedItems.values()));
        }
    }

    public void onContentChanged(String content) {
        searchResultsView.onQueryTextChange(content);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        selectedInviteeView = UiUtilities.getView(this, R.id.group_invitees_et);

        searchResultsView = UiUtilities.getView(this, R.id.search_member_results_view);
        searchResultsView.setOnItemSelectedListener(this);
    }

    private final CompositeSubscription compositeSubscription = new CompositeSubscription();

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    private final Pattern userIdPattern = Pattern.compile("\\d+");
    /**
     * Turns a matched digit run back into the selected profile whose id it parses to.
     */
    private final Transformer<UserProfile> userTransformer = (input, matcher) -> {
        return Observable.from(selectedItems.values())
                .filter(x -> Long.parseLong(input) == x.id)
                .toBlocking()
                .first();
    };

    @Override
    public void onItemSelected(Object item) {
        if (item instanceof UserProfile) {
            UserProfile userProfile = (UserProfile)item;

            toggleSelection(userProfile);
            selectedInviteeView.setText("");
            // Rebuilds the field on every pick: with picks 7 and 42 it reads "7 42 " or "42 7 "
            // depending on map order. The toBlocking().first() call makes the chain run now, and
            // with no picks it still gets an empty list.
            Observable.from(selectedItems.values())
                    .map(x -> x.id)
                    .doOnNext(x -> {
                        selectedInviteeView.append(x.toString());
                        selectedInviteeView.append(" ");
                    })
                    .toList()
                    .toBlocking()
                    .first();
            SlimTextRenderer.applyRenderers(selectedInviteeView, userIdPattern, Renderers.INVITEE, userTransformer);
        }
    }

    /**
     * Picking an already selected id removes it, even when the profile is a different object with
     * the same id.
     */
    private void toggleSelection(UserProfile userProfile) {
        if (selectedItems.containsKey(userProfile.id)) {
            selectedItems.remove(userProfile.id);
        }
        else {
            selectedItems.put(userProfile.id, userProfile);
        }
    }
}
