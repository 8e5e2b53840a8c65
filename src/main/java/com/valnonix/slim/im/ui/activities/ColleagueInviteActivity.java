package com.valnonix.slim.im.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valnonix.slim.R;
import com.valnonix.slim.im.ui.fragments.setup.ColleagueInviteFragment;

/**
 * Invites colleagues into the current team by e-mail. The fragment shows its progress in this
 * activity's progress bar.
 */
public class ColleagueInviteActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.colleague_invite_title);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(getContentId(), ColleagueInviteFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected int getCapability() {
        return super.getCapability() | CAPABILITY_SWIPE;
    }

    public static void inviteColleague(Activity activity) {
        activity.startActivity(new Intent(activity, ColleagueInviteActivity.class));
        activity.overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.fade_no_fade);
    }
}
