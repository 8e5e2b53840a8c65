/*
 * Mailbox configuration host that chooses its first fragment from the flow mode in SetupData.
 * RETURN_TO_CALLER gets MailboxSettingsFragment for the profile address, and any other mode gets
 * AccountSetupMailboxFragment. A settings click swaps in the server setup fragment on the back
 * stack. Back with an empty stack reopens the provider chooser in CREATE_ACCOUNT mode, and sets
 * RESULT_OK first in CONFIGURE_MAIL_SERVICES mode.
 */
package com.valnonix.slim.im.ui.activities.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valnonix.slim.R;
import com.valnonix.slim.im.ui.fragments.MailboxSettingsFragment;
import com.valnonix.slim.im.ui.fragments.setup.AccountSetupMailboxFragment;
import com.valnonix.slim.im.utils.ServiceUtils;

/**
 * Hosts the mailbox settings and mailbox server setup fragments.
 */
public class AccountSetupConfigureMailbox extends AccountSetupActivity implements
        MailboxSettingsFragment.OnInteractionListener {

  /**
   * Starts the mailbox configuration screen.
   *
   * @param fromActivity The starting activity
   * @param setupData The account settings information to edit
   */
  public static void actionMailboxSettings(Activity fromActivity, SetupData setupData) {
    final Intent intent = new ForwardingIntent(fromActivity, AccountSetupConfigureMailbox.class);
    intent.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", setupData);
    fromActivity.startActivity(intent);
  }

  /**
   * Starts the mailbox configuration screen for a result.
   *
   * @param fragment The starting fragment
   * @param setupData The account settings information to edit
   */
  public static void actionMailboxSettingsWithResult(Fragment fragment, SetupData setupData,
          int requestCode) {
    // Started from the fragment, so the result returns to it rather than to its activity.
    final Intent intent = new Intent(fragment.getContext(), AccountSetupConfigureMailbox.class);
    intent.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", setupData);
    fragment.startActivityForResult(intent, requestCode);
  }

  /**
   * Starts the mailbox configuration screen for an existing account.
   *
   * @param fromActivity The starting activity
   * @param accountId The id of the account to edit
   */
  public static void actionMailboxSettings(Activity fromActivity, long accountId) {
    final Intent intent = new ForwardingIntent(fromActivity, AccountSetupConfigureMailbox.class);
    // EDIT mode is not RETURN_TO_CALLER, so onCreate shows AccountSetupMailboxFragment.
    SetupData setupData = new SetupData(SetupData.FLOW_MODE_EDIT, accountId);
    intent.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", setupData);
    fromActivity.startActivity(intent);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ServiceUtils.startImSessionService(this, "AccountSetupConfigureMailbox");

    SetupData setupData = getSetupData();
    // Defaults used if setupData is null: the settings fragment with an empty address.
    int flowMode = SetupData.FLOW_MODE_RETURN_TO_CALLER;
    String address = "";
    if (setupData != null) {
      // The address is read and used as the title only when a mailbox profile is present.
      if (setupData.getMailboxProfile() != null) {
        address = setupData.getMailboxProfile().address;
        setTitle(address);
      }
      flowMode = setupData.getFlowMode();
    }
    // Fragments are added only on first creation; after recreation the fragment manager restores
    // them.
    if (savedInstanceState == null) {
      if (flowMode == SetupData.FLOW_MODE_RETURN_TO_CALLER) {
        getSupportFragmentManager().beginTransaction()
                .add(getContentId(), MailboxSettingsFragment.newInstance(address))
                .commit();
      } else {
        getSupportFragmentManager().beginTransaction()
                .add(getContentId(), AccountSetupMailboxFragment.newInstance(false))
                .commit();
      }
    }
  }

  /**
   * replace plus addToBackStack lets back pop to the settings fragment. This path passes true,
   * where onCreate passes false.
   */
  @Override public void onServerSettingClick() {
    getSupportFragmentManager().beginTransaction()
            .replace(getContentId(), AccountSetupMailboxFragment.newInstance(true))
            .addToBackStack(null)
            .commit();
  }

  @Override public void onBackPressed() {
    int entryCount = getSupportFragmentManager().getBackStackEntryCount();
    // An empty back stack means the first fragment from onCreate is showing.
    if (entryCount == 0) {
      SetupData setupData = getSetupData();
      if (setupData.getFlowMode() == SetupData.FLOW_MODE_CREATE_ACCOUNT) {
        // In CREATE_ACCOUNT mode the provider chooser is opened with the same data, and
        // super.onBackPressed is not called.
        AccountSetupChooseProvider.actionChooseProvider(this, getSetupData());
        overridePendingTransition(R.anim.swipeback_slide_left_in, R.anim.swipeback_slide_right_out);
      } else {
        if (setupData.getFlowMode() == SetupData.FLOW_MODE_CONFIGURE_MAIL_SERVICES) {
          // The result is set before super.onBackPressed runs, so it is already in place when the
          // screen closes.
          setResult(RESULT_OK);
        }
        super.onBackPressed();
      }
    } else {
      // Pops the server setup fragment back to the settings fragment.
      super.onBackPressed();
    }
  }

  @Override protected int getCapability() {
    // Adds swipe to the capability flags of the base class.
    return super.getCapability() | CAPABILITY_SWIPE;
  }
}
