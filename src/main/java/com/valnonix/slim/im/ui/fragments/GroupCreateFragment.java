/*
 * Collects a new group's name, type, description and invitees and asks the team session to create
 * it. Attaching binds to the messaging service, and once it connects a TeamAdminViewModel is built
 * over the team session. The Done menu item passes the view's validated input, the accumulated
 * invitees and the referenced message id into that view model's createGroup call. Results are
 * handled on the main thread: success shows a toast and notifies the host if it implements
 * ActionListener, and failure shows a localized error toast. Invitees come back from the invite
 * screen through onActivityResult.
 */
package com.valnonix.slim.im.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.GroupType;
import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.MessagingExceptionStrings;
import com.valnonix.slim.im.ui.activities.MemberInviteActivity;
import com.valnonix.slim.im.viewmodels.TeamAdminViewModel;
import com.valnonix.slim.im.views.GroupCreateView;
import com.valnonix.slim.im.views.GroupTypeSwitch;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import rx.android.app.AppObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class GroupCreateFragment extends ImServiceBasedFragment implements View.OnClickListener,
    GroupTypeSwitch.TypeChangeListener {


  /**
   * Implemented by the host activity to learn of a successful creation; onAttach picks it up only
   * when the context implements it, so any other host is never notified.
   */
  public interface ActionListener {

    void onGroupCreated(GroupProfile groupProfile);
  }

  /**
   * Request code matched in onActivityResult to recognise results coming back from the invite
   * screen.
   */
  private static final int REQUEST_CHOOSE_INVITEE = 100;
  /**
   * Invitees gathered across one or more invite round-trips; entries are only ever appended, so
   * picking the same user twice adds it twice.
   */
  private final List<UserProfile> inviteeList = Lists.newArrayList();
  private ActionListener actionListener;
  /**
   * Id of the message the group is created from, read from the arguments and passed to
   * createGroup; it is 0 when the argument is absent, since getLong defaults to 0.
   */
  private long refMsgId;

  /**
   * Null until the service connection fires and again after onDestroy; createGroup does nothing
   * while it is null.
   */
  private TeamAdminViewModel viewModel;
  private GroupCreateView groupCreateView;
  /**
   * Holds in-flight create requests so onDestroy can cancel them.
   */
  private final CompositeSubscription compositeSubscription = new CompositeSubscription();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Required for onCreateOptionsMenu to be called, which supplies the Done item.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.conversation_creation, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    groupCreateView = UiUtilities.getView(view, R.id.conversation_create_view);
    UiUtilities.getView(view, R.id.invite_btn).setOnClickListener(this);
  }

  /**
   * Values go into the arguments bundle rather than fields so they survive the system recreating
   * the fragment.
   */
  public static GroupCreateFragment newInstance(GroupProfile profile, long messageId) {
    GroupCreateFragment fragment = new GroupCreateFragment();
    final Bundle bundle = new Bundle();
    bundle.putParcelable("conversation_profile", profile);
    bundle.putLong("conversation_ref_msg_id", messageId);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Arguments are applied here, after onViewCreated, because bindModel needs groupCreateView to
    // already be set.
    if (getArguments() != null) {
      GroupProfile profile = getArguments().getParcelable("conversation_profile");
      refMsgId = getArguments().getLong("conversation_ref_msg_id");
      groupCreateView.bindModel(profile);
    }
  }

  @Override
  public void onTypeChanged(GroupType previousType, GroupType newType) {
    // Guards against a type change arriving before onViewCreated has set the view.
    if (groupCreateView != null) {
      groupCreateView.changeGroupType(newType);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_conversation_create, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      // Up navigation closes the whole host activity, hiding the soft keyboard first.
      case android.R.id.home:
        groupCreateView.hideKeyboard();
        getActivity().finish();
        break;
      case R.id.menu_done:
        createGroup();
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    if (activity instanceof ActionListener) {
      actionListener = (ActionListener) activity;
    }
    bindSession();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so no result reaches a detached host; super.onDetach has already unbound the
    // service.
    actionListener = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the view model's subscriptions before dropping it, then cancels pending create
    // requests so their callbacks do not run against a destroyed fragment.
    if (viewModel != null) {
      viewModel.unSubscribe();
      viewModel = null;
    }
    compositeSubscription.clear();
  }

  /**
   * Does nothing until the view model exists and the view's own validation passes. The request is
   * tied to the fragment through AppObservable.bindFragment and observed on the main thread
   * because both callbacks touch views and show toasts.
   */
  private void createGroup() {
    if (viewModel != null && groupCreateView.validateInput()) {
      compositeSubscription.add(
          AppObservable.bindFragment(
              this,
              viewModel.createGroup(
                  refMsgId,
                  groupCreateView.getGroupName(),
                  groupCreateView.getGroupType(),
                  groupCreateView.getDescription(),
                  inviteeList)
          ).observeOn(AndroidSchedulers.mainThread())
              .subscribe(
                  gp -> groupCreateSuccess(gp),
                  error -> groupActionFailed(error)
              ));
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.invite_btn:
        MemberInviteActivity.inviteForResult(this, REQUEST_CHOOSE_INVITEE);
        break;
    }
  }

  /**
   * Hides the keyboard, toasts the new group's name, then hands the created profile to the host
   * when one is listening.
   */
  final void groupCreateSuccess(GroupProfile profile) {
    groupCreateView.hideKeyboard();
    Toast.makeText(getActivity(), profile.name + " created", Toast.LENGTH_SHORT).show();
    if (actionListener != null) {
      actionListener.onGroupCreated(profile);
    }
  }

  /**
   * Treats the error as a MessagingException so MessagingExceptionStrings can map it to a
   * user-facing message.
   */
  final void groupActionFailed(Throwable error) {
    MessagingException exception = (MessagingException) error;
    Toast.makeText(getActivity(), MessagingExceptionStrings.getErrorString(getActivity(), exception), Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CHOOSE_INVITEE:
        // Cancelled results and missing data are ignored; returned invitees are appended to
        // earlier picks rather than replacing them.
        if (resultCode == Activity.RESULT_OK && data != null) {
          if (data.hasExtra("invitees")) {
            ArrayList<UserProfile> invitees = data.getParcelableArrayListExtra("invitees");
            inviteeList.addAll(invitees);
          }
        }
        break;
    }
  }

  @Override
  public void onImSessionConnected(ImSessionService imSessionService) {
    viewModel = new TeamAdminViewModel(imSessionService.getTeamSession());
    viewModel.subscribe();
  }
}
