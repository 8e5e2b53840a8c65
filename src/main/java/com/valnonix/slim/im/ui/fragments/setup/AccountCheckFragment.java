/*
 * Runs a device-registration check for an account name and password passed in as fragment
 * arguments, saves the credentials to preferences, and drives a progress dialog and an error
 * dialog from the result. onActivityCreated starts one registerDevice request, subscribed on the
 * io scheduler. On success, createAccount replaces any stored Account with the same email address.
 * handleLoginResponse or handleLoginError then records a login result and calls reportProgress.
 * reportProgress keeps the state and exception in fields, so a result that arrives while the
 * fragment is paused or detached is replayed by onResume. The two nested dialogs call back into
 * this fragment through their target fragment.
 */
package com.valnonix.slim.im.ui.fragments.setup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.account.DeviceRequest;
import com.valnonix.slim.im.account.DeviceResponse;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.common.provider.AccountDao;
import com.valnonix.slim.im.common.provider.DaoSession;
import com.valnonix.slim.im.preferences.AccountPreferences;
import com.valnonix.slim.im.ui.MessagingExceptionStrings;
import com.valnonix.slim.im.ui.activities.setup.SetupData;

import java.util.regex.Pattern;

import rx.Subscription;
import rx.android.app.AppObservable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 注册下一步
 */
public class AccountCheckFragment extends Fragment {
    /**
     * Argument keys for the account name and password to check.
     */
    public static final String KEY_ACCOUNT_NAME = "account_name";
    public static final String KEY_ACCOUNT_PASS = "account_pass";

    public static final int CHECK_SETTINGS_OK = 0;
    public static final int AUTODISCOVER_OK = 0;
    public static final int AUTODISCOVER_AUTHENTICATION = 2;

    /**
     * Matches letters and digits followed by a colon at the very start of a name, e.g. the "abc1:"
     * in "abc1:name".
     */
    private static final String SERVER_ID = "^[a-zA-Z0-9]+:";
    public static final String TAG = "AccountCheckFragment";
    /**
     * Matches a leading server id prefix in an account name
     */
    private static final Pattern SERVER_ID_PATTERN = Pattern.compile(SERVER_ID);

    /**
     * The states of the UI
     */
    private static final int STATE_START = 0;
    /**
     * STATE_START means a request is in flight; reportProgress handles it in its default branch by
     * showing or updating the progress dialog.
     */
    private static final int STATE_CHECK_ERROR = 1;
    private static final int STATE_CHECK_OK = 2;
    private int state = STATE_START;
    /**
     * Non-null once a request has started. Because the instance is retained, onActivityCreated
     * after an activity re-creation sees it set and does not register again.
     */
    private Subscription subscription;
    private String accountName;

    public static AccountCheckFragment newInstance() {
        return new AccountCheckFragment();
    }

    /**
     * The host activity must implement this, or getCallbackTarget throws IllegalStateException;
     * this fragment itself only calls onCheckComplete.
     */
    public interface AccountCheckCallbacks {
        public void onCheckSettingsComplete(int result, SetupData setupData);

        public void onAutoDiscoverComplete(int result, SetupData setupData);

        public void onCheckComplete();
    }

    /**
     * Last error passed to reportProgress, kept so onResume can rebuild the error dialog.
     */
    private MessagingException progressException;
    /**
     * reportProgress touches the FragmentManager only while attached is true and paused is false;
     * otherwise it just records state.
     */
    private boolean paused = false;
    private CheckingDialog checkingDialog;
    private boolean attached = false;

    private AccountPreferences accountPreferences;

