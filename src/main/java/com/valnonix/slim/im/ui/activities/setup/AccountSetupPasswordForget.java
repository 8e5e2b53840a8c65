/*
 * Lets the user ask for a password reset by email. A button click checks the typed address
 * locally, then sends it through AccountAdminViewModel. The one held subscription is replaced on
 * each new request and released in onDestroy. A zero result shows a success snackbar and closes
 * the screen after a delay; a non-zero result or an error shows a message instead.
 */
package com.valnonix.slim.im.ui.activities.setup;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.account.ApiResponse;
import com.valnonix.slim.im.ui.MessagingExceptionStrings;
import com.valnonix.slim.im.ui.activities.EmailAddressValidator;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.viewmodels.AccountAdminViewModel;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.android.view.OnClickEvent;
import rx.android.view.ViewObservable;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

public class AccountSetupPasswordForget extends AccountSetupActivity {

    AccountAdminViewModel viewModel;
    TextInputLayout emailInput;
    /**
     * Starts as an empty subscription so unSubscribe works before any request has been made.
     */
    Subscription subscription = Subscriptions.empty();
    final EmailAddressValidator emailValidator = new EmailAddressValidator();

    public static void actionResetSetPassword(Activity source, SetupData setupData) {
        ForwardingIntent intent = new ForwardingIntent(source, AccountSetupPasswordForget.class);
        intent.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", setupData);
        source.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setNavigationIcon(MaterialMenuDrawable.IconState.X);

        emailInput = UiUtilities.getView(this, R.id.account_invite_email_et);
        AccountManager accountManager = AccountManager.getInstance(this);
        viewModel = new AccountAdminViewModel(accountManager);

        Button resetBtn = UiUtilities.getView(this, R.id.forget_password_btn);
        ViewObservable.clicks(resetBtn).subscribe(new Action1<OnClickEvent>() {
            @Override
            public void call(OnClickEvent onClickEvent) {
                resetPassword(onClickEvent);
            }
        });
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.account_setup_forget_password;
    }

    @Override
    protected int getCapability() {
        // Takes the base flags, clears the action-bar progress bit and adds the custom-layout bit.
        // For example, if the base returned PROGRESS|X, the result is X|CUSTOM_LAYOUT.
        return (super.getCapability() & (~CAPABILITY_ACTION_BAR_PROGRESS)) | CAPABILITY_CUSTOM_LAYOUT;
    }

    /**
     * Clears any old error first, then checks for emptiness before format, so a blank field gets
     * the "cannot be empty" message rather than "invalid". It returns true only when both checks
     * pass.
     */
    private boolean validateInput() {
        boolean valid = false;
        emailInput.setErrorEnabled(false);
        Resources res = getResources();
        CharSequence input = emailInput.getEditText().getText();
        if (TextUtils.isEmpty(input)) {
            emailInput.setErrorEnabled(true);
            emailInput.setError(res.getString(R.string.account_setup_error_email_cannot_be_empty));
        } else if (!emailValidator.isValid(input)) {
            emailInput.setErrorEnabled(true);
            emailInput.setError(res.getString(R.string.account_setup_error_email_invalid));
        } else {
            valid = true;
            emailInput.setErrorEnabled(false);
        }

        return valid;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unSubscribe();
    }

    /**
     * Guards against null and against unsubscribing an already-finished subscription.
     */
    private void unSubscribe() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    /**
     * Does nothing when validation fails. Otherwise it marks the flow as a password reset and
     * cancels any request still in flight, so repeated taps do not deliver two responses.
     * bindActivity ties delivery of the new result to this activity.
     */
    final void resetPassword(OnClickEvent onClickEvent) {
        if (validateInput()) {
            setupData.setFlowMode(SetupData.FLOW_MODE_RESET_PASSWORD);
            unSubscribe();
            subscription = AppObservable.bindActivity(this,
                    viewModel.resetPassword(emailInput.getEditText().getText().toString())).
                    subscribe(new Action1<ApiResponse>() {
                        @Override
                        public void call(ApiResponse apiResponse) {
                            onResetPassword(apiResponse);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            onResetPasswordFailed(throwable);
                        }
                    });
        }

    }

    /**
     * A result of 0 is success. The finish is posted on the input view and delayed so the short
     * snackbar can be seen before the screen closes.
     */
    final void onResetPassword(ApiResponse response) {
        if (response.result == 0) {
            ViewUtils.getSnackBar(emailInput, R.string.account_password_reset_successfully,
                    Snackbar.LENGTH_SHORT).show();
            emailInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishActivity();
                }
            }, SNACKBAR_DISPLAY_DELAY);
        } else{
            showRegularError(response.result);
        }
    }

    /**
     * Turns the numeric result into a MessagingException to get its localized text. The message is
     * shown with no time limit until the user taps cancel.
     */
    private void showRegularError(long result) {
        final Snackbar snackbar = ViewUtils.getSnackBar(emailInput,
                MessagingExceptionStrings.getErrorString(this, new MessagingException(result)), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.cancel_action, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        }).show();
    }

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /**
     * In milliseconds, as postDelayed expects, so 3000 is three seconds.
     */
    final static int SNACKBAR_DISPLAY_DELAY = 3000;

    /**
     * Starts the account-created step of the basic setup before finishing, then hides the soft
     * keyboard. Both Back and a successful reset end here.
     */
    final void finishActivity() {
        AccountSetupBasic.actionAccountCreateFinishedWithResult(this);
        finish();
        ViewUtils.hideKeyboard(this);
    }

    /**
     * Shows the raw throwable message; if that message is null, the snackbar text comes out empty.
     */
    final void onResetPasswordFailed(Throwable throwable) {
        ViewUtils.getSnackBar(emailInput, throwable.getMessage(), Snackbar.LENGTH_SHORT).show();
    }
}
