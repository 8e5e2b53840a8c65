/*
 * Lets the user pick members to invite: the launchers start it, usually for a result, with an
 * optional ConversationContext, and onCreate hands that context, or nothing, to a
 * MemberInviteFragment. When the fragment reports the chosen invitees, they are returned to the
 * caller under the key "invitees" with RESULT_OK. Each launcher that takes an activity or fragment
 * also plays a slide-in animation on the launching activity.
 */
package com.valnonix.slim.im.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.ui.fragments.MemberInviteFragment;
import com.valnonix.slim.im.utils.ViewUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

public class MemberInviteActivity extends AbstractActivity implements MemberInviteFragment.ActionListener {

    private static final String ARG_MEMBER_INVITE_CONVERSATION = "member_invite_conversation";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setNavigationIcon(MaterialMenuDrawable.IconState.CHECK);
        setTitle(null);
        // Only on a fresh start; after recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            if (getIntent().hasExtra(ARG_MEMBER_INVITE_CONVERSATION)) {
                ConversationContext conversationContext = getIntent().getParcelableExtra(ARG_MEMBER_INVITE_CONVERSATION);
                getSupportFragmentManager().beginTransaction().add(
                        getContentId(),
                        MemberInviteFragment.newInstance(conversationContext)
                ).commit();
            } else {
                // Reached from inviteForResult(Fragment, int), which puts no context in the
                // intent.
                getSupportFragmentManager().beginTransaction().add(
                        getContentId(),
                        MemberInviteFragment.newInstance()
                ).commit();
            }
        }
    }

    @Override
    protected int getCapability() {
        // Adds swipe and search to the parent's capability bits.
        return super.getCapability() | CAPABILITY_SWIPE | CAPABILITY_SEARCH;
    }

    @Override
    public void finish() {
        super.finish();
        // The soft keyboard is hidden on every finish, including the one after members are
        // invited.
        ViewUtils.hideKeyboard(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves the home press, shown as a check mark, unconsumed here so the
        // fragments can handle it.
        if (item.getItemId() == android.R.id.home) {
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    public static void inviteForResult(Activity activity, int requestCode, ConversationContext conversationContext) {
        Intent intent = new Intent(activity, MemberInviteActivity.class);
        intent.putExtra(ARG_MEMBER_INVITE_CONVERSATION, conversationContext);
        activity.startActivityForResult(intent, requestCode);
        // The transition is applied to the launching activity right after starting, so the new
        // screen slides in from the right.
        activity.overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.fade_no_fade);
    }

    public static void inviteForResult(Fragment fragment, int requestCode, ConversationContext conversationContext) {
        Intent intent = new Intent(fragment.getActivity(), MemberInviteActivity.class);
        intent.putExtra(ARG_MEMBER_INVITE_CONVERSATION, conversationContext);
        fragment.startActivityForResult(intent, requestCode);
        fragment.getActivity().overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.fade_no_fade);
    }

    public static void inviteForResult(Fragment fragment, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), MemberInviteActivity.class);
        fragment.startActivityForResult(intent, requestCode);
        fragment.getActivity().overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.fade_no_fade);
    }

    public static void inviteNoResult(Activity activity, ConversationContext conversationContext) {
        // Android treats a negative request code like startActivity, so no result comes back to
        // the caller.
        inviteForResult(activity, -1, conversationContext);
    }

    public static void invite(Context context, ConversationContext conversationContext) {
        Intent intent = new Intent(context, MemberInviteActivity.class);
        intent.putExtra(ARG_MEMBER_INVITE_CONVERSATION, conversationContext);
        context.startActivity(intent);
    }

    @Override
    public void onMemberInvited(ImmutableList<UserProfile> invitees) {
        Intent data = new Intent();
        // The immutable list is copied into an ArrayList because the parcelable-list extra takes
        // that type.
        data.putParcelableArrayListExtra("invitees", Lists.newArrayList(invitees));
        setResult(RESULT_OK, data);
        finish();
    }
}
