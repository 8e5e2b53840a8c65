/*
 * Provides the team-creation step of account setup, where the user enters a team name and domain
 * and the team is created through a device session. Once the view exists the fragment binds to the
 * session service. On connection it subscribes to device wakeups and starts the wakeup action, and
 * each woken session becomes a DeviceAdminViewModel. onProcessing validates the form, records the
 * team in the shared setup data and sends it through the view model. The success, failure and
 * finish-creation callbacks then report the result or close the activity. onDestroyView cancels
 * every stored subscription and drops the view model.
 */
package com.valnonix.slim.im.ui.fragments.setup;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.common.models.im.RecommendedTeam;
import com.valnonix.slim.common.models.im.TeamProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.MessagingExceptionStrings;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupBasic;
import com.valnonix.slim.im.ui.activities.setup.SetupData;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.viewmodels.DeviceAdminViewModel;
import com.valnonix.slim.im.views.setup.DeviceAdminCreateView;

import rx.android.app.AppObservable;
import rx.android.view.ViewObservable;
import rx.subscriptions.CompositeSubscription;

public class DeviceAdminCreateFragment extends ImAccountBaseFragment {

    /**
     * Holds the service, request and view-model subscriptions so onDestroyView can cancel them
     * together; clear() rather than unsubscribe() keeps the composite usable if the view is
     * created again.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Null until a device session wakes up, and null again after onDestroyView, so every use
     * checks for null first.
     */
    private DeviceAdminViewModel viewModel;
    private DeviceAdminCreateView deviceAdminCreateView;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public DeviceAdminCreateFragment() {

    }

    public static DeviceAdminCreateFragment newInstance() {
        return new DeviceAdminCreateFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_device_admin_create, container, false);

        deviceAdminCreateView = UiUtilities.getView(root, R.id.device_admin_create_ll);

        View nextButton = UiUtilities.getView(root, R.id.next_btn);
        ViewObservable.clicks(nextButton).subscribe(onNext -> {
            onNext(onNext);
        });

