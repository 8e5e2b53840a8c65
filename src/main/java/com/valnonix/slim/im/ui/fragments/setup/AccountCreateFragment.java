/*
 * Collects names from a form and creates an account through AccountAdminViewModel, then moves on
 * to the join-team screen. onCreateView forwards each click of the done button to onNext with the
 * click event. onProcessing validates the form and subscribes this fragment as the Observer of the
 * create request, with a one-minute timeout and delivery on the main thread. A result goes to
 * onNext(Account), which records the account id and starts the next activity. A failure goes to
 * onError, which shows a toast and clears the processing flag.
 */
package com.valnonix.slim.im.ui.fragments.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupJoinTeam;
import com.valnonix.slim.im.viewmodels.AccountAdminViewModel;
import com.valnonix.slim.im.views.form.AccountCreateFormView;

import java.util.concurrent.TimeUnit;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.android.view.OnClickEvent;
import rx.android.view.ViewObservable;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * 创建用户下一步
 */
public class AccountCreateFragment extends ImAccountBaseFragment implements Observer<Account> {
    /**
     * Holds the create request; clearing it in onDestroyView unsubscribes the request, so no
     * result reaches a fragment without views.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    private AccountAdminViewModel viewModel;
    private AccountCreateFormView accountCreateFormView;

    public static AccountCreateFragment newInstance() {
        return new AccountCreateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        AccountManager am = AccountManager.getInstance(getContext());
        // One view model is created per fragment instance, in onCreate.
        viewModel = new AccountAdminViewModel(am);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_admin_create, container, false);
        accountCreateFormView = UiUtilities.getView(view, R.id.account_admin_ll);
        View nextBtn = UiUtilities.getView(view, R.id.done_btn);
        ViewObservable.clicks(nextBtn).subscribe(new Action1<OnClickEvent>() {
            @Override
            public void call(OnClickEvent onClickEvent) {
                // This calls the onNext overload that takes a click event, not the Observer method
                // onNext(Account).
                onNext(onClickEvent);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        subscriptions.clear();
    }

    @Override
    protected void onProcessing() {
        super.onProcessing();
        // Invalid input clears the processing flag and returns without sending a request.
        if (!accountCreateFormView.validateInput()) {
            clearProcessingFlag();
            return;
        }

        UserProfile profile = new UserProfile();
        profile.name = accountCreateFormView.getNickname();
        profile.firstName = accountCreateFormView.getFirstName();
        profile.lastName = accountCreateFormView.getLastName();
        // If no account arrives within one minute, onError receives a TimeoutException. observeOn
        // the main thread lets the callbacks show toasts and start activities.
        subscriptions.add(viewModel.createAccount(setupData.getMailboxProfile())
                .timeout(1, TimeUnit.MINUTES)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this));
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        // The message is "error" followed by the throwable's toString.
        Toast.makeText(getContext(), "error" + e, Toast.LENGTH_LONG).show();
        clearProcessingFlag();
    }

    @Override
    public void onNext(Account account) {
        // The new id is stored in setupData before that object is passed to the join-team
        // activity.
        setupData.setAccountId(account.getId());
        AccountSetupJoinTeam.actionJoinTeam(getActivity(), setupData);
        // Finishing this activity removes it from the back stack; the override then applies the
        // slide animations to the switch.
        this.getActivity().finish();
        getActivity().overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
    }
}
