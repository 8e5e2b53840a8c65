/*
 * Base class for account setup screens. It picks up the shared SetupData when the hosting activity
 * is a SetupData.SetupDataContainer. It guards the next action with a processing flag, so repeated
 * taps start onProcessing only once until clearProcessingFlag is called. Errors are shown as red
 * snackbars, with text chosen by exception type, and the host activity's progress bar is driven by
 * show and dismiss calls.
 */
package com.valnonix.slim.im.ui.fragments.setup;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.ui.MessagingExceptionStrings;
import com.valnonix.slim.im.ui.activities.AbstractActivity;
import com.valnonix.slim.im.ui.activities.setup.SetupData;
import com.valnonix.slim.im.ui.fragments.ImServiceBasedFragment;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.utils.ViewUtils;

import java.util.concurrent.TimeoutException;

import rx.android.view.OnClickEvent;

public class ImAccountBaseFragment extends ImServiceBasedFragment {

    /**
     * Stays null when the host activity does not implement SetupData.SetupDataContainer.
     */
    protected SetupData setupData;
    /**
     * Set by onNext and cleared only by clearProcessingFlag.
     */
    private boolean isProcessing = false;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getActivity();

        if (context instanceof SetupData.SetupDataContainer){
            SetupData.SetupDataContainer container = (SetupData.SetupDataContainer) context;
            setupData = container.getSetupData();
        }
    }

    /**
     * Subclasses call this when their work ends, on success or failure; until then every later
     * onNext is ignored.
     */
    protected void clearProcessingFlag() {
        dismissProgress();
        isProcessing = false;
    }

    /**
     * A double tap runs onProcessing once, because the second tap sees the flag already set.
     */
    protected void onNext(OnClickEvent event) {
        if (!isProcessing) {
            isProcessing = true;
            onProcessing();
        }
    }

    protected void publishError(String errorMsg, int duration) {
        ViewUtils.getSnackBar(getView(), errorMsg, R.color.red_dark, duration).show();
    }

    /**
     * Starts from the generic failure text. A TimeoutException switches to the timeout message,
     * and a MessagingException is mapped through MessagingExceptionStrings.
     */
    protected void publishError(Throwable e, int duration) {
        String errorMessage = getContext().getString(R.string.msg_general_operation_fail);
        if (e instanceof TimeoutException) {
            errorMessage = getContext().getString(R.string.account_setup_error_operation_timeout);
        } else if (e instanceof MessagingException) {
            MessagingException ex = (MessagingException) e;
            errorMessage = MessagingExceptionStrings.getErrorString(getContext(), ex);
        }

        ViewUtils.getSnackBar(getView(), errorMessage, R.color.red_dark, duration).show();
    }

    protected void publishError(Throwable e) {
        // Snackbar.LENGTH_INDEFINITE
        publishError(e, -2);
    }

    protected void onProcessing() {
        showProgress();
    }

    protected void showProgress() {
        // The host must be an AbstractActivity, or this cast throws ClassCastException;
        // dismissProgress has the same requirement.
        AbstractActivity baseActivity = (AbstractActivity) getActivity();
        baseActivity.showProgressbar();
    }

    protected void dismissProgress() {
        AbstractActivity baseActivity = (AbstractActivity) getActivity();
        baseActivity.dismissProgressbar();
    }

    /**
     * Removing the key listener stops typing while the view stays focusable. Gaining focus hides
     * the soft keyboard and shows errorMessage, and losing focus clears it. Each click toggles the
     * error on or off.
     */
    protected void makeTextViewUneditable(final TextView view, final String errorMessage) {
        view.setKeyListener(null);
        view.setFocusable(true);
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                    view.setError(errorMessage);
                } else {
                    view.setError(null);
                }
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                if (view.getError() == null) {
                    view.setError(errorMessage);
                } else {
                    view.setError(null);
                }
            }
        });
    }

    Account getAccount() {
        // Without setup data there is no account id to look up, so null is returned.
        return setupData != null ? AccountUtils.getAccount(getActivity(), setupData.getAccountId()) : null;
    }


}
