/*
 * Hosts the join-team fragment in the shared content layout. It can be started in two ways. The
 * first forwards an existing SetupData from an activity. The second builds a fresh SetupData in
 * return-to-caller mode for a given account and starts for a result from a fragment. onCreate
 * starts the IM session service, and Back is ignored.
 */
package com.valnonix.slim.im.ui.activities.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valnonix.slim.R;
import com.valnonix.slim.im.ui.fragments.setup.DeviceAdminJoinFragment;
import com.valnonix.slim.im.utils.ServiceUtils;

public class AccountSetupJoinTeam extends AccountSetupActivity {

    public static void actionJoinTeam(Activity activity, SetupData setupData) {
        ForwardingIntent intent = new ForwardingIntent(activity, AccountSetupJoinTeam.class);
        intent.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", setupData);
        activity.startActivity(intent);
    }

    /**
     * Uses a plain Intent with a new SetupData rather than forwarding one. Starting through the
     * fragment sends the result back to that fragment's onActivityResult with requestCode.
     */
    public static void actionJoinTeamWithResult(Fragment fragment, long accountId, int requestCode) {
        Activity activity = fragment.getActivity();
        Intent intent = new Intent(activity, AccountSetupJoinTeam.class);
        SetupData setupData = new SetupData(SetupData.FLOW_MODE_RETURN_TO_CALLER, accountId);
        intent.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", setupData);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceUtils.startImSessionService(this, "AccountSetupJoinTeam");
        // The fragment is added only on a fresh start, because the fragment manager restores it
        // after recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(getContentId(), DeviceAdminJoinFragment.newInstance()).commit();
        }
    }

    @Override
    protected int getCapability() {
        return CAPABILITY_CUSTOM_LAYOUT;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.unified_content_layout;
    }

    /**
     * Empty, so Back neither closes nor goes back from this step.
     */
    @Override
    public void onBackPressed() {
    }
}
