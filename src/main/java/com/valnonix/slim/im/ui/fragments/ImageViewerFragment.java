/*
 * Shows a file message's image full screen, with star and share actions. The message comes from
 * the arguments, and Glide loads its thumbnail into a zoomable PhotoView, hiding the progress bar
 * when loading completes. Building the options menu binds to the messaging service and destroying
 * the menu unbinds it. On connection a FileViewerViewModel is created for the message, and its
 * streams feed the file tile and star updates back into the UI. Sharing opens a conversation
 * search, and the chosen conversation becomes the forward target.
 */
package com.valnonix.slim.im.ui.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.SearchConfig;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.file.Resources;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.activities.SearchActivity;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.viewmodels.FileViewerViewModel;
import com.valnonix.slim.im.views.MessageFileTile;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

import uk.co.senab.photoview.PhotoView;

public class ImageViewerFragment extends ImServiceBasedFragment {


  /**
   * Argument key under which newInstance stores the message and onCreate reads it back.
   */
  private static final String ARG_FILE_MESSAGE = "file_message";
  /**
   * Request code matching the conversation search result in onActivityResult.
   */
  private static final int REQUEST_SEARCH_CONVERSATION = 1;

  private FileViewerViewModel viewModel;
  /**
   * Kept so star updates from the view model can refresh this item's title and icon.
   */
  private MenuItem starUnStarMenuItem;

  public static ImageViewerFragment newInstance(FileMessage message) {
    ImageViewerFragment fragment = new ImageViewerFragment();
    Bundle args = new Bundle();
    args.putParcelable(ARG_FILE_MESSAGE, message);
    fragment.setArguments(args);
    return fragment;
  }

  private FileMessage fileMessage;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // Read here, before onViewCreated and the options menu, since both check the message.
    if (getArguments() != null) {
      fileMessage = getArguments().getParcelable(ARG_FILE_MESSAGE);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_file_actions, menu);
    // Sets the star item's initial state from the message as passed in; later changes arrive
    // through the view model's update stream.
    if (fileMessage != null) {
      starUnStarMenuItem = menu.findItem(R.id.menu_star_unstar);
      onStarUnStarSuccess(fileMessage, starUnStarMenuItem);
    }
    // The service binding is tied to the menu: bound here and released in onDestroyOptionsMenu, so
    // starring and forwarding work only after the connection completes.
    bindSession();
  }

  @Override
  public void onDestroyOptionsMenu() {
    super.onDestroyOptionsMenu();
    unbindSession();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.menu_star_unstar:
        onStarUnStarMessage();
        break;
      case R.id.menu_share:
        onShareMessage();
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Search results are handled whatever the resultCode; searchConversation returns early when no
    // data came back.
    switch (requestCode) {
      case REQUEST_SEARCH_CONVERSATION:
        searchConversation(data);
        break;
    }
  }

  /**
   * Forwards the file message to the conversation picked in the search screen and reports the
   * outcome in a snackbar on the main thread; skipped while the view model is not ready.
   */
  private void searchConversation(Intent data) {
    if (data != null && viewModel != null) {
      ConversationProfile resultExtra = data.getParcelableExtra("search_result_extra");
      compositeSubscription.add(
          viewModel.forwardMessage(fileMessage, resultExtra)
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(u -> forwardMessageSuccess(u),
                  e -> forwardMessageFailed(e)
              ));
    }
  }

  final void forwardMessageFailed(Throwable throwable) {
    ViewUtils.getSnackBar(photoView, R.string.message_forward_failed, Snackbar.LENGTH_SHORT).show();
  }

  final void forwardMessageSuccess(Message messages) {
    ViewUtils.getSnackBar(photoView, R.string.message_forward_success, Snackbar.LENGTH_SHORT).show();
  }

  private void onShareMessage() {
    SearchConfig config = new SearchConfig(33);
    // Opens the conversation search expecting a result, which onActivityResult forwards to.
    SearchActivity.categorySearchForResult(ImageViewerFragment.this, config, REQUEST_SEARCH_CONVERSATION);
  }

  private void onStarUnStarMessage() {
    if (viewModel != null) {
      // Success and errors are both ignored here; the menu item is refreshed from the view model's
      // update stream instead.
      compositeSubscription.add(
          viewModel.starMessage(fileMessage).subscribe(o -> { }, e -> { })
      );
    }
  }

  final void bindMessageToTile(ConversationMessage conversationMessage) {
    // Guarded because the tile is set only once onViewCreated runs.
    if (messageFileTile != null) {
      messageFileTile.bindMessage(conversationMessage);
    }
  }

  private void onStarUnStarSuccess(Message message, MenuItem menuItem) {
    // Title and icon follow the current state: a starred message offers unstar with the filled
    // star icon, an unstarred one offers star.
    menuItem.setTitle(message.isStarred ? R.string.title_file_unstar : R.string.title_file_star);
    menuItem.setIcon(message.isStarred ? R.drawable.ic_star_on_24dp : R.drawable.ic_star_white_24dp);
  }

  private PhotoView photoView;
  private ProgressBar downloadProgressBar;
  private MessageFileTile messageFileTile;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_file_type_image_viewer, container, false);
  }


  /**
   * Cleared in onDestroy, which cancels forwarding, starring and the view model streams together.
   */
  private CompositeSubscription compositeSubscription = new CompositeSubscription();

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    photoView = UiUtilities.getView(view, R.id.photo_pv);
    downloadProgressBar = UiUtilities.getView(view, R.id.image_file_download_pb);
    messageFileTile = UiUtilities.getView(view, R.id.viewer_message_file_tile);

    // Tapping anywhere on the photo closes the host activity.
    photoView.setOnViewTapListener((view1, x, y) -> getActivity().finish());
    if (fileMessage != null) {
      loadThumbnailImage();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Subscriptions are cancelled first, then the view model is unsubscribed and dropped.
    compositeSubscription.clear();
    if (viewModel != null) {
      viewModel.unSubscribe();
      viewModel = null;
    }
  }

  @Override
  protected void onImSessionConnected(ImSessionService imSessionService) {
    // Builds the view model for the current message and wires both of its streams before starting
    // it with subscribe.
    viewModel = new FileViewerViewModel(imSessionService.getTeamSession());
    viewModel.setMessage(fileMessage);
    compositeSubscription.add(
        viewModel.getConversationMessage()
            .subscribe(o -> bindMessageToTile(o))
    );
    compositeSubscription.add(
        viewModel.getUpdate().subscribe(o -> {
          // Update items are cast to Message; both the menu item and the local message's star flag
          // take the new state.
          Message message = (Message) o;
          onStarUnStarSuccess(message, starUnStarMenuItem);
          fileMessage.isStarred = message.isStarred;
        })
    );
    viewModel.subscribe();
  }

  private void loadThumbnailImage() {
    // The thumbnail URL is built from the account's server and the file's uuid.
    String server = SlimApp.get(getActivity()).preferences().getAccountServer();
    // The placeholder shows until the bitmap fades in, and the listener hides the progress bar
    // once the request completes.
    Glide.with(ImageViewerFragment.this)
        .load(Resources.getFileThumbnailUrl(server, fileMessage.metadata.uuid))
        .asBitmap()
        .placeholder(R.drawable.file_thumbnail_mask)
        .animate(R.anim.image_fade_in)
        .listener(new RequestCompleteListener<String, Bitmap>() {
          @Override
          public void onLoadComplete() {
            downloadProgressBar.setVisibility(View.GONE);
          }
        })
        .into(photoView);
  }

}
