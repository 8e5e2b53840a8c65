/*
 * Registers a new account from an email-and-password form. Clicks on the next button are passed to
 * onNext(event). onProcessing validates the form and subscribes this fragment to the view model's
 * registration request. When the request completes, a snackbar stays on screen offering to go back
 * to login, and errors go to publishError.
 */
package com.valnonix.slim.im.ui.fragments.setup;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.account.ApiResponse;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupBasic;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.viewmodels.AccountAdminViewModel;
import com.valnonix.slim.im.views.form.AccountRegisterFormView;

import rx.Observer;
import rx.android.app.AppObservable;
import rx.android.view.ViewObservable;
import rx.subscriptions.CompositeSubscription;

public class AccountRegisterFragment extends ImAccountBaseFragment implements Observer<ApiResponse> {
    private AccountAdminViewModel viewModel;
    private AccountRegisterFormView accountRegisterFormView;
    /**
     * Holds the registration request so that onDestroyView can cancel it. clear() unsubscribes the
     * contents but leaves the composite usable, so a recreated view can add a new request.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public static AccountRegisterFragment newInstance() {
        return new AccountRegisterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        AccountManager accountManager = AccountManager.getInstance(getContext());
        // The view model is built once per fragment instance, so it survives view recreation.
        this.viewModel = new AccountAdminViewModel(accountManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_setup_register_account_fragment, container, false);
        accountRegisterFormView = UiUtilities.getView(view, R.id.account_setup_account_register_view);
        View nextBtn = UiUtilities.getView(view, R.id.next_btn);
        ViewObservable.clicks(nextBtn).subscribe(event -> onNext(event));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any pending registration when the view is torn down, so no callback reaches a
        // destroyed form view.
        subscriptions.clear();
    }

    @Override
    protected void onProcessing() {
        super.onProcessing();
        // Invalid input never starts a request, so the processing flag is cleared at once.
        // Otherwise the flag stays set until onCompleted or onError runs.
        if (accountRegisterFormView.validateInput()) {
            // bindFragment ties delivery to the fragment's lifecycle, and the fragment itself is
            // the observer.
            subscriptions.add(AppObservable.bindFragment(this,
                    viewModel.registerAccount(
                            accountRegisterFormView.getEmail(), accountRegisterFormView.getPassword()))
                    .subscribe(this));
        } else {
            clearProcessingFlag();
        }
    }

    @Override
    public void onCompleted() {
        clearProcessingFlag();
        // The activity is captured now because the snackbar action may run much later.
        final Activity activity = getActivity();
        Snackbar snackbar = ViewUtils
                .getSnackBar(accountRegisterFormView, R.string.account_setup_account_tips_is_ok, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.account_setup_action_login, view -> {
            // RESULT_OK is set before finish() so the caller sees the successful registration.
            activity.setResult(Activity.RESULT_OK);
            AccountSetupBasic.actionAccountCreateFinishedWithResult(activity);
            activity.finish();
            activity.overridePendingTransition(R.anim.swipeback_slide_left_in, R.anim.swipeback_slide_right_out);
        });
        snackbar.show();
    }

    @Override
    public void onError(Throwable e) {
        clearProcessingFlag();
        publishError(e);
    }

    /**
     * Response values are ignored, and success is acted on only in onCompleted.
     */
    @Override
    public void onNext(ApiResponse apiResponse) {
    }

}
