/*
 * Hosts the user-options fragment after a team has been created or joined. Back reads the flow
 * mode from SetupData and goes back to whichever team step started the flow.
 */
package com.valnonix.slim.im.ui.activities.setup;

import android.app.Activity;
import android.os.Bundle;

import com.valnonix.slim.R;
import com.valnonix.slim.im.ui.fragments.setup.DeviceAdminUserOptionsFragment;
import com.valnonix.slim.im.utils.ServiceUtils;

public class AccountSetupUserOptions extends AccountSetupActivity {

    public static void actionUserOptions(Activity activity, SetupData setupData) {
        ForwardingIntent intent = new ForwardingIntent(activity, AccountSetupUserOptions.class);
        intent.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", setupData);
        activity.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ServiceUtils.startImSessionService(this, "AccountSetupCreateTeam");
        // The fragment is added only on a fresh start; after recreation it is restored.
        if (bundle == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(getContentId(), DeviceAdminUserOptionsFragment.newInstance()).commit();
        }
    }

    /**
     * Only the create-team and join-team modes move back, each reopening its step with the same
     * SetupData before finishing. In any other flow mode Back does nothing and the screen stays
     * open.
     */
    @Override
    public void onBackPressed() {
        SetupData setupData = getSetupData();
        int flowMode = setupData.getFlowMode();
        if (flowMode == SetupData.FLOW_MODE_CREATE_TEAM){
            AccountSetupCreateTeam.actionCreateTeam(this, setupData);
            finish();
            overridePendingTransition(R.anim.swipeback_slide_left_in, R.anim.swipeback_slide_right_out);
        }else if (flowMode == SetupData.FLOW_MODE_JOIN_TEAM){

            AccountSetupJoinTeam.actionJoinTeam(this, setupData);
            finish();
            overridePendingTransition(R.anim.swipeback_slide_left_in, R.anim.swipeback_slide_right_out);
        }
    }
}