    /**
     * Called when the fragment is created.
     * This is called after onAttach and before onActivityCreated.
     * Calls {@link Fragment#setRetainInstance(boolean)} so that the fragment instance is retained across Activity
     * re-creation (such as from a configuration change).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        accountPreferences = SlimApp.get(getActivity()).preferences();
        // Set here rather than in onAttach, so no dialog is shown before the activity and
        // preferences are ready.
        attached = true;
        // The guard stops the check from starting twice on the retained instance, and the check
        // never starts if either argument key is absent.
        if (subscription == null && null != args && args.containsKey(KEY_ACCOUNT_NAME) && args.containsKey(KEY_ACCOUNT_PASS)) {
            accountName = args.getString(KEY_ACCOUNT_NAME);
            String accountPass = args.getString(KEY_ACCOUNT_PASS);
            // parse accountName
            accountName = parseAccountName(accountName, accountPreferences);
            // 把设置的账号保存到sp
            accountPreferences.setAccountName(accountName);
            accountPreferences.setAccountPass(accountPass);
            // The credentials are saved before the request runs, so they stay in preferences even
            // when the check fails.
            subscribe(accountName, accountPass);
        }
    }

    /**
     * Returns the name as given; the preferences argument is not read.
     */
    private String parseAccountName(String accountName, AccountPreferences preferences) {
        return accountName;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // While detached, results only update state and progressException; they are shown on the
        // next onResume.
        attached = false;
    }

    /**
     * 当fragment暂停的时候调用.
     * {@link Fragment#onPause()}
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Report progress to the recreated dialogs
        if (state != STATE_START) {
            // Example: a success that arrives while paused stores STATE_CHECK_OK, and this call
            // then pops the back stack and calls onCheckComplete. A pending STATE_START finds or
            // recreates the progress dialog.
            reportProgress(state, progressException);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the registration result from reaching handleLoginResponse or handleLoginError
        // after the fragment is destroyed.
        unSubscribe();
        // Detach the progress dialog so it no longer calls back into this fragment
        Fragment dialogFragment = getFragmentManager().findFragmentByTag("CheckProgressDialog");
        if (null != dialogFragment) {
            dialogFragment.setTargetFragment(null, 0);
        }
    }

    private void reportProgress(int newState) {
        reportProgress(newState, null);
    }

    /**
     * Always records the new state first, so a later onResume can replay it even when nothing
     * could be shown now.
     */
    private void reportProgress(int newState, MessagingException ex) {
        state = newState;
        progressException = ex;

        if (attached && !paused) {
            FragmentManager fm = getFragmentManager();
            switch (newState) {
                case STATE_CHECK_ERROR:
                    // The progress dialog is dismissed before the error dialog is added, so the
                    // two never show together.
                    recoverAndDismissCheckingDialog();
                    // The tag lookup stops a replay from onResume from stacking a second error
                    // dialog.
                    if (fm.findFragmentByTag("ErrorDialog") == null) {
                        AccountCheckFragment.ErrorDialog errorDialog = AccountCheckFragment.ErrorDialog.newInstance(getActivity(), this, ex);
                        fm.beginTransaction().add(errorDialog, "ErrorDialog").commit();
                    }
                    break;
                case STATE_CHECK_OK:
                    recoverAndDismissCheckingDialog();
                    // remove this fragment from the back stack
                    fm.popBackStack();
                    // Throws IllegalStateException if the activity does not implement
                    // AccountCheckCallbacks.
                    getCallbackTarget().onCheckComplete();
                    break;
                default:
                    // Reuses a dialog found by tag, such as one restored after re-creation,
                    // instead of adding a duplicate.
                    checkingDialog = (CheckingDialog) fm.findFragmentByTag("CheckProgressDialog");
                    if (checkingDialog == null) {
                        // The state is passed as the target request code, which CheckingDialog
                        // reads back through getTargetRequestCode when building its title.
                        checkingDialog = CheckingDialog.newInstance(this, state);
                        fm.beginTransaction().add(checkingDialog, "CheckProgressDialog").commit();
                    } else {
                        checkingDialog.updateProgress(state);
                    }
                    break;
            }
        }
    }

