/*
 * Email authentication step. It starts the IM session service and shows
 * EmailAuthenticationFragment2 when first created. On back it reopens the provider chooser with
 * the same SetupData before closing.
 */
package com.valnonix.slim.im.ui.activities.setup;

import android.app.Activity;
import android.os.Bundle;

import com.valnonix.slim.R;
import com.valnonix.slim.im.ui.fragments.setup.EmailAuthenticationFragment2;
import com.valnonix.slim.im.utils.ServiceUtils;

/**
 * Setup step that hosts the email authentication fragment.
 */
public class AccountSetupAuthenticateEmail extends AccountSetupActivity {

  /**
   * Starts the email authentication step.
   *
   * @param fromActivity The starting activity
   * @param setupData The account settings information to edit
   */
  public static void actionAuthenticate(Activity fromActivity, SetupData setupData) {
    final ForwardingIntent intent = new ForwardingIntent(fromActivity, AccountSetupAuthenticateEmail.class);
    intent.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", setupData);
    fromActivity.startActivity(intent);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ServiceUtils.startImSessionService(this, "AccountSetupAuthenticateEmail");
    // The fragment is added only without saved state, because after recreation the fragment
    // manager restores it and adding it again would stack a second copy.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(getContentId(), EmailAuthenticationFragment2.newInstance())
          .commit();
    }
  }

  @Override public void onBackPressed() {
    // The current SetupData goes to the chooser, then this screen finishes with a reverse slide.
    AccountSetupChooseProvider.actionChooseProvider(this, getSetupData());
    finish();
    overridePendingTransition(R.anim.swipeback_slide_left_in, R.anim.swipeback_slide_right_out);
  }
}
