package com.valnonix.slim.im.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.im.ui.fragments.UserProfileFragment;

/**
 * Shows a user's profile card, or the own profile as an editable form. UserProfileFragment
 * chooses between the two by this activity's intent action (ACTION_EDIT for the form).
 */
public class UserProfileActivity extends AbstractActivity {
    private static final String ARG_USER_PROFILE = "user_profile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserProfile userProfile = getIntent().getParcelableExtra(ARG_USER_PROFILE);
        if (userProfile != null) {
            setTitle(userProfile.name);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(getContentId(), UserProfileFragment.newInstance(userProfile))
                        .commit();
            }
        }
    }

    @Override
    protected int getCapability() {
        return super.getCapability() | CAPABILITY_SWIPE;
    }

    /**
     * Back and home (which BaseActivity turns into back) send the edits before the screen slides
     * out: the fragment takes the server's reply only while its activity is not finishing. It saves
     * nothing outside edit mode or when nothing changed.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(getContentId());
        if (fragment instanceof UserProfileFragment) {
            ((UserProfileFragment) fragment).saveProfile();
        }
        super.onBackPressed();
    }

    public static void viewProfile(Context context, UserProfile userProfile) {
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(ARG_USER_PROFILE, userProfile);
        context.startActivity(intent);
    }

    public static void editProfile(Fragment fragment, UserProfile userProfile) {
        Intent intent = new Intent(fragment.getActivity(), UserProfileActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.putExtra(ARG_USER_PROFILE, userProfile);
        fragment.startActivity(intent);
        fragment.getActivity().overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.fade_no_fade);
    }
}
