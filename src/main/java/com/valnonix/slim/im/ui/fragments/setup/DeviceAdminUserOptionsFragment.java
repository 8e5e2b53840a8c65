/*
 * Runs the device-admin setup step, where the user fills in a form and then either joins or
 * creates the team recommended in setupData. When the session service connects, the fragment
 * subscribes to device wakeup and sends the wakeup action. The DeviceSession it receives backs a
 * DeviceAdminViewModel, which performs the create or join call. A successful call hands the team
 * to the view model, and its finish signal closes the activity. A failure clears the processing
 * flag and either marks the nickname field or moves the user to the create-team screen.
 */
package com.valnonix.slim.im.ui.fragments.setup;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.common.models.im.RecommendedTeam;
import com.valnonix.slim.common.models.im.TeamProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.MessagingExceptionStrings;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupBasic;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupCreateTeam;
import com.valnonix.slim.im.ui.activities.setup.SetupData;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.viewmodels.DeviceAdminViewModel;
import com.valnonix.slim.im.views.form.UserOptionsFormView;

import rx.android.app.AppObservable;
import rx.android.view.ViewObservable;
import rx.subscriptions.CompositeSubscription;

public class DeviceAdminUserOptionsFragment extends ImAccountBaseFragment {

    /**
     * Set in onCreateView; used for validation, for pre-filling the team name and as the anchor
     * view for snackbars.
     */
    private UserOptionsFormView userOptionsFormView;

    /**
     * Stays null until onDeviceWakeup runs and becomes null again in onDestroyView. Every action
     * checks for null, so a request made before the session wakes, or after the view is gone, is
     * silently skipped.
     */
    private DeviceAdminViewModel viewModel;

    /**
     * Collects the wakeup, finish and request subscriptions so that onDestroyView can cancel them
     * all together.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public DeviceAdminUserOptionsFragment() {
    }

    public static DeviceAdminUserOptionsFragment newInstance() {
        return new DeviceAdminUserOptionsFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_device_admin_create, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sends only the team part of the recommended team, so setupData must hold a recommended team
     * whose team field is not null.
     */
    private void onCreateTeam() {
        if (null != viewModel) {
            RecommendedTeam recommendedTeam = setupData.getRecommendedTeam();
            subscriptions.add(AppObservable.bindFragment(this, viewModel.createTeam(recommendedTeam.team))
                    .subscribe(this::onCreateTeam, this::onCreateTeamFailed));
        }
    }

    /**
     * Unlike create, join passes the whole recommended team, including its reason.
     */
    private void onJoinTeam() {
        if (null != viewModel) {
            RecommendedTeam recommendedTeam = setupData.getRecommendedTeam();
            subscriptions.add(AppObservable.bindFragment(this, viewModel.joinTeam(recommendedTeam))
                    .subscribe(this::onJoinTeam, this::onJoinTeamFailed));
        }
    }

    /**
     * A recommended team that carries a reason is treated as an existing team to join; a null
     * reason means a new team is created with that profile.
     */
    private void onPrepareTeam() {
        RecommendedTeam recommendedTeam = setupData.getRecommendedTeam();

        if (null != recommendedTeam.reason) {
            onJoinTeam();
        } else {
            onCreateTeam();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_admin_user_options, container, false);
        userOptionsFormView = UiUtilities.getView(view, R.id.device_admin_join_team_user_options_form);

        ViewObservable.clicks(UiUtilities.getView(view, R.id.done_btn)).subscribe(this::onNext);

        return view;
    }

