/*
 * Shows recommended teams that a DeviceAdminViewModel emits, with a progress bar until the first
 * result or error. A tapped team is handed to the view model to join. onFinishInflate must run
 * before results arrive, because onNext and onError use the views and adapter it sets up.
 */
package com.valnonix.slim.im.views.setup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.RecommendedTeam;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.viewmodels.DeviceAdminViewModel;
import com.valnonix.slim.im.views.recyclerview.RecommendedTeamAdapter;

import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 1:多个团队2.无团队
 */
public class DeviceAdminJoinView extends LinearLayout implements AdapterView.OnItemClickListener,
        Observer<DeviceAdminViewModel.RecommendedTeamResult> {

    private View createTeamButton;

    private View createTeamManualParent;

    private RecommendedTeamAdapter adapter;

    /**
     * Holds the subscription to the current view model's team stream.
     */
    private final CompositeSubscription compositeSubscriptions = new CompositeSubscription();

    private ProgressBar progressBar;

    private DeviceAdminViewModel viewModel;

    public DeviceAdminJoinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeviceAdminJoinView(Context context) {
        this(context, null);
    }

    public void setViewModel(DeviceAdminViewModel vm) {
        // Clearing first keeps only one stream feeding this view. A null argument just
        // unsubscribes and leaves the earlier viewModel in place for item clicks.
        compositeSubscriptions.clear();
        if (vm != null) {
            viewModel = vm;
            // Results are moved to the main thread because onNext changes views and the adapter.
            compositeSubscriptions.add(viewModel.getRecommendedTeams().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this));
        }
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {
        Toast.makeText(getContext(), "error: " + e, Toast.LENGTH_SHORT).show();
        progressBar.setVisibility(GONE);
    }

    @Override
    public void onNext(DeviceAdminViewModel.RecommendedTeamResult recommendedTeamResult) {
        progressBar.setVisibility(GONE);
        boolean hasDomainTeam = recommendedTeamResult.hasDomainTeam();
        List<RecommendedTeam> recommendedTeamList = recommendedTeamResult.recommendedTeams();
        // The create-team button is hidden when the result reports a domain team.
        createTeamButton.setVisibility(hasDomainTeam ? GONE : VISIBLE);

        // A non-empty list replaces the adapter's whole contents. An empty one leaves the adapter
        // as it was and shows the manual-create panel on top.
        if (recommendedTeamList.size() > 0) {
            adapter.clear();
            adapter.addAll(recommendedTeamList);
            adapter.notifyDataSetChanged();
        } else {
            // 没有推荐团队 显示创建团队按钮
            createTeamManualParent.bringToFront();
            createTeamManualParent.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        createTeamButton = UiUtilities.getView(this, R.id.done_btn);
        createTeamManualParent = UiUtilities.getView(this, R.id.create_new_team_manually_ll);
        StickyListHeadersListView recommendTeamListView = UiUtilities
                .getView(this, R.id.recommended_team_list_rv);
        progressBar = UiUtilities.getView(this, R.id.progress);
        // Stays visible from inflation until the first onNext or onError.
        progressBar.setVisibility(VISIBLE);

        recommendTeamListView.setOnItemClickListener(this);
        // 开启单次选择
        recommendTeamListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Each row is inflated from device_recommended_team_item; setViewModel results fill this
        // adapter.
        adapter = new RecommendedTeamAdapter(getContext(), R.layout.device_recommended_team_item);
        recommendTeamListView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        RecommendedTeam _recommendedTeam = (RecommendedTeam) adapter.getItem(pos);

        // Both a row item and a view model are needed; otherwise the click does nothing.
        if (_recommendedTeam != null && viewModel != null) {
            // 加入团队操作
            viewModel.actionJoinTeam(_recommendedTeam);
        }
    }

}
