/*
 * Shows and edits a group's name and description, and shows who created the group and when.
 * onFinishInflate finds the fields, reads the length limits from resources and installs length
 * filters. setViewModel stores the view model that bindProfile and updateProfile need. bindProfile
 * fills the fields and the type icon, then asks the view model for the creator's profile, and
 * onNext writes the creation line from it. updateProfile checks the input and sends a profile with
 * the trimmed values; on success it copies them into the bound profile and binds that profile
 * again.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.im.ui.MessagingExceptionStrings;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.viewmodels.TeamAdminViewModel;
import com.valnonix.slim.widgets.SlimTextRenderer;
import com.valnonix.slim.widgets.edit.entity.PatternType;
import com.valnonix.slim.widgets.renderers.MentionContext;
import com.valnonix.slim.widgets.renderers.MentionSpanRenderer;
import com.valnonix.slim.widgets.renderers.Renderers;
import com.valnonix.slim.widgets.renderers.ViewSpanRenderer;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class GroupProfileView extends RelativeLayout implements Observer<UserProfile>{
    private TextView nameView;
    private TextView descView;
    private TextView creationInfoView;
    private TeamAdminViewModel viewModel;
    private final ViewSpanRenderer<MentionContext> mentionRender = new MentionSpanRenderer();
    /**
     * Holds pending update requests; it is cleared when a new view model is set and when the view
     * leaves the window.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();
    private FormattedDateBuilder dateBuilder;
    /**
     * The bound profile; validateInput and updateProfile read it, so bindProfile must run first.
     */
    private GroupProfile groupProfile;
    /**
     * These length limits are read from integer resources in onFinishInflate and stay 0 until
     * then.
     */
    private int descMaxCount = 0;
    private int nameMaxCount = 0;

    public GroupProfileView(Context context) {
        super(context);
    }

    public GroupProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupProfileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nameView = UiUtilities.getView(this, R.id.name_et);
        descView = UiUtilities.getView(this, R.id.desc_et);
        creationInfoView = UiUtilities.getView(this, R.id.creation_info_tv);
        // The limits are read before initInputFilter runs, so the filters get the resource values
        // and not 0.
        descMaxCount = getResources().getInteger(R.integer.group_desc_max_length);
        nameMaxCount = getResources().getInteger(R.integer.group_name_max_length);
        initInputFilter();
        subscribeToUI();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        compositeSubscription.clear();
    }

    /**
     * Each field gets a single UnicodeLengthFilter built from its limit, and setFilters replaces
     * any filters set before.
     */
    private void initInputFilter() {
        UnicodeLengthFilter[] nameFilters = new UnicodeLengthFilter[] {
                new UnicodeLengthFilter(nameMaxCount)
        };
        nameView.setFilters(nameFilters);

        UnicodeLengthFilter[] descFilters = new UnicodeLengthFilter[] {
                new UnicodeLengthFilter(descMaxCount)
        };
        descView.setFilters(descFilters);
    }

    public void bindProfile(GroupProfile groupProfile) {
        this.groupProfile = groupProfile;
        nameView.setText(groupProfile.name);
        // Premier is checked before public, so a group that is both gets the premier icon; any
        // other group keeps the plain group icon.
        int iconRes = R.drawable.ic_conv_type_group;
        if (groupProfile.isPremier()) {
            iconRes = R.drawable.ic_conv_type_premier;
        } else if (groupProfile.isPublic()) {
            iconRes = R.drawable.ic_conv_type_topic;
        }
        nameView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        descView.setText(groupProfile.description);
        if (viewModel != null) {
            // Without a view model the creation line is not filled. The creator lookup uses this
            // view as its observer, so its result arrives in onNext.
            viewModel.getUserProfile(groupProfile.creatorId).subscribe(this);
        }
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable t) {

    }

    @Override
    public void onNext(UserProfile userProfile) {
        // The date builder is created on first use and kept for later profiles.
        if (dateBuilder == null) {
            dateBuilder = new FormattedDateBuilder(getContext());
        }
        CharSequence dateTimeString = dateBuilder.formatHumanFriendlyDateTime(groupProfile.createdTime);
        // The format string gets the creator's id, the creator's name and the formatted creation
        // time; the mention renderer then restyles the mention patterns it finds in that text.
        creationInfoView.setText(getResources().getString(R.string.group_creation_info_fmt, userProfile.id, userProfile.name, dateTimeString));
        SlimTextRenderer.applyRenderers(creationInfoView, PatternType.Mention.getFilter(),
                mentionRender, Renderers.MENTION_TRANSFORMER);
    }

    public static enum State {
        ReadOnly,
        Editable,
        Updating
    }


    public void setViewModel(TeamAdminViewModel adminViewModel) {
        // Replacing the view model drops any update still pending against the old one.
        compositeSubscription.clear();
        viewModel = adminViewModel;
    }

    private void subscribeToUI() {

    }

    public void updateProfile() {
        if (viewModel != null) {
            if (validateInput()) {
                // Only id, name and description are set on the request profile; its other fields
                // keep their defaults.
                GroupProfile profile = new GroupProfile();
                profile.id = groupProfile.id;
                profile.name = nameView.getText().toString().trim();
                profile.description = descView.getText().toString().trim();
                compositeSubscription.add(
                        viewModel.updateGroupProfile(profile)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<GroupProfile>() {
                                    @Override
                                    public void call(GroupProfile groupProfile) {
                                        groupUpdateSuccess(groupProfile);
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        handleError(throwable);
                                    }
                                })
                );
            }
        }
    }

    final void groupUpdateSuccess(GroupProfile profile){
        Toast.makeText(getContext(), "profile update!", Toast.LENGTH_SHORT).show();
        // Only name and description are copied back, then bindProfile redraws the fields and
        // fetches the creator again.
        groupProfile.name = profile.name;
        groupProfile.description = profile.description;
        bindProfile(groupProfile);
    }

    final void handleError(Throwable t) {
        // The throwable is cast to MessagingException so that its error string can be looked up
        // for the toast.
        MessagingException ex = (MessagingException) t;
        Toast.makeText(getContext(), MessagingExceptionStrings.getErrorString(getContext(), ex), Toast.LENGTH_SHORT).show();
    }

    public void hideKeyboard() {
        ViewUtils.hideKeyboard(getContext(), nameView);
        ViewUtils.hideKeyboard(getContext(), descView);
    }

    /**
     * Needs a bound profile with non-null name and description. The name must hold 1 to
     * nameMaxCount units as counted by getWeightedLength. The description may be empty, up to
     * descMaxCount. Trimmed input equal to both stored values fails, so no update is sent without
     * a change.
     */
    public boolean validateInput() {
        boolean result = true;
        String groupName = nameView.getText().toString().trim();
        String groupDes = descView.getText().toString().trim();
        // The input is trimmed first, so an all-space name such as "   " has weighted length 0 and
        // fails.
        if (ViewUtils.getWeightedLength(groupName) <= 0) {
            result = false;
        } else if (ViewUtils.getWeightedLength(groupName) > nameMaxCount) {
            result = false;
        }
        // The checks do not return early; each failing check sets result to false.
        if (ViewUtils.getWeightedLength(groupDes) > descMaxCount) {
            result = false;
        }

        if (groupProfile.name.equals(groupName) && groupProfile.description.equals(groupDes)) {
            result = false;
        }
        return result;
    }

}