    @Override
    protected void onProcessing() {
        super.onProcessing();

        // Only a valid form starts a request. Otherwise the processing flag set by the base class
        // is cleared at once, so the user can correct the form and submit again.
        if (userOptionsFormView.validateInput()) {
            onPrepareTeam();
        } else {
            clearProcessingFlag();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindSession();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unbindSession();
        // Clearing the subscriptions stops callbacks from reaching a fragment whose form view no
        // longer exists.
        subscriptions.clear();

        if (null != viewModel) {
            // The view model is released and the field set to null, so any late create or join
            // callback skips its viewModel step.
            viewModel.unSubscribe();
            viewModel = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The form exists only after onCreateView has run, and setupData may be absent. The team
        // name is pre-filled only when a recommended team is present.
        if (null != userOptionsFormView && null != setupData) {
            RecommendedTeam recommendedTeam = setupData.getRecommendedTeam();

            if (null != setupData.getRecommendedTeam()) {
                userOptionsFormView.setTeamName(recommendedTeam.team.name);
            }
        }
    }

    @Override
    public void onImSessionConnected(ImSessionService service) {
        // The subscription is made before the wakeup action is sent, so a session emitted in
        // response can reach onDeviceWakeup.
        subscriptions.add(service.deviceWakeup().subscribe(this::onDeviceWakeup));
        startService("com.valnonix.slim.im.service.ACTION_WAKEUP_DEVICE_SESSION");
    }

    final void onDeviceWakeup(DeviceSession session) {
        viewModel = new DeviceAdminViewModel(session);

        // The finish listener is attached before viewModel.subscribe(), so it is in place before
        // the view model starts.
        subscriptions.add(viewModel.actionTeamFinishCreation().subscribe(this::onTeamCreateFinished));

        viewModel.subscribe();
    }

    final void onCreateTeam(TeamProfile team) {
         // Creation does not close the screen here. The team goes to the view model's finish
         // action, and the screen closes only when actionTeamFinishCreation emits to
         // onTeamCreateFinished.
         Toast.makeText(getActivity(), "成功创建团队: " + team.name, Toast.LENGTH_SHORT).show();

        if (null != viewModel) {
            viewModel.actionTeamFinish(team);
        }
    }

    final void onJoinTeam(TeamProfile team) {
         Toast.makeText(getActivity(), "成功加入团队: " + team.name, Toast.LENGTH_SHORT).show();

        if (null != viewModel) {
            viewModel.actionTeamFinish(team);
        }
    }

    final void onCreateTeamFailed(Throwable e) {
        clearProcessingFlag();

        if (e instanceof MessagingException) {
            MessagingException me = (MessagingException)e;
            long errorCode = me.getErrorCode();
            Snackbar snackBar = ViewUtils.getSnackBar(userOptionsFormView, "创建团队失败: " + MessagingExceptionStrings.getErrorString(getActivity(), me), Snackbar.LENGTH_SHORT);
            snackBar.show();

            // For team-level errors, the code is stored in setupData and the switch waits 1000 ms
            // so the snackbar can be read first.
            if (errorCode == MessagingException.TEAM_ALREADY_EXIST
                    || errorCode == MessagingException.TEAM_INVALID_NAME
                    || errorCode == MessagingException.TEAM_INVALID_URL) {
                // Switch to the create-team flow once the message has been shown
                setupData.setErrorCode(errorCode);
                userOptionsFormView.postDelayed(this::actionCreateTeam, 1000L);
            } else  if (errorCode == MessagingException.USER_ILLEGAL_NAME) {
                onUserNameHasBeenUsed();
            }

        } else {
            Snackbar snackBar = ViewUtils.getSnackBar(userOptionsFormView, "创建团队失败: " + e, Snackbar.LENGTH_SHORT);
            snackBar.show();
        }
    }

    final void actionCreateTeam() {

        // The switch happens only in create-team flow mode; in any other mode the user stays on
        // this form.
        if (null != setupData && setupData.getFlowMode() == SetupData.FLOW_MODE_CREATE_TEAM) {
            Activity activity = getActivity();
            AccountSetupCreateTeam.actionCreateTeam(activity, setupData);
            activity.finish();
            activity.overridePendingTransition(R.anim.swipeback_slide_left_in, R.anim.swipeback_slide_right_out);
        }
    }

    final void onJoinTeamFailed(Throwable e) {
        clearProcessingFlag();

        if (e instanceof MessagingException) {
            MessagingException me = (MessagingException)e;
            // A name conflict returns early, so no join snackbar is shown; every other failure
            // falls through to the long snackbar.
            if (me.getErrorCode() == MessagingException.USER_ILLEGAL_NAME) {
                onUserNameHasBeenUsed();
                return;
            }
        }
        Snackbar snackBar = ViewUtils.getSnackBar(userOptionsFormView, "加入团队失败: " + e, Snackbar.LENGTH_LONG);
        snackBar.show();
    }

    private void onUserNameHasBeenUsed() {
        // Turns on and sets the nickname field's error text, then moves focus there so the user
        // can enter a different name.
        TextInputLayout nicknameInput = userOptionsFormView.getNickNameInput();
        nicknameInput.setErrorEnabled(true);
        nicknameInput.setError(getActivity().getString(R.string.device_admin_user_nickname_has_been_used));
        nicknameInput.requestFocus();
    }

    final void onTeamCreateFinished(TeamProfile team) {

        // Unless the caller expects a result, the stored login result is reset to 0, the flow mode
        // changes to return-to-slim-box and the finishing step of basic setup opens. In
        // return-to-caller mode the activity only reports RESULT_OK.
        if (setupData.getFlowMode() != SetupData.FLOW_MODE_RETURN_TO_CALLER) {
            SlimApp.get(getActivity()).preferences().setAccountLoginResult(0L);
            setupData.setFlowMode(SetupData.FLOW_MODE_RETURN_TO_SLIM_BOX);
            AccountSetupBasic.actionAccountCreateFinished(getActivity(), setupData);
            getActivity().finish();
        } else {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        // Both branches end with the same transition animation.
        getActivity().overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
    }
}
