/*
 * Hosts the account registration fragment with the action-bar progress and custom layout features.
 * Back reports RESULT_OK, hands off to the basic setup's account-created step, and closes with a
 * backward slide.
 */
package com.valnonix.slim.im.ui.activities.setup;

import android.app.Activity;
import android.os.Bundle;

import com.valnonix.slim.R;
import com.valnonix.slim.im.ui.fragments.setup.AccountRegisterFragment;

public class AccountSetupRegisterAccount extends AccountSetupActivity {

    public static void actionRegisterAccount(Activity source, SetupData setupData) {
        ForwardingIntent intent = new ForwardingIntent(source, AccountSetupRegisterAccount.class);
        intent.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", setupData);
        source.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The fragment is added only when there is no saved state, since a recreated activity gets
        // it back from the fragment manager.
        if (bundle == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(getContentId(), AccountRegisterFragment.newInstance()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before finish so that it reaches the caller.
        setResult(RESULT_OK);
        // Started before finish, as the other steps do: the forwarded reply target is still held.
        AccountSetupBasic.actionAccountCreateFinishedWithResult(this);
        finish();
        overridePendingTransition(R.anim.swipeback_slide_left_in, R.anim.swipeback_slide_right_out);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.account_setup_register_account;
    }

    @Override
    protected int getCapability() {
        return CAPABILITY_ACTION_BAR_PROGRESS | CAPABILITY_CUSTOM_LAYOUT;
    }
}
