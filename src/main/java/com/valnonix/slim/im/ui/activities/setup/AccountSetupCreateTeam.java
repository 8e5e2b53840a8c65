/*
 * Shows the team-creation step of account setup. The static starter hands the shared SetupData to
 * a new instance under the setup-data extra. onCreate starts the IM session service and adds the
 * create-team fragment. Back goes to the join-team step with the same SetupData.
 */
package com.valnonix.slim.im.ui.activities.setup;

import android.app.Activity;
import android.os.Bundle;

import com.valnonix.slim.R;
import com.valnonix.slim.im.ui.fragments.setup.DeviceAdminCreateFragment;
import com.valnonix.slim.im.utils.ServiceUtils;

public class AccountSetupCreateTeam extends AccountSetupActivity {

    public static void actionCreateTeam(Activity activity, SetupData setupData) {
        ForwardingIntent intent = new ForwardingIntent(activity, AccountSetupCreateTeam.class);
        intent.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", setupData);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ServiceUtils.startImSessionService(this, "AccountSetupCreateTeam");
        // A null bundle means a fresh start; after recreation the fragment manager restores the
        // fragment itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(getContentId(), DeviceAdminCreateFragment.newInstance()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The join-team screen is started before this one finishes so that it can take the same
        // SetupData.
        AccountSetupJoinTeam.actionJoinTeam(this, getSetupData());
        finish();
        overridePendingTransition(R.anim.swipeback_slide_left_in, R.anim.swipeback_slide_right_out);
    }
}
