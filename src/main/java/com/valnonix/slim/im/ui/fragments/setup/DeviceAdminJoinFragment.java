/*
 * Provides the team-joining step of account setup, which talks to a device session through a
 * DeviceAdminViewModel. The session is reached the same way as for team creation: the fragment
 * binds to the session service, subscribes to device wakeups and starts the wakeup action. The
 * view model is shared with the join view, and its join-action stream drives join requests. Join
 * results show a toast or snackbar, and the finish stream closes the activity. onProcessing does
 * not join at all; it moves the setup flow on to AccountSetupCreateTeam.
 */
package com.valnonix.slim.im.ui.fragments.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.im.RecommendedTeam;
import com.valnonix.slim.common.models.im.TeamProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupBasic;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupCreateTeam;
import com.valnonix.slim.im.ui.activities.setup.SetupData;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.viewmodels.DeviceAdminViewModel;
import com.valnonix.slim.im.views.setup.DeviceAdminJoinView;

import rx.android.app.AppObservable;
import rx.android.view.ViewObservable;
import rx.subscriptions.CompositeSubscription;

public class DeviceAdminJoinFragment extends ImAccountBaseFragment {

    private DeviceAdminJoinView deviceAdminJoinView;
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Null until a device session wakes up and again after onDestroyView; callers check for null
     * before using it.
     */
    private DeviceAdminViewModel viewModel;

    public DeviceAdminJoinFragment() {

    }

    public static DeviceAdminJoinFragment newInstance() {
        return new DeviceAdminJoinFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_device_admin_join, container, false);

        deviceAdminJoinView = UiUtilities.getView(root, R.id.device_admin_ll);

        View nextButton = UiUtilities.getView(root, R.id.done_btn);
        ViewObservable.clicks(nextButton).subscribe(onNext -> {
            onNext(onNext);
        });

        return root;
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

        subscriptions.clear();
        if( viewModel != null ){
            viewModel.unSubscribe();
            // Detaches the join view from the view model before the reference is dropped, so the
            // view holds no released model.
            deviceAdminJoinView.setViewModel(null);
            viewModel = null;
        }
    }

    @Override
    public void onImSessionConnected(ImSessionService sessionService) {
        // Subscribes to wakeups before starting the wakeup action, so a session emitted in
        // response can be received.
        subscriptions.add(sessionService.deviceWakeup().subscribe(
                deviceSession -> onDeviceWakeup(deviceSession)));

        startService("com.valnonix.slim.im.service.ACTION_WAKEUP_DEVICE_SESSION");
    }

    /**
     * Routes the view model's join-action stream to onTeamJoinAction and its finish stream to
     * onTeamJoinFinished. The model is given to the join view before subscribe is called on it.
     */
    final void onDeviceWakeup(DeviceSession deviceSession){
        viewModel = new DeviceAdminViewModel(deviceSession);

        subscriptions.add(viewModel.actionTeamJoin()
                        .subscribe(recommendedTeam -> onTeamJoinAction(recommendedTeam))
        );

        subscriptions.add(viewModel.actionTeamFinishCreation()
                .subscribe(team -> onTeamJoinFinished(team)));

        deviceAdminJoinView.setViewModel(viewModel);
        viewModel.subscribe();
    }

    final void onTeamJoinFinished(TeamProfile teamProfile ){
        // Outside a return-to-caller flow, resets the login result to 0, switches to
        // return-to-slim-box and hands setup data to AccountSetupBasic. Otherwise it finishes with
        // RESULT_OK.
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

    /**
     * Calls super.onProcessing() rather than this class's override, which would leave for team
     * creation instead. Without a view model no join request is sent.
     */
    final void onTeamJoinAction( RecommendedTeam team ){
        super.onProcessing();

        if( viewModel != null){
            subscriptions.add(AppObservable.bindFragment(this, viewModel.joinTeam(team)).subscribe(
                    teamProfile -> onJoinTeam(teamProfile),
                    throwable -> onJoinTeamFailed(throwable)));
        }
    }

    /**
     * Clears the processing flag, shows a toast with the joined team's name and passes the team to
     * the view model's finish action.
     */
    final void onJoinTeam(TeamProfile team ){
        super.clearProcessingFlag();
        Toast.makeText(getActivity(), "\u6210\u529f\u52a0\u5165\u56e2\u961f: "+team.name, Toast.LENGTH_SHORT).show();

        if(viewModel != null){
            viewModel.actionTeamFinish(team);
        }
    }

    /**
     * Clears the processing flag and shows the throwable's string form in a snackbar; unlike team
     * creation, there is no MessagingException mapping here.
     */
    final void onJoinTeamFailed( Throwable throwable){
        super.clearProcessingFlag();
        ViewUtils.getSnackBar(deviceAdminJoinView, "\u52a0\u5165\u56e2\u961f\u5931\u8d25: "+throwable, 0).show();
    }

    @Override
    protected void onProcessing() {
        super.onProcessing();

        setupData.setRecommendedTeam(null);

        setupData.setErrorCode(0);

        // trans to AccountSetupCreateTeam to create team
        AccountSetupCreateTeam.actionCreateTeam(getActivity(), setupData);

        getActivity().finish();

        getActivity().overridePendingTransition(
                R.anim.swipeback_slide_right_in,
                R.anim.swipeback_slide_left_out);
    }
}
