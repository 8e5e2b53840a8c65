/*
 * Keeps one SetupData object for every setup screen. onCreate restores it from the saved state
 * first, then from the launching intent's extras, and otherwise creates an empty one, so
 * subclasses can read getSetupData right after super.onCreate. The same extra key is used for both
 * the intent and the saved state.
 */
package com.valnonix.slim.im.ui.activities.setup;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.ui.activities.AbstractActivity;
import com.valnonix.slim.im.utils.AccountUtils;

public class AccountSetupActivity extends AbstractActivity implements SetupData.SetupDataContainer {

  protected SetupData setupData;

  @Override public void onCreate(Bundle savedInstanceState) {

    if (savedInstanceState != null) {
      setupData = savedInstanceState.getParcelable("com.valnonix.slim.im.ui.activities.setup.setupdata");
    } else {
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        setupData = extras.getParcelable("com.valnonix.slim.im.ui.activities.setup.setupdata");
      }
    }
    if (this.setupData == null) {
      setupData = new SetupData();
    }

    // The base onCreate runs only after setupData is settled, so it is never null at that point.
    super.onCreate(savedInstanceState);
  }

  @Override public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("com.valnonix.slim.im.ui.activities.setup.setupdata", setupData);
  }

  @Override public SetupData getSetupData() {
    return setupData;
  }

  Account getAccount() {
    // Yields null only if setSetupData has stored null; otherwise the account is looked up by the
    // stored id.
    return setupData != null ? AccountUtils.getAccount(this, setupData.getAccountId()) : null;
  }

  @Override public void setSetupData(SetupData setupData) {
    this.setupData = setupData;
  }
}
