/*
 * Shows one conversation, chosen by the target id and type passed in the fragment arguments, and
 * drives pinning, file sending, message forwarding and sub-group creation from it. After the
 * activity is created it binds to the IM session service. On connection it waits for the first
 * team wakeup, looks up the conversation, then on the UI thread builds a ConversationViewModel,
 * subscribes to its message-action, file-pick and bottom-sheet streams, and hands it to the
 * message view. Sending a file runs from the picker sheet or camera, to the file editor dialog, to
 * upload, to sendMessage. Team events change the pin icon or are passed to the host's
 * TeamActionListener, and every Rx subscription shares one CompositeSubscription that is cleared
 * in onDestroyView.
 */
package com.valnonix.slim.im.ui.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.bumptech.glide.Glide;
import com.cocosw.bottomsheet.BottomSheet;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.valnonix.slim.R;
import com.valnonix.slim.common.models.Pinable;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.SearchConfig;
import com.valnonix.slim.common.models.file.ParcelFile;
import com.valnonix.slim.common.models.file.ProgressCallback;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.TeamEvent;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.EventController;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessageType;
import com.valnonix.slim.im.models.SimpleFile;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.activities.AbstractActivity;
import com.valnonix.slim.im.ui.activities.ControllableCallback;
import com.valnonix.slim.im.ui.activities.DrawerActivity;
import com.valnonix.slim.im.ui.activities.FileDetailActivity;
import com.valnonix.slim.im.ui.activities.FileEditorDialog;
import com.valnonix.slim.im.ui.activities.GroupCreationActivity;
import com.valnonix.slim.im.ui.activities.NavigationController;
import com.valnonix.slim.im.ui.activities.SearchActivity;
import com.valnonix.slim.im.ui.activities.ViewModeController;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.utils.FileUtils;
import com.valnonix.slim.im.utils.MediaUtils;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.viewmodels.message.ConversationViewModel;
import com.valnonix.slim.im.views.ConversationMessageView;
import com.valnonix.slim.im.views.FileUploaderView;
import com.valnonix.slim.widgets.sheetview.ImagePickerSheetView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * A simple {@link Fragment} subclass. Use the {@link ConversationMessageFragment#newInstance}
 * factory method to create an instance of this fragment.
 */
public class ConversationMessageFragment extends ImServiceBasedFragment
    implements EventController.TeamEventCallback, MenuItem.OnMenuItemClickListener,
    FileEditorDialog.ConfirmCallback, ControllableCallback {

  /**
   * Bundle key under which newInstance stores the ConversationContext and onCreate reads it back.
   */
  private static final String ARGUMENT_SECTION = "CONVERSATION_SECTION";
  /**
   * Request codes that onActivityResult and onRequestPermissionsResult switch on to tell apart the
   * results of the picker, camera, editor, search, group creation and permission flows.
   */
  private static final int REQUEST_PICK_FILE = 200;
  private static final int REQUEST_TAKE_PHOTO = 201;
  private static final int REQUEST_EDIT_FILE = 202;
  private static final int REQUEST_SEARCH_CONVERSATION = 203;
  private static final int REQUEST_CREATE_CONVERSATION = 204;
  private static final int REQUEST_STORAGE = 205;

  /**
   * Taken from the arguments in onCreate; used to look up the conversation, to select the
   * navigation entry and to match incoming team events. It stays null if the fragment was built
   * without arguments.
   */
  private ConversationContext conversationContext;
  private ConversationMessageView conversationView;
  private BottomSheetLayout fileBottomSheet;
  private FileEditorDialog fileEditorDialog;
  private FileUploaderView fileUploaderView;
  /**
   * Null until onConversationWakeup builds it, and null again after onDestroyView, which is why
   * onPinUnPinConversation checks it first.
   */
  private ConversationViewModel messageViewModel;
  /**
   * Last file prepared by showFileEditor; uploadFile sends this object after copying the edited
   * name into it.
   */
  private ParcelFile parcelFile;
  /**
   * Holds every Rx subscription, so one clear() in onDestroyView unsubscribes the session, lookup,
   * pin, upload and forward streams together.
   */
  private final CompositeSubscription subscriptions = new CompositeSubscription();
  /**
   * Set only when the host activity implements TeamActionListener; while null, handleTeamEvent
   * ignores every event.
   */
  private TeamActionListener actionListener;
  /**
   * Conversation title kept so the activity title can be restored when the image sheet leaves its
   * expanded state.
   */
  private CharSequence cachedActivityTitle;
  /**
   * Message picked for forward, view or sub-group actions; it is stored here because a forward
   * finishes later, in searchConversation, when the search result returns.
   */
  private ConversationMessage actionMessage;
  /**
   * Captured in onPrepareOptionsMenu and null until then, so each use checks it.
   */
  private MenuItem pinActionMenuItem;

  /**
   * Use this factory method to create a new instance of this fragment using the provided
   * parameters.
   *
   * @return A new instance of fragment {@link ConversationMessageFragment}.
   */
  public static ConversationMessageFragment newInstance(ConversationContext section) {
    // The context travels as a Parcelable argument, so it is restored with the fragment after
    // re-creation.
    ConversationMessageFragment fragment = new ConversationMessageFragment();
    Bundle args = new Bundle();
    args.putParcelable(ARGUMENT_SECTION, section);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * File the camera writes its photo into; set in dispatchTakePictureIntent and read in
   * processCapturePicture once the camera result comes back.
   */
  private File cameraImageFile = null;
  private final Logger logger = LoggerFactory.getLogger(ConversationMessageFragment.class);

  public ConversationMessageFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, conversationContext stays null.
    if (getArguments() != null) {
      conversationContext = getArguments().getParcelable(ARGUMENT_SECTION);
    }
    // Needed so that onPrepareOptionsMenu runs and the pin item can be found.
    setHasOptionsMenu(true);
    logger.info("onCreate");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_conversation, container, false);
    conversationView = UiUtilities.getView(rootView, R.id.device_admin_ll);
    fileUploaderView = UiUtilities.getView(rootView, R.id.conversation_file_uploader);
    fileBottomSheet = UiUtilities.getView(rootView, R.id.file_sheet);
    // While the sheet is showing, the expanded state switches the host into image-choosing mode
    // with an X icon and its own title, and any other showing state returns it to conversation
    // mode. Drawers stay disabled while the sheet shows and are enabled again once it is
    // dismissed. The casts require the host to be a DrawerActivity.
    fileBottomSheet.setOnSheetStateChangeListener(state -> {
      if (fileBottomSheet.isSheetShowing()) {
        DrawerActivity drawer = (DrawerActivity) getActivity();
        if (state == BottomSheetLayout.State.EXPANDED) {
          drawer.enterViewMode(ViewModeController.VIEW_MODE_CHOOSE_IMAGE);
          drawer.setNavigationIcon(MaterialMenuDrawable.IconState.X);
          drawer.setTitle(R.string.title_choose_image);
        } else {
          restoreConversationMode(drawer);
        }
        drawer.disableDrawers();
      } else {
        DrawerActivity drawer = (DrawerActivity) getActivity();
        restoreConversationMode(drawer);
        drawer.enableDrawers();
      }
    });

    return rootView;
  }

  private void restoreConversationMode(DrawerActivity drawer) {
    drawer.enterViewMode(ViewModeController.VIEW_MODE_CONVERSATION);
    drawer.setNavigationIcon(MaterialMenuDrawable.IconState.ARROW);
    // Before a conversation has loaded, the cached title is null, so it is replaced with an empty
    // string and setTitle never gets null.
    cachedActivityTitle = (cachedActivityTitle == null) ? "" : cachedActivityTitle;
    drawer.setTitle(cachedActivityTitle);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // findItem returns null when the menu holds no pin item; the listener is attached only when
    // the item exists.
    pinActionMenuItem = menu.findItem(R.id.menu_pin);
    if (pinActionMenuItem != null) {
      pinActionMenuItem.setOnMenuItemClickListener(this);
    }
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    boolean handled = false;
    // Any other item returns false, so normal menu handling still runs for it.
    if (item.getItemId() == R.id.menu_pin) {
      onPinUnPinConversation();
      handled = true;
    }
    return handled;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (conversationContext != null) {
      // Marks this context as the selected navigation entry; onDestroyView deselects it again.
      NavigationController.getInstance(getActivity()).selectContext(conversationContext);
    }
  }

  @Override
  public void onDestroyView() {
    // Clears any running pin animation and its action view before the view goes away.
    endAnimationForPinMenuItem();
    super.onDestroyView();
    // Unbinds, then clears the subscriptions so no session, lookup or upload callback touches the
    // torn-down view.
    unbindSession();
    subscriptions.clear();
    // Stops the model's own streams and detaches it from the view; nulling it makes later pin taps
    // do nothing.
    if (messageViewModel != null) {
      messageViewModel.unSubscribe();
      conversationView.setViewModel(null);
      messageViewModel = null;
    }
    NavigationController.getInstance(getActivity()).deselectContext(conversationContext);

    // Matches registerNotificationController in onImSessionConnected, so team events stop arriving
    // here.
    deRegisterNotificationController(this);
    logger.info("onDestroyView");
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Requires the host to be an AbstractActivity; this fragment becomes its control callback.
    AbstractActivity activity = (AbstractActivity) getActivity();
    activity.setControlCallback(this);
    fileEditorDialog = new FileEditorDialog(activity);
    fileEditorDialog.setConfirmCallback(this);
    // Bound last, after the editor dialog exists; the connection starts the chain that leads
    // through onImSessionConnected to onTeamWakeup.
    bindSession();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    logger.info("onDestroy");
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    // Only a host that implements the interface gets group-left and profile-update calls.
    if (activity instanceof TeamActionListener) {
      actionListener = (TeamActionListener) activity;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    actionListener = null;
  }

  @Override
  public void onImSessionConnected(ImSessionService sessionService) {
    registerNotificationController(this);
    // take(1) makes only the first wakeup trigger the conversation lookup. The subscription is
    // made before the wakeup service action is started.
    subscriptions.add(sessionService.teamWakeup()
        .take(1)
        .subscribe(o -> onTeamWakeup(o)));
    startService("com.valnonix.slim.im.service.ACTION_WAKEUP_TEAM_SESSION");
  }

  final void onTeamWakeup(TeamSession session) {
    logger.info("team is available: {}", session);
    // conversationContext must be non-null here, since its id and type select the conversation.
    long targetId = conversationContext.getTargetId();
    PinableTargetType targetType = conversationContext.getTargetType();
    subscriptions.add(session.conversationManager()
        .getConversation(targetId, targetType)
        .subscribe(o -> onConversationWakeup(o)));
  }

  final void onConversationWakeup(Conversation conversation) {
    // UI work is posted to uiHandler and runs there instead of on the emitting thread.
    uiHandler.post(() -> {
      logger.info("conversation {} is available", conversation);
      logger.info("Let's rock and roll!!!\uD83D\uDE04, --> '{}'", conversation.getName());
      // The fragment may have been removed before the lookup finished; returning early keeps
      // getActivity() and the view from being used after that.
      if (!isAdded()) {
        logger.info("conversation {} is available, but fragment is not added", conversation);
        return;
      }
      // The pin icon is set only for target types that enablePinState accepts.
      if (enablePinState(conversation)) {
        setPinUnpinStateImmediate(conversation.isPinned());
      }
      cachedActivityTitle = AccountUtils.getFormattedConversationName(getActivity(), conversation);
      getActivity().setTitle(cachedActivityTitle);
      messageViewModel = new ConversationViewModel(getTeamSession(), conversation);
      // Drops the earlier lookup subscriptions and any streams from a previous model before the
      // new model's streams are added.
      subscriptions.clear();
      subscriptions.add(messageViewModel.messageAction().subscribe(o -> doActionOnMessage(o)));
      subscriptions.add(messageViewModel.filePick().subscribe(o -> showFileSheetView(o)));
      subscriptions.add(messageViewModel.bottomSheetShown().subscribe(o -> showBottomSheet(o)));
      // The three streams are wired first, then the model is subscribed, then it is bound to the
      // view.
      messageViewModel.subscribe();
      conversationView.setViewModel(messageViewModel);
    });
  }

  /**
   * Check if given conversation is pinnable, if not, disable pin menu item.
   *
   * @return return true if given pinnable is valid and can be pinned else false to disable
   * pin menu item
   */
  private boolean enablePinState(Pinable pinable) {
    // Channel, Group and User show the pin item and return true. Every other target type hides the
    // item and returns false, so the caller skips setting its icon.
    boolean enabled = true;
    switch (pinable.getTargetType()) {
      case Channel:
      case Group:
      case User:
        if (pinActionMenuItem != null) {
          pinActionMenuItem.setVisible(true);
        }
        break;
      default:
        enabled = false;
        if (pinActionMenuItem != null) {
          pinActionMenuItem.setVisible(false);
        }
        break;
    }
    return enabled;
  }

  private void startAnimationForPinMenuItem(@NonNull final Pinable pinable) {
    if (pinActionMenuItem != null) {
      // Plays a scale animation on an inflated ImageView set as the item's action view. While that
      // action view exists, updatePinnedStateOrNot defers. When the animation ends, the view is
      // removed and the icon is set from pinable's state at that moment.
      Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.action_item_scale);
      LayoutInflater inflater = LayoutInflater.from(getContext());
      animation.setAnimationListener(new SimpleAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
          pinActionMenuItem.setActionView(null);
          setPinUnpinStateImmediate(pinable.isPinned());
        }
      });

      ImageView imageView = (ImageView) inflater.inflate(R.layout.action_layout_pin_unpin, null);
      // For example, with isPinned() true the animated image is ic_action_unpin.
      imageView.setImageResource(pinable.isPinned() ? R.drawable.ic_action_unpin : R.drawable.ic_action_pin);
      imageView.startAnimation(animation);
      pinActionMenuItem.setActionView(imageView);
    }
  }

  private void endAnimationForPinMenuItem() {
    if (pinActionMenuItem != null) {
      // Does nothing when no animation view is set.
      View view = pinActionMenuItem.getActionView();
      if (view != null) {
        view.clearAnimation();
        pinActionMenuItem.setActionView(null);
      }
    }
  }

  final void updatePinnedStateOrNot(boolean pinned) {
    if (pinActionMenuItem != null && pinActionMenuItem.getActionView() != null) {
      // do nothing if menu item has an action view, will update pin/un pin state when
      // animation is finished
      return;
    }
    setPinUnpinStateImmediate(pinned);
  }

  private void setPinUnpinStateImmediate(boolean pinned) {
    if (pinActionMenuItem != null) {
      // For example, pinned true gives ic_action_pin with the title action_pin_unpin_unpin, and
      // false gives ic_action_unpin with action_pin_unpin_pin.
      pinActionMenuItem.setIcon(pinned ? R.drawable.ic_action_pin : R.drawable.ic_action_unpin);
      pinActionMenuItem.setTitle(pinned ? R.string.action_pin_unpin_unpin : R.string.action_pin_unpin_pin);
    }
  }

  private void onPinUnPinConversation() {
    if (messageViewModel != null) {
      // Ends any earlier animation first, so a repeated tap restarts the animation rather than
      // stacking two action views.
      endAnimationForPinMenuItem();
      startAnimationForPinMenuItem(messageViewModel.conversation);
      // The result is reduced to its pinned flag. If the animation is still running, the icon
      // update waits for onAnimationEnd. Errors are only logged.
      subscriptions.add(messageViewModel.pinOrUnPin()
          .map(result -> result.isPinned())
          .subscribe(o -> updatePinnedStateOrNot(o),
            err -> logger.error("onPinUnPinConversation", err)));
    }
  }

  private boolean checkNeedsPermission() {
    // Below JELLY_BEAN this is always false, so the sheet opens without a check. From JELLY_BEAN
    // on, it is true while write access to external storage is not granted.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
        && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
  }


  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void requestStoragePermission() {
    // Either way, write access is requested under REQUEST_STORAGE, the code that
    // onRequestPermissionsResult matches.
    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      ActivityCompat.requestPermissions(
          getActivity(),
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          REQUEST_STORAGE);
    } else {
      ActivityCompat.requestPermissions(
          getActivity(),
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          REQUEST_STORAGE);
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (requestCode == REQUEST_STORAGE) {
      // The sheet opens only when exactly one result came back and it is a grant; anything else
      // shows a toast instead.
      if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        showSheetView();
      } else {
        Toast.makeText(getContext(), "Sheet is useless without access to external storage :/", Toast.LENGTH_SHORT).show();
      }
    } else {
      // Other request codes are left to the superclass.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  private void showSheetView() {
    Context context = getContext();
    // Shows at most 30 images. The camera and picker tiles appear only when MediaUtils can build
    // the matching intent, and Glide loads each thumbnail center-cropped.
    ImagePickerSheetView sheetView =
        new ImagePickerSheetView.Builder(context)
            .setMaxItems(30)
            .setShowCameraOption(
                MediaUtils.createCameraIntent(context) != null)
            .setShowPickerOption(
                MediaUtils.createPickIntent(context) != null)
            .setImageProvider((imageView, imageUri, size) ->
                Glide.with(this).load(imageUri).centerCrop().crossFade().into(imageView))
            .setOnTileSelectedListener(selectedTile -> {
              // The sheet is dismissed before any tile is handled, so the camera, picker or editor
              // opens over the conversation view.
              fileBottomSheet.dismissSheet();
              if (selectedTile.isCameraTile()) {
                dispatchTakePictureIntent();
              } else if (selectedTile.isPickerTile()) {
                startActivityForResult(MediaUtils.createPickIntent(context), REQUEST_PICK_FILE);
              } else if (selectedTile.isImageTile()) {
                showFileEditor(selectedTile.getImageUri(), selectedTile.getMetadata());
              }
            })
            .setTitle(R.string.sub_title_choose_image)
            .create();
    // wait Keyboard animation => then show up
    ViewUtils.hideKeyboard(getActivity());
    uiHandler.postDelayed(() -> fileBottomSheet.showWithSheetView(sheetView), 200);
  }

  /**
   * The emitted data is not used; the sheet opens only once storage permission is in place.
   */
  final void showFileSheetView(Object data) {
    if (checkNeedsPermission()) {
      requestStoragePermission();
    } else {
      showSheetView();
    }
  }

  final void showBottomSheet(final ConversationMessage message) {
    // The chosen sheet item goes back to the message view together with the message that opened
    // the sheet.
    BottomSheet.Builder builder = new BottomSheet.Builder(getActivity())
        .listener((dialog, which) -> {
          conversationView.onSheetItemSelected(which, message);
        });
    conversationView.buildBottomSheet(builder, message).show();
  }

  @Override
  public boolean onBackPressing() {
    boolean handled = false;
    // Back is consumed only while the file sheet shows; otherwise false lets normal back handling
    // run.
    if (fileBottomSheet.isSheetShowing()) {
      fileBottomSheet.dismissSheet();
      handled = true;
    }
    return handled;
  }

  private File createImageFile() throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(new Date());
    String imageFileName = "Slim android upload(" + timeStamp + "_";
    File storageDir = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES);
    return File.createTempFile(
        imageFileName,  /* prefix */
        ".jpeg",         /* suffix */
        storageDir      /* directory */
    );
  }

  private void dispatchTakePictureIntent() {
    Intent takePictureIntent = MediaUtils.createCameraIntent(getContext());
    // A null intent means no camera can be used, and nothing happens.
    if (takePictureIntent != null) {
      try {
        cameraImageFile = createImageFile();
      } catch (IOException e) {
        // If the file cannot be created, the camera is never started and cameraImageFile keeps
        // whatever it held before.
        logger.error("dispatchTakePictureIntent", e);
        Toast.makeText(getActivity(), "create image file failed: " + e, Toast.LENGTH_SHORT).show();
        return;
      }
      // Continue only if the File was successfully created
      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
          Uri.fromFile(cameraImageFile));
      // EXTRA_OUTPUT makes the camera write into cameraImageFile, so the result is read from that
      // file rather than from the returned intent.
      startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The result intent may be null, as with camera results, so the URI is read null-safely.
    Uri uri = (data == null) ? null : data.getData();
    // Results other than RESULT_OK are ignored for every request code.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case REQUEST_TAKE_PHOTO:
          // No break: the photo case falls through into the pick case, so the gallery URI of the
          // captured image goes to showFileEditor.
          uri = processCapturePicture();
        case REQUEST_PICK_FILE:
          showFileEditor(uri, null);
          break;
        case REQUEST_EDIT_FILE:
          // Uploads only when a file was prepared and the editor returned its SimpleFile under
          // "parcel_file".
          if (parcelFile != null && data != null) {
            SimpleFile simpleFile = data.getParcelableExtra("parcel_file");
            uploadFile(simpleFile);
          }
          break;
        case REQUEST_SEARCH_CONVERSATION:
          // The search result names the conversation that actionMessage is forwarded to.
          searchConversation(data);
          break;
        case REQUEST_CREATE_CONVERSATION: {
          // The intent returned by group creation is started as it is.
          getActivity().startActivity(data);
          break;
        }
        default:
          break;
      }
    }
  }

  private void searchConversation(Intent data) {
    if (data != null) {
      ConversationProfile profile = data.getParcelableExtra("search_result_extra");
      // Looks up the chosen conversation, forwards actionMessage into it through the view model,
      // and switches to the main thread so the snackbars can be shown. This needs a
      // "search_result_extra" profile and a live messageViewModel.
      subscriptions.add(getTeamSession().conversationManager()
          .getConversation(profile.getTargetId(), profile.getTargetType())
          .flatMap(conversation -> messageViewModel.forwardMessage(actionMessage, conversation))
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(message -> forwardMessageSuccess(message), throwable -> forwardMessageFailed(throwable)));
    }
  }

  private void uploadFile(SimpleFile simpleFile) {
    // The uploader view is raised over the conversation while the upload runs; onFileUploadFail
    // brings the conversation view back.
    fileUploaderView.bringToFront();
    ProgressCallback progressCallback = new SimpleCallback();
    if (parcelFile != null) {
      // The name edited in the dialog replaces the file's own name before the upload starts.
      parcelFile.name = simpleFile.name;
    }
    fileUploaderView.initWithHolder(new FileUploaderView.FileUploadHolder(parcelFile, progressCallback));
    // A successful upload is handed to onFileUploaded, which sends it as a message; failure goes
    // to onFileUploadFail.
    subscriptions.add(messageViewModel.uploadFile(parcelFile, progressCallback)
        .subscribe(file -> onFileUploaded(file),
            throwable -> onFileUploadFail(throwable)));
  }

  private void showFileEditor(Uri fileUri, ImagePickerSheetView.ImagePickerTile.Metadata metadata) {
    // Metadata is null for camera and picker results and present for tiles chosen in the sheet. If
    // the file cannot be opened, a toast is shown and parcelFile keeps its earlier value.
    if (metadata == null) {
      try {
        parcelFile = FileUtils.generateFileFromUri(getContext(), fileUri);
      } catch (FileNotFoundException e) {
        Toast.makeText(getActivity(), "open file failed: " + e, Toast.LENGTH_SHORT).show();
        return;
      }
    } else {
      try {
        parcelFile = FileUtils.generateFileWithMeta(getContext(), fileUri, metadata);
      } catch (FileNotFoundException e) {
        Toast.makeText(getActivity(), "open file failed: " + e, Toast.LENGTH_SHORT).show();
        return;
      }
    }
    // The dialog edits a SimpleFile copy whose extension comes from the file name; confirming
    // calls onConfirmed, which uploads.
    SimpleFile simpleFile = new SimpleFile();
    simpleFile.name = parcelFile.name;
    simpleFile.extension = MediaUtils.getFileExtension(parcelFile.name);
    simpleFile.thumbnailUri = parcelFile.thumbnailUri;
    fileEditorDialog.bindModel(simpleFile).show();
  }

  @Override
  public void onConfirmed(SimpleFile simpleFile) {
    uploadFile(simpleFile);
  }

  final void forwardMessageFailed(Throwable throwable) {
    ViewUtils.getSnackBar(conversationView, R.string.message_forward_failed, Snackbar.LENGTH_SHORT).show();
  }

  final void forwardMessageSuccess(ConversationMessage conversationMessage) {
    ViewUtils.getSnackBar(conversationView, R.string.message_forward_success, Snackbar.LENGTH_SHORT).show();
  }

  private Uri processCapturePicture() {
    ContentResolver contentResolver = getContext().getContentResolver();
    // Adds the captured file to the gallery as a jpeg and returns the URI that showFileEditor
    // opens.
    return FileUtils.addImageToGallery(contentResolver, "jpeg", cameraImageFile);
  }

  final void onFileUploaded(ParcelFile parcelFile) {
    messageViewModel.sendMessage(parcelFile);
  }

  final void onFileUploadFail(Throwable ex) {
    conversationView.bringToFront();
    // The toast shows the failure's cause, not the failure itself.
    Toast.makeText(getActivity(), "upload failed: " + ex.getCause(), Toast.LENGTH_SHORT).show();
  }

  @Override
  public void handleTeamEvent(TeamEvent event) {
    // Events are dropped when no host listener exists, even the pin events that only touch the
    // menu.
    if (actionListener != null) {
      switch (event.getOperateType()) {
        case UPDATE:
          onUpdateProfile(event);
          break;
        case LEAVE:
          onLeftGroup(event);
          break;
        case UNSTAR:
        case STAR:
          onStarUnStarConversation(event);
          break;
        default:
          break;
      }
    }
  }

  private void onStarUnStarConversation(TeamEvent event) {
    // Acts only while attached, and only for events about this conversation; the icon update runs
    // on the UI thread.
    if (isAdded() && isCurrentTarget(event)) {
      // STAR maps to pinned true and UNSTAR to false, deferred if a pin animation is still
      // running.
      uiHandler.post(() -> updatePinnedStateOrNot(event.getOperateType() == TeamEvent.OperateType.STAR));
    }
  }

  private void onLeftGroup(TeamEvent event) {
    if (isAdded() && isCurrentTarget(event)) {
      // left group
      uiHandler.postDelayed(actionListener::onGroupLeft, 200);
    }
  }

  private void onUpdateProfile(TeamEvent event) {
    if (isAdded() && isCurrentTarget(event)) {
      // update group profile
      uiHandler.post(() -> actionListener.onGroupProfileUpdate(event.getGroupProfile()));
    }
  }

  private boolean isCurrentTarget(TeamEvent event) {
    // Matches when the target ids are equal and the two target types have the same string form.
    return event.getTargetId() == conversationContext.getTargetId()
        && event.getTargetType().toString().equals(conversationContext.getTargetType().toString());
  }

  /**
   * Progress reporter for one upload; each update is posted to the UI thread and shown by
   * fileUploaderView.
   */
  class SimpleCallback implements ProgressCallback {

    /**
     * Set by cancel() and read back through isCanceled(); nothing resets it, so one callback
     * serves a single upload.
     */
    boolean isCanceled = false;

    private SimpleCallback() {
    }

    @Override
    public void onProgressUpdate(long current, long total) {
      // The long byte counts are cast to int for the view.
      uiHandler.post(() -> fileUploaderView.uploadProgress((int) current, (int) total));
    }

    @Override
    public void cancel() {
      isCanceled = true;
    }

    @Override
    public boolean isCanceled() {
      return isCanceled;
    }
  }

  final void doActionOnMessage(Intent action) {
    // Actions are keyed by string; any other action does nothing.
    switch (action.getAction()) {
      case "action_forward_message": {
        actionMessage = action.getParcelableExtra("conversation_message_extra");
        // Opens a category search whose result returns under REQUEST_SEARCH_CONVERSATION and
        // triggers the forward.
        SearchConfig config = new SearchConfig(33);
        SearchActivity.categorySearchForResult(ConversationMessageFragment.this, config, REQUEST_SEARCH_CONVERSATION);
        break;
      }
      case "action_view_file": {
        actionMessage = action.getParcelableExtra("conversation_message_extra");
        // Only File and Comment messages open the file detail screen.
        if (actionMessage.type == ConversationMessageType.File || actionMessage.type == ConversationMessageType.Comment) {
          FileDetailActivity.viewFileDetail(getActivity(), conversationContext, actionMessage);
        }
        break;
      }
      case "action_create_sub_group": {
        // jump to new group Activity..
        actionMessage = action.getParcelableExtra("conversation_message_extra");
        // The new group is named from the message summary and takes the message's target type. The
        // result returns under REQUEST_CREATE_CONVERSATION, whose intent is then started.
        GroupProfile profile = new GroupProfile();
        profile.name = getFormattedSubGroupName(actionMessage);
        profile.type = actionMessage.message.targetType;
        GroupCreationActivity.createGroupWithResult(this, REQUEST_CREATE_CONVERSATION, profile, actionMessage.id());
        getActivity().overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
        break;
      }
    }
  }

  private String getFormattedSubGroupName(ConversationMessage message) {
    String messageSummary = message.content;
    // File messages use their file name instead of the text content as the summary.
    if (message.type == ConversationMessageType.File) {
      messageSummary = message.message.asFile().metadata.fileName;
    }
    return getActivity().getResources().getString(R.string.new_sub_group_name_fmt, messageSummary);
  }

  /**
   * Empty start and repeat handlers, so subclasses only need to supply onAnimationEnd.
   */
  private static abstract class SimpleAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
  }

  /**
   * Implemented by the host activity to react when the user leaves this group or when its profile
   * changes.
   */
  public interface TeamActionListener {

    void onGroupLeft();

    void onGroupProfileUpdate(GroupProfile profile);

  }

}
