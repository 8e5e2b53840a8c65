/*
 * Shows an attachment list whose view model is built from the device session of the session
 * service. The session is bound once the view exists. When the view is destroyed, the session is
 * unbound and any view model is unsubscribed and detached, so a recreated view gets a fresh one.
 */
package com.valnonix.slim.im.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.viewmodels.AttachmentListViewModel;
import com.valnonix.slim.im.views.AttachmentListView;

public class AttachmentListFragment extends ImServiceBasedFragment {
    public static AttachmentListFragment newInstance() {
        return new AttachmentListFragment();
    }

    private AttachmentListView attachmentListView;
    private AttachmentListViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attachment_list, container, false);
        attachmentListView = UiUtilities.getView(view, R.id.attachment_list_view);
        return view;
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

        // Null if no session service was delivered before the view was destroyed, in which case
        // there is nothing to tear down.
        if (viewModel != null) {
            viewModel.unSubscribe();
            attachmentListView.setViewModel(null);
            viewModel = null;
        }
    }

    @Override
    public void onImSessionConnected(ImSessionService sessionService) {
        // The view gets the model before subscribe is called, so it already holds the model when
        // the model starts.
        viewModel = new AttachmentListViewModel(sessionService.getDeviceSession());
        attachmentListView.setViewModel(viewModel);

        viewModel.subscribe();
    }
}