        return root;
    }

    @Override
    protected void onProcessing() {
        super.onProcessing();

        // On invalid input no request is sent and the processing flag is cleared so another
        // attempt is possible.
        if( deviceAdminCreateView.validateInput() ){
            onCreateTeam();
        }else{
            clearProcessingFlag();
        }
    }

    /**
     * Builds the team from the entered domain and name and stores it in setup data with flow mode
     * create-team and error code 0. It then sends the team through the view model. reason is set
     * to null so that bindTeamProfile accepts this team and restores its name if the view is
     * rebuilt from the same setup data.
     */
    private void onCreateTeam(){
        RecommendedTeam recommendedTeam = new RecommendedTeam();
        recommendedTeam.team = new TeamProfile();
        recommendedTeam.team.url = deviceAdminCreateView.getDomain();
        recommendedTeam.team.name= deviceAdminCreateView.getTeamName();
        recommendedTeam.team.description = "";
        recommendedTeam.reason = null;

        setupData.setFlowMode(SetupData.FLOW_MODE_CREATE_TEAM);
        setupData.setRecommendedTeam(recommendedTeam);
        setupData.setErrorCode(0);

        // Without a view model, no request can be sent yet.
        if( viewModel == null ){
            clearProcessingFlag();
            return;
        }

        // bindFragment ties delivery of the result to this fragment; success goes to the
        // TeamProfile overload of onCreateTeam and failure to onCreateTeamFailed.
        subscriptions.add(
                AppObservable.bindFragment(
                        this,
                        viewModel.createTeam(recommendedTeam.team))
                        .subscribe(
                                teamProfile -> onCreateTeam(teamProfile),
                                throwable -> onCreateTeamFailed(throwable)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Start binding to the session service
        bindSession();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unbindSession();

        // Subscriptions are cancelled before the view model is released, so no late wakeup or
        // result reaches a destroyed view.
        subscriptions.clear();
        if( viewModel != null ){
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

        // Prefills the form from setup data: the domain from the account email, the stored team
        // name, then the stored error code on the team name field.
        if( setupData != null ){
            resolveTeamUrl();
            bindTeamProfile(setupData.getRecommendedTeam());
            setupErrorMessage(setupData.getErrorCode());
        }
    }

    /**
     * Shows a toast with the created team's name and passes the team to the view model, whose
     * finish-creation stream is subscribed to onTeamCreateFinished in onDeviceWakeup.
     */
    final void onCreateTeam( TeamProfile teamProfile) {
        Toast.makeText(getActivity(), "\u6210\u529f\u521b\u5efa\u56e2\u961f: "+teamProfile.name, Toast.LENGTH_SHORT).show();

        if(viewModel != null){
            viewModel.actionTeamFinish(teamProfile);
        }
    }

    /**
     * Clears the processing flag so the user can retry. A MessagingException is turned into text
     * through MessagingExceptionStrings, and any other throwable is shown by its string form.
     */
    final void onCreateTeamFailed( Throwable throwable) {
        clearProcessingFlag();

        if( throwable instanceof MessagingException){
            MessagingException messagingException = (MessagingException)throwable;
            messagingException.getErrorCode();
            String errorMessage = MessagingExceptionStrings.getErrorString(getActivity(),messagingException);
            ViewUtils.getSnackBar(deviceAdminCreateView, "\u521b\u5efa\u56e2\u961f\u5931\u8d25: "+errorMessage, -1).show();

        }else{
            ViewUtils.getSnackBar(deviceAdminCreateView, "\u521b\u5efa\u56e2\u961f\u5931\u8d25: "+throwable, -1).show();
        }
    }

    private void setupErrorMessage( long errorCode ){
        deviceAdminCreateView.setErrorToTeamName(errorCode);
    }

    private void bindTeamProfile( RecommendedTeam recommendedTeam ){
        // A team that carries a non-null reason is not copied into the form.
        if( recommendedTeam != null && recommendedTeam.reason == null ){
            TeamProfile team = recommendedTeam.team;
            deviceAdminCreateView.setTeamName(team.name);
        }
    }

    private void resolveTeamUrl(){
        Account account = getAccount();
        if( account != null && !TextUtils.isEmpty(account.getEmailAddress()) ){
            String[] emailParts = account.getEmailAddress().split("@");
            if( emailParts.length > 1 ){
                deviceAdminCreateView.setDomain(emailParts[1]);
            }
        }
    }

    @Override
    public void onImSessionConnected(ImSessionService sessionService) {
        // The wakeup subscription is registered before the wakeup action is started, so a session
        // emitted in response to that action can be received.
        subscriptions.add(sessionService.deviceWakeup().subscribe(
                deviceSession -> onDeviceWakeup(deviceSession)));

        startService("com.valnonix.slim.im.service.ACTION_WAKEUP_DEVICE_SESSION");
    }

    /**
     * Creates the view model from the woken session and routes its finish-creation stream to
     * onTeamCreateFinished before calling subscribe on it.
     */
    final void onDeviceWakeup(DeviceSession deviceSession){
        viewModel = new DeviceAdminViewModel(deviceSession);

        subscriptions.add(viewModel.actionTeamFinishCreation().subscribe( team -> onTeamCreateFinished(team)));

        viewModel.subscribe();
    }

    final void onTeamCreateFinished( TeamProfile teamProfile ){
        // Outside a return-to-caller flow, resets the stored login result to 0, switches to
        // return-to-slim-box and hands the setup data to AccountSetupBasic before finishing. In a
        // return-to-caller flow it only finishes with RESULT_OK. Both paths then apply the same
        // slide transition.
        if( setupData.getFlowMode() != SetupData.FLOW_MODE_RETURN_TO_CALLER ){
            // Reset the stored login result
            SlimApp.get(getActivity()).preferences().setAccountLoginResult(0);

            setupData.setFlowMode(SetupData.FLOW_MODE_RETURN_TO_SLIM_BOX);
            AccountSetupBasic.actionAccountCreateFinished(getActivity(), setupData);

            getActivity().finish();
        }else{
            // Return to the caller with a success result
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        getActivity().overridePendingTransition(
                R.anim.swipeback_slide_right_in,
                R.anim.swipeback_slide_left_out);
    }
}
