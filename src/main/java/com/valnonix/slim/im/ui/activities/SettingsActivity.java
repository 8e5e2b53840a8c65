package com.valnonix.slim.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.im.ui.fragments.ModifyPasswordFragment;
import com.valnonix.slim.im.ui.fragments.SettingsFragment;

/**
 * Hosts the settings screen and, on top of it, the change-password steps.
 */
public class SettingsActivity extends AbstractActivity implements SettingsFragment.ActionListener {
    private static final String ARG_USER_PROFILE = "user_profile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            UserProfile userProfile = getIntent().getParcelableExtra(ARG_USER_PROFILE);
            getSupportFragmentManager().beginTransaction()
                    .add(getContentId(), SettingsFragment.newInstance(userProfile))
                    .commit();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);
    }

    /**
     * SettingsFragment sets its title only when created, so it is put back once the password
     * steps, which set their own titles, are popped.
     */
    final void onBackStackChanged() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setTitle(R.string.app_setting_title);
        }
    }

    @Override
    protected int getCapability() {
        return super.getCapability() | CAPABILITY_SWIPE;
    }

    /**
     * ModifyPasswordFragment goes back on success, which pops it off the back stack.
     */
    @Override
    public void onModifyPassword(UserProfile userProfile) {
        getSupportFragmentManager().beginTransaction()
                .replace(getContentId(), ModifyPasswordFragment.newInstance(userProfile.email))
                .addToBackStack(null)
                .commit();
    }

    public static void launchSettings(Activity activity, UserProfile userProfile) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra(ARG_USER_PROFILE, userProfile);
        activity.startActivity(intent);
    }
}
