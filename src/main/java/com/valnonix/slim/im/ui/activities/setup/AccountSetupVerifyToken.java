/*
 * Activates an account during setup by checking an emailed token. The next button validates the
 * form and then asks AccountAdminViewModel to activate the email and token pair. The response's
 * result code decides what happens next: go on to password registration, offer to log in to an
 * already-activated account, or show an error snackbar. The pending request is kept in
 * subscription so onDestroy can cancel it, and both the back button and the login action leave
 * through finishActivity.
 */
package com.valnonix.slim.im.ui.activities.setup;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.account.DeviceResponse;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.preferences.AccountPreferences;
import com.valnonix.slim.im.ui.MessagingExceptionStrings;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.viewmodels.AccountAdminViewModel;
import com.valnonix.slim.im.views.form.TokenVerifyFormView;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.android.view.OnClickEvent;
import rx.android.view.ViewObservable;
import rx.subscriptions.Subscriptions;

public class AccountSetupVerifyToken extends AccountSetupActivity {

    TokenVerifyFormView tokenVerifyFormView;
    AccountAdminViewModel viewModel;
    Subscription subscription = Subscriptions.empty();

    /**
     * Passes setupData under EXTRA_SETUP_DATA. Because ForwardingIntent sets
     * FLAG_ACTIVITY_FORWARD_RESULT, any result this screen sets goes to whoever started
     * fromActivity rather than to fromActivity itself.
     */
    public static void actionVerifyToken(Activity fromActivity, SetupData setupData) {
        ForwardingIntent i = new ForwardingIntent(fromActivity, AccountSetupVerifyToken.class);
        i.putExtra(SetupData.EXTRA_SETUP_DATA, setupData);
        fromActivity.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tokenVerifyFormView = UiUtilities.getView(this, R.id.account_setup_email_token_form_view);
        View btn_next = UiUtilities.getView(this, R.id.next_btn);
        ViewObservable.clicks(btn_next).subscribe(e -> onNext(e));

        AccountManager accountManager = AccountManager.getInstance(this);
        viewModel = new AccountAdminViewModel(accountManager);
    }

    final void onNext(OnClickEvent onClickEvent) {
        // A request is sent only when the form's own validation passes; otherwise the tap does
        // nothing here.
        if (onClickEvent.view() != null && tokenVerifyFormView.validateInput()) {

            activateAccountWithToken();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the most recent activation request so its callbacks do not run against a
        // destroyed screen.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.account_setup_verify_token;
    }

    @Override
    protected int getCapability() {
        // & binds tighter than |, so this is the inherited flags without ACTION_BAR_PROGRESS, plus
        // CUSTOM_LAYOUT. For example, 0b0110 with progress 0b0010 and custom 0b1000 gives 0b1100.
        return super.getCapability() & ~CAPABILITY_ACTION_BAR_PROGRESS | CAPABILITY_CUSTOM_LAYOUT;
    }

    private void activateAccountWithToken() {
        String email = tokenVerifyFormView.getEmail();
        String token = tokenVerifyFormView.getToken();

        // bindActivity delivers the response on the main thread and stops delivering once the
        // activity is finishing, so the callbacks below can work with views.
        subscription = AppObservable.bindActivity(this, viewModel.activateAccount(email, token))
                .subscribe(response -> onActiveAccount(response),
                        throwable -> onActiveAccountFailed(throwable)
                );
    }

    final void onActiveAccount(DeviceResponse response) {
        // NO_ERROR and USER_NO_PASSWORD both count as success, and either way the user moves on to
        // set a password. Every other code except USER_HAS_BEEN_ACTIVATED gets a generic error
        // message.
        if (response.result == MessagingException.NO_ERROR || response.result == MessagingException.USER_NO_PASSWORD) {
            actionSetPasswordPage(response);
        } else if (response.result == MessagingException.USER_HAS_BEEN_ACTIVATED) {
            showHasActivatedError();
        } else {
            showRegularError(response.result);
        }
    }

    private void showRegularError(long errorCode) {
        String errorMessage = MessagingExceptionStrings.getErrorString(this, new MessagingException(errorCode));
        // The indefinite snackbar stays until its cancel action dismisses it.
        Snackbar snackbar = ViewUtils.getSnackBar(tokenVerifyFormView, errorMessage, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.cancel_action, v -> {
            snackbar.dismiss();
        }).show();
    }

    private void showHasActivatedError() {
        // The login action leaves setup by the same route the back button uses.
        ViewUtils.getSnackBar(tokenVerifyFormView, R.string.device_admin_account_has_been_activated_before, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.account_setup_action_login, v -> {
                    finishActivity();
                })
                .show();
    }

    private void actionSetPasswordPage(DeviceResponse response) {
        // The local account is created first so its id is in setupData before setupData is handed
        // to the registration screen.
        Account account = viewModel.createAccount(tokenVerifyFormView.getEmail(), response);
        setupData.setAccountId(account.getId());

        AccountPreferences accountPreferences = SlimApp.get(this).preferences();
        accountPreferences.clear();

        AccountSetupRegisterAccount.actionRegisterAccount(this, setupData);
        finish();
        // Set right after finish so the change to registration slides forward; finishActivity uses
        // the mirrored pair to slide back.
        overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
    }


    final void onActiveAccountFailed(Throwable throwable) {
        // Covers thrown failures rather than error codes returned in a response; only the
        // exception message is shown, briefly.
        ViewUtils.getSnackBar(tokenVerifyFormView, throwable.getMessage(), Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity() {
        AccountSetupBasic.actionAccountCreateFinishedWithResult(this);
        finish();
        overridePendingTransition(R.anim.swipeback_slide_left_in, R.anim.swipeback_slide_right_out);
    }

}
