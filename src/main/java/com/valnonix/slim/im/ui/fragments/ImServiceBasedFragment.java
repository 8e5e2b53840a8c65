/*
 * Base fragment that binds to ImSessionService and exposes its sessions and event controller to
 * subclasses. bindSession binds through the host activity, and when the binder arrives the service
 * is stored and onImSessionConnected runs. On disconnect the hook runs before the reference is
 * cleared. The accessors return null or do nothing while no service is held, and onDetach unbinds
 * only if a bind succeeded.
 */
package com.valnonix.slim.im.ui.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;

import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.core.EventController;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.services.ImSessionService;

public abstract class ImServiceBasedFragment extends Fragment {

  private ImSessionService imSessionService;
  /**
   * Records whether bindService reported success, so unbindSession only releases a connection that
   * exists.
   */
  private boolean hasBoundToSession = false;

  protected final Handler uiHandler = new Handler();

  private final ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Expects the service's binder to be its SessionBinder, from which the service instance is
      // taken.
      imSessionService = ((ImSessionService.SessionBinder) service).getService();
      onImSessionConnected(imSessionService);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The hook runs first so subclasses can still reach the service through the getters before
      // the reference is cleared.
      onImSessionDisconnected();
      imSessionService = null;
    }
  };

  private Intent getBindIntent() {
    return new Intent(getActivity(), ImSessionService.class);
  }

  protected void onImSessionConnected(ImSessionService imSessionService) {

  }

  protected void onImSessionDisconnected() {

  }

  protected DeviceSession getDeviceSession() {
    return imSessionService != null ? imSessionService.getDeviceSession() : null;
  }

  protected TeamSession getTeamSession() {
    return imSessionService != null ? imSessionService.getTeamSession() : null;
  }

  protected boolean isSessionOpened() {
    return imSessionService != null && imSessionService.isSessionOpened();
  }

  public void registerNotificationController(EventController.TeamEventCallback callback) {
    if (imSessionService != null) {
      imSessionService.getEventController().addCallback(callback);
    }
  }

  public void deRegisterNotificationController(EventController.TeamEventCallback callback) {
    if (imSessionService != null) {
      imSessionService.getEventController().removeCallback(callback);
    }
  }

  public void startService(String action) {
    startService(action, null);
  }

  /**
   * Starts the service with the given action and optional extras, using the same target class as
   * the binding intent.
   */
  public void startService(String action, Bundle extras) {
    Intent intent = getBindIntent();
    intent.setAction(action);
    if (extras != null) {
      intent.putExtras(extras);
    }
    getActivity().startService(intent);
  }

  public void bindSession() {
    // BIND_IMPORTANT raises the bound service's importance to match the client's.
    hasBoundToSession = getActivity().bindService(getBindIntent(), serviceConnection, Context.BIND_IMPORTANT);
  }

  public void unbindSession() {
    if (hasBoundToSession) {
      getActivity().unbindService(serviceConnection);
      hasBoundToSession = false;
    }
  }

  @Override
  public void onDetach() {
    // Unbinding on detach means subclasses that bind in onAttach need no matching call.
    super.onDetach();
    unbindSession();
  }
}
