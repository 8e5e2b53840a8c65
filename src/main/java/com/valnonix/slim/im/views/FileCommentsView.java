/*
 * Shows the comment thread under one target message, with a text field for sending new comments,
 * all driven by a CommentsViewModel. onFinishInflate must run before setViewModel, because the
 * subscriptions set up there use the list, text field and send button it looks up. setViewModel
 * moves the send-callback registration to the new model, drops the old subscriptions, then
 * subscribes to session status, the target message, arriving messages, send clicks and the initial
 * history load. The target message is inserted at adapter position 0 and the retrieved history
 * from position 1. onDetachedFromWindow detaches the adapter, clears the subscriptions and
 * unregisters the send callback.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessages;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.im.viewmodels.message.CommentsViewModel;
import com.valnonix.slim.im.viewmodels.message.MessageViewConfig;
import com.valnonix.slim.im.views.recyclerview.conversation.FileCommentAdapter;
import com.valnonix.slim.widgets.edit.SlimEditText;
import com.google.common.collect.ImmutableList;

import rx.android.schedulers.AndroidSchedulers;
import rx.android.view.ViewObservable;
import rx.subscriptions.CompositeSubscription;

public class FileCommentsView extends LinearLayout implements Conversation.SendMessageCallback {
  /**
   * Holds the subscriptions for the current view model only; they are cleared when the model is
   * swapped and when the view detaches.
   */
  private final CompositeSubscription compositeSubscriptions = new CompositeSubscription();
  private final FormattedDateBuilder dateBuilder = new FormattedDateBuilder(getContext());

  private FileCommentAdapter adapter;
  private RecyclerView commentsView;
  private SlimEditText messageTextView;
  private ImageButton sendMessageButton;

  private CommentsViewModel viewModel;

  public FileCommentsView(Context context) {
    super(context);
  }

  public FileCommentsView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FileCommentsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    commentsView = UiUtilities.getView(this, R.id.comment_list_rv);
    commentsView.setLayoutManager(layoutManager);

    adapter = new FileCommentAdapter(dateBuilder);
    commentsView.setAdapter(adapter);

    messageTextView = UiUtilities.getView(this, R.id.message_text_et);
    sendMessageButton = UiUtilities.getView(this, R.id.message_send_btn);

    // Only typed text is sent from this view, so the upload button is hidden.
    UiUtilities.getView(this, R.id.message_upload_btn).setVisibility(GONE);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    // Detaching the adapter lets the RecyclerView release the views it holds.
    commentsView.setAdapter(null);

    compositeSubscriptions.clear();

    if (viewModel != null) {
      viewModel.unregisterSendMessageListener(this);
    }
  }

  public void setViewModel(CommentsViewModel vm) {
    // A null model is ignored, leaving the current model and its subscriptions in place.
    if (vm != null) {
      // Unregistering the old model first keeps onMessageSent from being called by two models at
      // once.
      if (viewModel != null) {
        viewModel.unregisterSendMessageListener(this);
      }
      viewModel = vm;

      viewModel.registerSendMessageListener(this);

      // clear() unsubscribes everything but keeps the composite usable for the new subscriptions
      // added below.
      compositeSubscriptions.clear();

      compositeSubscriptions.add(
          viewModel.sessionStatusChange().subscribe(status -> dispatchSessionStatus(status)));

      // The target message goes to position 0, above the history inserted from position 1 in
      // onMessageRetrieved.
      compositeSubscriptions.add(
          vm.getTargetConversationMessage()
              .subscribe(msg -> adapter.add(0, msg),
                  throwable -> handleError(throwable)));

      compositeSubscriptions.add(vm.messageArrive().subscribe(adapter::add));

      // handle sending
      compositeSubscriptions.add(
          ViewObservable.clicks(sendMessageButton)
              .filter(e -> messageTextView.getText().length() > 0)
              .map(e -> {
                // The text is read before the field is cleared; the other order would send an
                // empty string. The filter above already drops clicks on an empty field.
                String text = messageTextView.getEscapedString();
                messageTextView.setText("");
                return text;
              })
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(vm::sendComments));

      MessageViewConfig config = new MessageViewConfig();
      config.viewType = MessageViewConfig.ViewType.Comments;
      config.combineable = false;

      vm.configure(config);

      // bindView ties this load to the view's attachment, so it is not tracked in
      // compositeSubscriptions.
      ViewObservable.bindView(
          this,
          vm.retrieveMessages(ConversationMessages.EMPTY_MESSAGE))
          .subscribe(this::onMessageRetrieved, throwable -> handleError(throwable));
    }
  }

  /**
   * Only the text field's enabled state changes; statuses with no case leave it as it was.
   */
  final void dispatchSessionStatus(SessionManager.SessionStatus status) {
    switch (status) {
      // enable UI
      case Opened:
        messageTextView.setEnabled(true);
        break;
      // disable UI
      case Opening:
      case ReOpening:
        messageTextView.setEnabled(false);
        break;
      case Failed:
        messageTextView.setEnabled(false);
        break;
    }
  }

  final void handleError(Throwable throwable) {
    Toast.makeText(getContext(), "Error: " + throwable, Toast.LENGTH_SHORT).show();
  }

  final void onMessageRetrieved(ImmutableList<ConversationMessage> messages) {
    // Sizing the array to the list lets toArray fill it directly.
    ConversationMessage[] wrappers = new ConversationMessage[messages.size()];

    adapter.addAll(1, messages.toArray(wrappers));
  }

  @Override
  public void onMessageSent(final Message message) {
    // post queues the adapter update and scroll onto the view's UI thread.
    post(() -> {
      adapter.updateSendStatus(message);

      // Scrolls to the last item, for example position 4 when the adapter holds 5 items.
      commentsView.smoothScrollToPosition(adapter.getItemCount() - 1);
    });
  }
}
