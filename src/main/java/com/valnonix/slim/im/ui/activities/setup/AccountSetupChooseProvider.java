/*
 * Provider selection step showing EmailProviderFragment with an X navigation icon. On back it
 * simply closes when launched for a caller or to configure mail services. Otherwise it reopens the
 * login screen through actionAccountCreateFinishedWithResult and closes.
 */
package com.valnonix.slim.im.ui.activities.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.valnonix.slim.R;
import com.valnonix.slim.im.ui.fragments.setup.EmailProviderFragment;

public class AccountSetupChooseProvider extends AccountSetupActivity {

  /**
   * Intent to directly load a specific fragment.
   *
   * @param fromActivity The starting activity
   * @param setupData The account settings information to edit
   */
  public static void actionChooseProvider(Activity fromActivity, SetupData setupData) {
    final Intent intent = new ForwardingIntent(fromActivity, AccountSetupChooseProvider.class);
    intent.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", setupData);
    fromActivity.startActivity(intent);
  }

  public static void actionChooseProviderWithResult(
          Fragment fragment, long accountId, int requestCode) {
    final Activity fromActivity = fragment.getActivity();
    // A plain Intent started from the fragment, so the result goes to that fragment's
    // onActivityResult.
    final Intent intent = new Intent(fromActivity, AccountSetupChooseProvider.class);
    // CONFIGURE_MAIL_SERVICES mode makes back just finish this screen.
    intent.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", new SetupData(SetupData.FLOW_MODE_CONFIGURE_MAIL_SERVICES, accountId));
    fragment.startActivityForResult(intent, requestCode);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setNavigationIcon(MaterialMenuDrawable.IconState.X);

    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(getContentId(), EmailProviderFragment.newInstance())
          .commit();
    }
  }

  @Override public void onBackPressed() {

    SetupData setupData = getSetupData();

    // In these two modes back only closes this screen; any other mode reopens login in
    // RETURN_NO_ACCOUNTS_RESULT mode first.
    if (setupData.getFlowMode() == SetupData.FLOW_MODE_RETURN_TO_CALLER ||
        setupData.getFlowMode() == SetupData.FLOW_MODE_CONFIGURE_MAIL_SERVICES) {
      finish();
    } else {
      AccountSetupBasic.actionAccountCreateFinishedWithResult(this);
      finish();
    }
    overridePendingTransition(R.anim.swipeback_slide_left_in, R.anim.swipeback_slide_right_out);
  }
}