    private void subscribe(String accountName, String accountPass) {
        // bindFragment ties delivery to this fragment. The map step runs createAccount before
        // handleLoginResponse sees the response, so a successful check has already stored the
        // Account.
        subscription = AppObservable.bindFragment(
                this, AccountManager.getInstance(getActivity()).accountService().registerDevice(new DeviceRequest(accountName, accountPass)))
                .map(new Func1<DeviceResponse, DeviceResponse>() {
                    @Override
                    public DeviceResponse call(DeviceResponse deviceResponse) {
                        return createAccount(deviceResponse);
                    }
                }).subscribeOn(Schedulers.io()).subscribe(new Action1<DeviceResponse>() {
                    @Override
                    public void call(DeviceResponse profileData) {
                        handleLoginResponse(profileData);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleLoginError(throwable);
                    }
                });
        // Runs after the subscription field is assigned, so cancelling the progress dialog can
        // unsubscribe the request.
        reportProgress(STATE_START);
    }

    private void unSubscribe() {
        // Does nothing if no request was started or it has already ended.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    private AccountCheckFragment.AccountCheckCallbacks getCallbackTarget() {
        Activity activity = getActivity();
        if (!(activity instanceof AccountCheckFragment.AccountCheckCallbacks)) {
            throw new IllegalStateException();
        }

        return (AccountCheckFragment.AccountCheckCallbacks) activity;
    }

    /**
     * Close and discard the CheckingDialog.  This method is used when we know the dialog is
     * safe to close (e.g. for complete or error conditions)
     */
    private void recoverAndDismissCheckingDialog() {
        // The field can be null after re-creation or on a replay from onResume, so the dialog is
        // looked up by its tag.
        if (checkingDialog == null) {
            checkingDialog = (CheckingDialog) getFragmentManager().findFragmentByTag("CheckProgressDialog");
        }
        if (checkingDialog != null) {
            // dismissAllowingStateLoss lets the dismissal go ahead without throwing even if the
            // activity state has already been saved.
            checkingDialog.dismissAllowingStateLoss();
            checkingDialog = null;
        }
    }

    /**
     * Acts only on result 0. It deletes every Account row whose email address equals accountName
     * and then inserts the new one, so this path leaves one row per name. It reads the accountName
     * field set in onActivityCreated and returns the response unchanged.
     */
    final DeviceResponse createAccount(DeviceResponse response) {
        if (response.result == 0) {
            Account account = new Account();
            account.setEmailAddress(accountName);
            account.setTid(response.terminalId);
            account.setTstoken(response.tsToken);
            AccountManager accountService= AccountManager.getInstance(getActivity());
            DaoSession daoService = accountService.daoService();
            daoService.getAccountDao().queryBuilder().where(AccountDao.Properties.EmailAddress.eq(accountName))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
            daoService.getAccountDao().insert(account);
        }
        return response;
    }

    final void handleLoginResponse(DeviceResponse res) {
        // Result 0 stores login result 0L and completes. Any other code stores -1L and shows an
        // error built from that server result code.
        if (res.result == 0) {
            accountPreferences.setAccountLoginResult(0L);
            reportProgress(STATE_CHECK_OK);
        } else {
            accountPreferences.setAccountLoginResult(-1L);
            MessagingException ex = new MessagingException(res.result);
            reportProgress(STATE_CHECK_ERROR, ex);
        }
    }

    final void handleLoginError(Throwable e) {
        accountPreferences.setAccountLoginResult(-1L);
        // Errors from the request itself, such as a network failure, use error code 1 and keep the
        // throwable as the cause.
        MessagingException ex = new MessagingException(1L, e);
        reportProgress(STATE_CHECK_ERROR, ex);
    }

    /**
     * Cancelling drops the pending request before popping, so no result is delivered afterwards.
     */
    private void onCheckingDialogCancel() {
        unSubscribe();
        finish();
    }

    private void onErrorDialogReturnButton() {
        // only verifies that the activity implements the callbacks
        getCallbackTarget();
        finish();
    }

    private void finish() {
        FragmentManager fm = getFragmentManager();
        // getFragmentManager returns null when the fragment is not attached; then nothing is
        // popped.
        if (fm != null) {
            fm.popBackStack();
        }
    }

    /**
     * Shows an error alert whose message is taken from MessagingExceptionStrings. Both the confirm
     * button and a cancel lead to the target's onErrorDialogReturnButton, which pops the back
     * stack.
     */
    public static class ErrorDialog extends DialogFragment {
        private static final String ARGS_MESSAGE = "ErrorDialog.Message";
        private static final String ARGS_EXCEPTION_ID = "ErrorDialog.ExceptionId";

