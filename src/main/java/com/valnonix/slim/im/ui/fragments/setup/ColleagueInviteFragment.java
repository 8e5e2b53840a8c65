/*
 * Sends email invitations that add colleagues to the current team. The add button appends another
 * entry row to the form. The next button stays disabled until the session service reports a team
 * session. onProcessing validates the form and sends one request carrying the team id, the current
 * user's email and all entered addresses. A nonzero result code is turned into an error, and the
 * outcome is reported on the main thread. The session is bound in onViewCreated and unbound in
 * onDestroyView, where any pending request is also cancelled.
 */
package com.valnonix.slim.im.ui.fragments.setup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.account.InvitationRequest;
import com.valnonix.slim.im.account.InviteResponse;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.views.form.ColleagueInviteFormView;

import rx.Observable;
import rx.Subscription;
import rx.android.app.AppObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.android.view.OnClickEvent;
import rx.android.view.ViewObservable;

public class ColleagueInviteFragment extends ImAccountBaseFragment {

    ColleagueInviteFormView colleagueInviteFormView;
    Button nextBtn;
    /**
     * The pending invitation request. It is cancelled and reset in onDestroyView.
     */
    Subscription subscription;

    public static ColleagueInviteFragment newInstance() {
        return new ColleagueInviteFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_setup_invite_colleague, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        colleagueInviteFormView = UiUtilities.getView(view, R.id.account_setup_invite_colleague_form_view);
        ViewObservable.clicks(UiUtilities.getView(view, R.id.add_colleague_btn))
                .subscribe(event -> onAddColleague(event));

        nextBtn = UiUtilities.getView(view, R.id.next_btn);
        // Stays disabled until onImSessionConnected finds a team session, because onProcessing
        // reads the team id and user email from it.
        nextBtn.setEnabled(false);
        ViewObservable.clicks(nextBtn).subscribe(event -> onNext(event));
        // Bound only after nextBtn is assigned, because the connection callback enables it.
        bindSession();
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden before super runs, while the form view is still attached.
        colleagueInviteFormView.hideKeyboard();
        super.onDestroyView();
        unbindSession();
        // Only a request that is still live is unsubscribed.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    @Override
    protected void onImSessionConnected(ImSessionService sessionService) {
        super.onImSessionConnected(sessionService);

        // With no team session, the next button stays disabled.
        if (sessionService.getTeamSession() != null) {
            nextBtn.setEnabled(true);
        }
    }

    final void onAddColleague(OnClickEvent event) {
        if (event.view() != null) {
            colleagueInviteFormView.addAccountView();
        }
    }

    @Override
    protected void onProcessing() {
        super.onProcessing();
        // A request needs both a team session and valid input. If either is missing, the
        // processing flag is cleared at once so the user can try again.
        if (getTeamSession() != null && colleagueInviteFormView.validateInput()) {
            TeamSession teamSession = getTeamSession();
            long teamId = teamSession.getProfile().id;
            String emailAddress = teamSession.getCurrentUser().email;
            AccountManager am = AccountManager.getInstance(getActivity());

            subscription = AppObservable.bindFragment(this,
                    am.accountService().inviteColleagues(teamId,
                            new InvitationRequest(emailAddress, colleagueInviteFormView.getEmailAccounts()))
                            .flatMap(response -> {
                                // A response with a nonzero result is turned into a
                                // MessagingException carrying that code. For example, a result of
                                // 3 takes the error path to onInvitationFailed, while 0 passes the
                                // response through.
                                if (response.result != 0) {
                                    return Observable.error(new MessagingException(response.result));
                                }
                                return Observable.just(response);
                            }))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> onInvitationSuccess(response), throwable -> onInvitationFailed(throwable));
        } else {
            clearProcessingFlag();
        }
    }

    final void onInvitationSuccess(InviteResponse response) {
        clearProcessingFlag();
        String result = response.getInviteResult();
        // An empty or null invite result is treated as success. Any other text is inserted into a
        // formatted error message.
        if (TextUtils.isEmpty(result)) {
            final Snackbar snackbar = ViewUtils.getSnackBar(colleagueInviteFormView,
                    "邀请成功，被邀请者将会收到一封邀请邮件",
                    Snackbar.LENGTH_INDEFINITE);
            // Continue resets the form to one new entry row and clears the processing flag again.
            snackbar.setAction(R.string.continue_action, view -> {
                snackbar.dismiss();
                colleagueInviteFormView.removeAllViews();
                colleagueInviteFormView.addAccountView();
                clearProcessingFlag();
            });
            snackbar.show();
        } else {
            String displayResult = getContext().getString(R.string.colleague_invitation_error_result_fmt, result);
            // Uses indefinite length so the per-address result stays visible until dismissed.
            publishError(displayResult, Snackbar.LENGTH_INDEFINITE);
        }
    }

    final void onInvitationFailed(Throwable throwable) {
        // The flag is cleared first so the user can retry after seeing the error.
        clearProcessingFlag();
        publishError(throwable);
    }


}
