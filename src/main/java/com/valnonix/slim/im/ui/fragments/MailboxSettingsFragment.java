/*
 * Shows the mailbox settings as a preference screen with two entries. One entry hands server setup
 * to the hosting activity through OnInteractionListener. The other asks for confirmation and then
 * deletes the mailbox whose address arrived in the fragment arguments. After confirmation the
 * progress bar goes up, a handler message calls deleteAccount, and the fragment itself observes
 * the deletion stream; onCompleted and onError each show a toast and take the progress bar down.
 * The subscription is kept so onDestroy can cancel a deletion that is still running.
 */
package com.valnonix.slim.im.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.ui.activities.AbstractActivity;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.Subscriptions;

public class MailboxSettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener, Observer<MailboxProfile> {


    private OnInteractionListener listener;
    private Handler handler;
    /**
     * A non-null placeholder until deleteAccount replaces it, so onDestroy can check it without a
     * null test even when nothing was deleted.
     */
    private Subscription subscription = Subscriptions.empty();
    private String emailAddress;

    /**
     * These strings must match the keys in R.xml.mailbox_settings_preferences, because
     * findPreference in onCreate and the switch in onPreferenceClick both look entries up by them.
     */
    private static final String PREFERENCE_SERVER_SETTINGS = "incoming_outgoing";
    private static final String PREFERENCE_DELETE_ACCOUNT = "delete_account";

    private static final String KEY_EMAIL_ADDRESS = "email_address";

    public static MailboxSettingsFragment newInstance(String emailAddress) {
        MailboxSettingsFragment fragment = new MailboxSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_EMAIL_ADDRESS, emailAddress);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.mailbox_settings_preferences);
        Bundle bundle = getArguments();
        // With no arguments emailAddress stays null; with arguments but no address it becomes an
        // empty string.
        if (bundle != null)
            emailAddress = bundle.getString(KEY_EMAIL_ADDRESS, "");
        // handlerCallback is a field initialised before onCreate runs, so the handler always gets
        // a non-null callback here.
        handler = new Handler(handlerCallback);
        // Both entries send their clicks to onPreferenceClick, which tells them apart by key.
        Preference deleteAccountPre = findPreference(PREFERENCE_DELETE_ACCOUNT);
        deleteAccountPre.setOnPreferenceClickListener(this);
        Preference serverSettingPre = findPreference(PREFERENCE_SERVER_SETTINGS);
        serverSettingPre.setOnPreferenceClickListener(this);
    }

    /**
     * The preferences are already added in onCreate from the XML resource, so nothing is inflated
     * here.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {

    }

    private static final int MSG_DELETE_ACCOUNT = 0;

    /**
     * Returning false lets Handler go on to its own handleMessage, which does nothing here, so
     * only this callback acts on MSG_DELETE_ACCOUNT.
     */
    private final Handler.Callback handlerCallback = msg -> {
        switch (msg.what) {
            case MSG_DELETE_ACCOUNT:
                deleteAccount();
                break;
            default:
                break;
        }
        return false;
    };

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // True for the two known keys; any other key returns false and keeps its default click
        // handling.
        boolean consumed = true;
        switch (preference.getKey()) {
            case PREFERENCE_DELETE_ACCOUNT:
                AlertDialog.Builder alertBuilder =
                        new AlertDialog.Builder(getContext());
                alertBuilder.setTitle(R.string.delete_account_title);
                String msg = getString(R.string.delete_account_confirmation_msg,emailAddress);
                alertBuilder.setMessage(msg);
                alertBuilder.setCancelable(true);
                // Runs only for the OK button; Cancel passes a null listener, so it just closes
                // the dialog.
                DialogInterface.OnClickListener cb = (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    showProgressbar();
                    // dispatchMessage runs the callback at once on the calling thread rather than
                    // queuing it, so deletion starts from within the click, right after the
                    // progress bar appears.
                    handler.dispatchMessage(Message.obtain(handler, MSG_DELETE_ACCOUNT));
                };
                alertBuilder.setPositiveButton(android.R.string.ok, cb);
                alertBuilder.setNegativeButton(android.R.string.cancel, null);
                alertBuilder.create().show();
                break;
            case PREFERENCE_SERVER_SETTINGS:
                if (listener != null)
                    listener.onServerSettingClick();
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    private void showProgressbar() {
        // The host must be an AbstractActivity, or this cast throws.
        AbstractActivity activity = (AbstractActivity) getActivity();
        activity.showProgressbar();
    }

    private void dismissProgressbar() {
        AbstractActivity activity = (AbstractActivity) getActivity();
        activity.dismissProgressbar();
    }

    private void deleteAccount() {
        DeviceSession session = ImCore.Initializer.get().session();
        // observeOn moves the result onto the main thread, so the toasts and activity calls in
        // onCompleted and onError run there; subscribing with this makes the fragment the
        // observer.
        subscription = session
                .deleteMailbox(emailAddress)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!subscription.isUnsubscribed())
            subscription.unsubscribe();
    }

    @Override
    public void onCompleted() {
        Toast.makeText(getContext(), R.string.delete_result_success, Toast.LENGTH_LONG).show();
        // Leaves the settings screen once the mailbox is gone; on error the screen stays open.
        getActivity().onBackPressed();
        dismissProgressbar();
    }

    @Override
    public void onError(Throwable e) {
        Toast.makeText(getContext(), R.string.delete_result_failed, Toast.LENGTH_LONG).show();
        dismissProgressbar();
    }

    @Override
    public void onNext(MailboxProfile mailboxProfile) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host implements the interface; otherwise a
        // server-settings click is consumed but does nothing.
        if (context instanceof OnInteractionListener)
            listener = (OnInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        listener = null;
    }

    public interface OnInteractionListener {
        void onServerSettingClick();
    }
}
