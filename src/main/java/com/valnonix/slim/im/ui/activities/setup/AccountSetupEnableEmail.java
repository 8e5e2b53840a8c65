/*
 * Shows a screen whose one button moves account setup on to choosing an email provider. The same
 * SetupData travels along, and this screen closes behind it. Back is swallowed, so the button is
 * the only way forward.
 */
package com.valnonix.slim.im.ui.activities.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;

import rx.android.view.OnClickEvent;
import rx.android.view.ViewObservable;
import rx.functions.Action1;

public class AccountSetupEnableEmail extends AccountSetupActivity{

    public static void actionEnableEmailService(Activity source, SetupData setupData) {
        ForwardingIntent intent = new ForwardingIntent(source, AccountSetupEnableEmail.class);
        intent.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", setupData);
        source.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View enableEmailSvrView = UiUtilities.getView(this, R.id.enable_email_service_btn);
        // Each click on the enable button is passed to onEnableEmailService.
        ViewObservable.clicks(enableEmailSvrView).subscribe(new Action1<OnClickEvent>() {
            @Override
            public void call(OnClickEvent onClickEvent) {
                onEnableEmailService(onClickEvent);
            }
        });
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.account_setup_enable_email_service;
    }

    @Override
    protected int getCapability() {
        return CAPABILITY_CUSTOM_LAYOUT;
    }

    /**
     * Opens the provider chooser with the current setupData, then finishes this screen with a
     * forward slide. Nothing happens if the click event carries no view.
     */
    final void onEnableEmailService(OnClickEvent onClickEvent) {
        View v = onClickEvent.view();
        if (v != null) {
            AccountSetupChooseProvider.actionChooseProvider(this, setupData);
            finish();
            overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
        }
    }

    /**
     * Back is left empty on purpose here: the press is consumed, so this screen is never popped by
     * Back.
     */
    @Override
    public void onBackPressed() {
    }
}