        public static final String TAG = "ErrorDialog";

        /**
         * Create and return a new dialog.
         * @param context use to localize strings
         * @param target the target fragment to callback
         * @param ex the underlying exception to describe in the dialog
         */
        public static AccountCheckFragment.ErrorDialog newInstance(Context context, AccountCheckFragment target, MessagingException ex) {
            AccountCheckFragment.ErrorDialog fragment = new AccountCheckFragment.ErrorDialog();

            Bundle args = new Bundle(2);
            // The text is resolved at creation and stored in the arguments, so it survives
            // re-creation of the dialog.
            args.putString(ARGS_MESSAGE, MessagingExceptionStrings.getErrorString(context, ex));
            args.putLong(ARGS_EXCEPTION_ID, ex.getErrorCode());
            fragment.setArguments(args);

            fragment.setTargetFragment(target, 0);

            return fragment;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();

            Bundle args = getArguments();
            String message = args.getString(ARGS_MESSAGE);
            args.getLong(ARGS_EXCEPTION_ID);

            final AccountCheckFragment target = (AccountCheckFragment) getTargetFragment();

            SweetAlertDialog alertDialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
            alertDialog.setContentText(message);
            alertDialog.setTitleText("");
            alertDialog.setConfirmText(context.getString(R.string.confirm_action));
            alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    dismiss();
                    target.onErrorDialogReturnButton();
                }
            });


            return alertDialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            AccountCheckFragment target = (AccountCheckFragment) getTargetFragment();
            // A back press or a touch outside the dialog behaves the same as the confirm button.
            target.onErrorDialogReturnButton();
        }
    }

    /**
     * Progress alert shown while the check runs; its target request code carries the state it was
     * created for.
     */
    public static class CheckingDialog extends DialogFragment {

        private String progressString;
        private final String EXTRA_PROGRESS_STRING = "CheckProgressDialog.Progress";

        public static final String TAG = "CheckProgressDialog";

        public CheckingDialog() {
            // empty
        }

        public static AccountCheckFragment.CheckingDialog newInstance(Fragment parentFragment, int message) {
            AccountCheckFragment.CheckingDialog f = new AccountCheckFragment.CheckingDialog();
            f.setTargetFragment(parentFragment, message);
            return f;
        }

        /**
         * If the dialog is already built, its title is updated at once; otherwise the stored
         * string is used when onCreateDialog runs.
         */
        public void updateProgress(int newState) {
            progressString = getProgressString(newState);
            SweetAlertDialog dialog = (SweetAlertDialog) getDialog();
            if (dialog != null) {
                dialog.setTitleText(progressString);
            }
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();

            // recover progress string if saved in bundle
            if (savedInstanceState != null) {
                progressString = savedInstanceState.getString(EXTRA_PROGRESS_STRING);
            }

            // With nothing saved, the title comes from the request code set in newInstance.
            if (progressString == null ) {
                progressString = getProgressString(getTargetRequestCode());
            }

            SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
            dialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            dialog.setTitleText(progressString);
            // Cancelable, so a back press reaches onCancel, which cancels the check.
            dialog.setCancelable(true);
            dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    dismiss();
                    AccountCheckFragment target = (AccountCheckFragment) getTargetFragment();
                    // The target is null after the owning fragment's onDestroy has cleared it; the
                    // check then skips the callback.
                    if (target != null) {
                        target.onCheckingDialogCancel();
                    }
                }
            });
            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            AccountCheckFragment target = (AccountCheckFragment) getTargetFragment();
            if (target != null) {
                target.onCheckingDialogCancel();
            }
            super.onCancel(dialog);
        }


        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saves the current title so onCreateDialog can restore it after re-creation.
            outState.putString(EXTRA_PROGRESS_STRING, progressString);
        }

        /**
         * Get string used to update the Progress Dialog.
         */
        private String getProgressString(int progressId) {
            // progressId is ignored; every state gets the same login string.
            return getActivity().getString(R.string.account_setup_login);
        }
    }
}
