/*
 * Account creation host that starts the IM session service and shows AccountCreateFragment when
 * first created. It uses the unified content layout with action bar progress. Back presses have no
 * effect.
 */
package com.valnonix.slim.im.ui.activities.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valnonix.slim.R;
import com.valnonix.slim.im.ui.fragments.setup.AccountCreateFragment;
import com.valnonix.slim.im.utils.ServiceUtils;

public class AccountSetupCreateAccount extends AccountSetupActivity {

  /**
   * Intent to directly load a specific fragment.
   *
   * @param fromActivity The starting activity
   * @param setupData The account settings information to edit
   */
  public static void actionCreateAccount(Activity fromActivity, SetupData setupData) {
    final Intent intent = new ForwardingIntent(fromActivity, AccountSetupCreateAccount.class);
    intent.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", setupData);
    fromActivity.startActivity(intent);
  }

  /**
   * Intent to directly load a specific fragment.
   *
   * @param fragment The starting fragment
   */
  public static void actionCreateAccountWithResult(Fragment fragment, int requestCode) {
    final Activity fromActivity = fragment.getActivity();
    final Intent intent = new Intent(fromActivity, AccountSetupCreateAccount.class);
    // RETURN_TO_CALLER mode, started from the fragment so the result returns to it.
    intent.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", new SetupData(SetupData.FLOW_MODE_RETURN_TO_CALLER));
    fragment.startActivityForResult(intent, requestCode);
  }

  @Override public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    ServiceUtils.startImSessionService(this, "AccountSetupCreateAccount");
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(getContentId(), AccountCreateFragment.newInstance())
          .commit();
    }
  }

  @Override protected int getCapability() {
    // Replaces the base flags rather than adding to them, so only these two capabilities apply.
    return CAPABILITY_ACTION_BAR_PROGRESS | CAPABILITY_CUSTOM_LAYOUT;
  }

  @Override protected int getLayoutResID() {
    return R.layout.unified_content_layout;
  }

  /**
   * The empty body never calls the base handling, so pressing back does nothing here.
   */
  @Override public void onBackPressed() {}
}
