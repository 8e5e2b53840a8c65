/*
 * Hosts the group-creation screen: it adds a GroupCreateFragment built from the GroupProfile and
 * reference message id carried in the launching intent, and relays type changes from the
 * GroupTypeSwitch both to itself and to that fragment. The switch listeners are attached in
 * onResume and detached in onPause, so the views must already be found in onCreate. When the type
 * becomes Public the collapsing toolbar shows the channel title and backdrop, otherwise the group
 * ones. Once the fragment reports a created group, the activity returns a conversation intent as
 * RESULT_OK and closes with a slide-down animation.
 */
package com.valnonix.slim.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.ImageView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.bumptech.glide.Glide;
import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.GroupType;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.ui.fragments.GroupCreateFragment;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.views.GroupTypeSwitch;

public class GroupCreationActivity extends AbstractActivity implements GroupCreateFragment.ActionListener
        , GroupTypeSwitch.TypeChangeListener {

    public static final String ARG_CONVERSATION_PROFILE = "conversation_profile";
    public static final String ARG_CONVERSATION_REF_MSG_ID = "conversation_ref_msg_id";

    GroupTypeSwitch groupTypeSwitch;

    ImageView groupBackDropView;

    CollapsingToolbarLayout toolbarLayout;

    private GroupCreateFragment groupCreateFragment;

    /**
     * Profile read from the launching intent; it stays null after recreation or when the intent
     * has no profile extra.
     */
    GroupProfile groupProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNavigationIcon(MaterialMenuDrawable.IconState.X);
        Intent intent = getIntent();
        // On a fresh start the fragment is added; after recreation the fragment manager has
        // already restored it, so adding again would stack a second copy, and only its reference
        // is looked up.
        if (savedInstanceState == null) {
            showCreateConversation(intent);
        } else {
            Fragment restored = getSupportFragmentManager().findFragmentById(getContentId());
            if (restored instanceof GroupCreateFragment) {
                groupCreateFragment = (GroupCreateFragment) restored;
            }
        }
        // These lookups must run before onResume, which registers listeners on the switch.
        groupTypeSwitch = UiUtilities.getView(this, R.id.group_type_switch);
        groupBackDropView= UiUtilities.getView(this, R.id.group_backdrop_iv);
        toolbarLayout= UiUtilities.getView(this, R.id.collapsing_toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here is paired with removal in onPause, so a resume after a pause does not
        // add the same listener twice.
        groupTypeSwitch.addListener(this);
        // The field is null only when no fragment was added or restored; then only the activity
        // listens.
        if (groupCreateFragment != null) {
            groupTypeSwitch.addListener(groupCreateFragment);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        groupTypeSwitch.removeListener(this);
        if(groupCreateFragment!=null){
            groupTypeSwitch.removeListener(groupCreateFragment);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves the home press unconsumed here, so the parent does not handle it
        // and it can reach the fragments.
        if (item.getItemId() == android.R.id.home) {
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTypeChanged(GroupType preType, GroupType curType) {
        int picRes = R.drawable.pic_group_bg;
        int labelRes = R.string.conversation_create_group;
        // Only Public picks the channel resources; every other type, including null, keeps the
        // group defaults. For example, switching to Public sets the channel title on both the
        // toolbar and the activity and loads the channel backdrop.
        if(curType == GroupType.Public){
            picRes = R.drawable.pic_channel_bg;
            labelRes = R.string.conversation_create_channel;
        }
        toolbarLayout.setTitle(getResources().getString(labelRes));
        setTitle(labelRes);
        Glide.with(this).fromResource().load(picRes).centerCrop().into(groupBackDropView);
    }

    @Override
    protected int getCapability() {
        // Keeps the parent's capability bits and adds the custom-layout one.
        return super.getCapability() | CAPABILITY_CUSTOM_LAYOUT;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_group_creation;
    }

    private void showCreateConversation(Intent ins) {
        if (ins.hasExtra(ARG_CONVERSATION_PROFILE)) {
            groupProfile = ins.getParcelableExtra(ARG_CONVERSATION_PROFILE);
            // The reference id falls back to -1 when the extra is absent, as with the
            // three-argument launchers.
            long refMsgId = ins.getLongExtra(ARG_CONVERSATION_REF_MSG_ID, -1);

            groupCreateFragment = GroupCreateFragment.newInstance(groupProfile, refMsgId);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(getContentId(), groupCreateFragment)
                    .commit();
        }
    }

    public static void createGroupWithResult(Fragment fragment, int requestCode, GroupProfile groupProfile, long refMsgId) {
        Intent intent = new Intent(fragment.getActivity(), GroupCreationActivity.class);
        intent.putExtra(ARG_CONVERSATION_PROFILE, groupProfile);
        intent.putExtra(ARG_CONVERSATION_REF_MSG_ID, refMsgId);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void createGroupWithResult(Fragment fragment, int requestCode, GroupProfile groupProfile) {
        Intent intent = new Intent(fragment.getActivity(), GroupCreationActivity.class);
        intent.putExtra(ARG_CONVERSATION_PROFILE, groupProfile);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void createGroupWithResult(Activity activity, int requestCode, GroupProfile groupProfile) {
        Intent intent = new Intent(activity, GroupCreationActivity.class);
        intent.putExtra(ARG_CONVERSATION_PROFILE, groupProfile);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onGroupCreated(GroupProfile profile) {
        // The result intent built from the new profile goes back to the caller that used a
        // createGroupWithResult launcher.
        final Intent data = AccountUtils.createConversationIntent(profile);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so every exit, including the one after a group is created,
        // plays this animation.
        overridePendingTransition(R.anim.slide_down_bottom, R.anim.fade_no_fade);
    }
}
