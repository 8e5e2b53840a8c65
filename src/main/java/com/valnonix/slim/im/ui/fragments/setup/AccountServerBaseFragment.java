package com.valnonix.slim.im.ui.fragments.setup;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.valnonix.slim.R;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.ui.activities.setup.SetupData;
import com.valnonix.slim.im.utils.AccountUtils;

/**
 * Base class for the server settings setup fragments, to share common code.
 */
public abstract class AccountServerBaseFragment extends Fragment implements AccountCheckFragment.AccountCheckCallbacks, View.OnClickListener {

    // Private bundle constants for this class
    private static final String BUNDLE_KEY_ACTIVITY_TITLE = "AccountServerBaseFragment.title";

    // Bundle key for the settings mode flag
    private static final String BUNDLE_KEY_SETTINGS = "AccountServerBaseFragment.settings";

    // Controller to receive our interesting events
    protected Callback mCallback = EmptyCallback.INSTANCE;
    /**
     * Supplied by the host activity in onActivityCreated, and replaced by onCheckSettingsComplete.
     * It is null before either has run.
     */
    protected SetupData setupData;
    // Debounce for proceed button
    private boolean mProceedButtonPressed;
    private Button mProceedButton;
    // Saved state for callbacks
    protected boolean mSettingsMode;
    protected Activity mContext;
    String mBaseScheme = "protocol";

    /**
     * Create arguments (to be saved in the fragment) that let us set the mode of the fragment.
     */
    public static Bundle getArgs(Boolean settingsMode) {
        // Sized for the single settings flag it carries.
        Bundle setupModeArgs = new Bundle(1);
        setupModeArgs.putBoolean(BUNDLE_KEY_SETTINGS, settingsMode);
        return setupModeArgs;
    }

    /**
     * Called when the Fragment is created.
     * Sub-classes should override if they have their own initialization to do.
     *
     * @param savedInstanceState Previously saved state, as created by {@link #onSaveInstanceState}.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to settings mode when there is neither saved state nor arguments. Saved state
        // takes priority over arguments.
        mSettingsMode = true;
        if (savedInstanceState != null) {
            mSettingsMode = savedInstanceState.getBoolean(BUNDLE_KEY_SETTINGS);
        } else if (getArguments() != null) {
            mSettingsMode = getArguments().getBoolean(BUNDLE_KEY_SETTINGS);
        }
        setHasOptionsMenu(true);

    }

    /**
     * Called when the fragment's activity has been created and this
     * fragment's view hierarchy instantiated.  It can be used to do final
     * initialization once these pieces are in place, such as retrieving
     * views or restoring state.

     * @param savedInstanceState If the fragment is being re-created from
     * a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        mContext = getActivity();

        // If we're editing creds, we'll need to update the title of the activity (if present)
        if (mSettingsMode) {
            // The title is restored only in settings mode, and only when the fragment is being
            // recreated.
            if (savedInstanceState != null) {
                mContext.setTitle(savedInstanceState.getString(BUNDLE_KEY_ACTIVITY_TITLE));
            }
        }
        // The host activity must implement SetupData.SetupDataContainer, otherwise this cast
        // throws ClassCastException.
        final SetupData.SetupDataContainer setupDataContainer = (SetupData.SetupDataContainer) mContext;
        setupData = setupDataContainer.getSetupData();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the title of the activity so we can restore it on rotate (setting mode only)
        outState.putString(BUNDLE_KEY_ACTIVITY_TITLE, (String) getActivity().getTitle());
        outState.putBoolean(BUNDLE_KEY_SETTINGS, mSettingsMode);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // clear callbacks
        mCallback = EmptyCallback.INSTANCE;
    }

    @Override
    public void onPause() {
        // Hide the IME
        InputMethodManager imm =
                (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Relies on mContext from onActivityCreated and a non-null view, so both must exist before
        // the fragment pauses.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onPause();
    }


    /**
     * Implements OnClickListener.  All sub-classes must pick up at least the cancel button,
     * but most will also pick the success button.
     */
    @Override
    public void onClick(View view) {
        // Clicks on any other id are ignored.
        switch (view.getId()) {
            case R.id.cancel:
                getActivity().onBackPressed();
                break;
            case R.id.done:
                // The first done click calls onNext, and later clicks are dropped until a subclass
                // calls clearButtonBounce.
                if (!mProceedButtonPressed) {
                    mProceedButtonPressed = true;
                    onNext();
                }
                break;
        }
    }

    /**
     * Events sent to the owning controller. mCallback is never null, because an empty
     * implementation stands in when none is set.
     */
    public interface Callback {
        void onEnableProceedButtons(boolean enable);
        void onProceedNext(int checkMode, AccountServerBaseFragment target);

        void onCheckSettingsComplete(int i, SetupData setupData);
    }

    public abstract void onNext();
    /** Auto-discovery is not supported by this fragment. */
    @Override
    public void onAutoDiscoverComplete(int result, SetupData setupData) {
        // Reaching this means a discovery result was routed to a fragment that never requested
        // one.
        throw new IllegalStateException();
    }

    /**
     * Sets the panel callbacks.  If the owner does not wish to respond to all callbacks, it can
     * pass "null" and this way suppress them.
     */
    public void setCallback(Callback callback) {
        // A null callback is replaced by EmptyCallback, so callers can invoke mCallback without
        // null checks.
        mCallback = (callback == null) ? EmptyCallback.INSTANCE : callback;
        mContext = getActivity();
    }

    protected void clearButtonBounce() {
        mProceedButtonPressed = false;
    }

    /**
     * Saves the settings after a successful check while editing an existing account.
     */
    public abstract void saveSettingsAfterEdit();

    /**
     * Saves the settings after a successful check while setting up a new account.
     */
    public abstract void saveSettingsAfterSetup();

    /**
     * Callback for AccountCheckFragment when the settings checks complete.
     */
    @Override
    public void onCheckSettingsComplete(final int settingsResult,final  SetupData setupData) {
        // Stored before the task starts so that both the background save and the callback see the
        // checked data.
        this.setupData = setupData;
        // Save in the background when the check succeeded (result 0); flow mode 8 means editing
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void ...params) {
                // Nothing is saved unless the result is 0, but the callback is still told the
                // result.
                if (settingsResult == 0) {
                    if (AccountServerBaseFragment.this.setupData.getFlowMode() == SetupData.FLOW_MODE_EDIT) {
                        saveSettingsAfterEdit();
                    } else {
                        saveSettingsAfterSetup();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                mCallback.onCheckSettingsComplete(settingsResult, AccountServerBaseFragment.this.setupData);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Used internally and by derived classes to extract an Account instance from the accountId
     * argument (which must have already been loaded by the calling activity)
     */
    Account getAccount() {
        // Requires setupData to be set, which happens in onActivityCreated or
        // onCheckSettingsComplete.
        return AccountUtils.getAccount(getActivity(), this.setupData.getAccountId());
    }

    /**
     * An empty callback used to prevent NPE issues when there is no callback registered.
     */
    private static class EmptyCallback implements Callback {
        /**
         * Shared instance, because it holds no state.
         */
        public final static Callback INSTANCE = new EmptyCallback();

        @Override
        public void onEnableProceedButtons(boolean enable) {
        }

        @Override
        public void onProceedNext(int checkMode, AccountServerBaseFragment target) {
        }

        @Override public void onCheckSettingsComplete(int result, SetupData setupData) {
        }
    }

}
