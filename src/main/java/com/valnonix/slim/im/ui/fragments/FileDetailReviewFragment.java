/*
 * Shows one file message, or the file that a comment message belongs to, together with its
 * comments, and offers star/unstar, forward and download actions from the options menu. The
 * message and conversation context arrive as fragment arguments. Creating the options menu binds
 * the IM session, and once it connects the conversation is looked up and a CommentsViewModel is
 * built around it, which every menu action needs before it does anything. All Rx subscriptions are
 * collected in one CompositeSubscription cleared in onDestroy, and the handlers that touch views
 * observe on the main thread. Forwarding goes through a search screen whose chosen conversation
 * profile comes back through onActivityResult.
 */
package com.valnonix.slim.im.ui.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.SearchConfig;
import com.valnonix.slim.common.models.im.ConversationProfile;
import com.valnonix.slim.common.models.message.FileMessage;
import com.valnonix.slim.common.models.message.Message;
import com.valnonix.slim.commonui.swipeback.SwipeBack;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.models.ConversationMessage;
import com.valnonix.slim.im.models.ConversationMessageType;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.activities.AbstractActivity;
import com.valnonix.slim.im.ui.activities.SearchActivity;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.viewmodels.message.CommentsViewModel;
import com.valnonix.slim.im.views.FileCommentsView;

import net.simonvt.menudrawer.MenuDrawer;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

import java.io.File;
import java.io.IOException;

public class FileDetailReviewFragment extends ImServiceBasedFragment {

    private static final String ARG_CONVERSATION_MESSAGE = "conversation_message";
    private static final String ARG_CONVERSATION_CONTEXT = "conversation_context";

    /**
     * Request code passed to the search screen and matched again in onActivityResult to start
     * forwarding.
     */
    private static final int REQUEST_SEARCH_CONVERSATION = 1;

    private FileCommentsView fileCommentsView;

    private ConversationMessage message;
    private ConversationContext context;

    /**
     * Every subscription this fragment starts is added here, so onDestroy can cancel them all in
     * one call.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();
    /**
     * Stays null until onConversationWakeup runs, so each action handler checks it and does
     * nothing if the session has not connected yet.
     */
    private CommentsViewModel commentsViewModel;
    /**
     * Assigned only when a message is present while the menu is built; the view model's update
     * stream later rewrites its title and icon.
     */
    private MenuItem starUnStarMenuItem;

    /**
     * Both values are parceled into the arguments rather than fields, so onCreate can read them
     * back after the fragment is recreated.
     */
    public static FileDetailReviewFragment newInstance(ConversationContext context, ConversationMessage message) {
        FileDetailReviewFragment instance = new FileDetailReviewFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_CONVERSATION_CONTEXT, context);
        args.putParcelable(ARG_CONVERSATION_MESSAGE, message);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called at all, and that callback is where the
        // session gets bound.
        setHasOptionsMenu(true);

        // Without arguments, message and context stay null; onImSessionConnected still reads
        // context.
        if (getArguments() != null) {
            this.message = getArguments().getParcelable(ARG_CONVERSATION_MESSAGE);
            this.context = getArguments().getParcelable(ARG_CONVERSATION_CONTEXT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_viewer, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.fileCommentsView = UiUtilities.getView(view, R.id.file_comments_view);

        Activity mainActivity = this.getActivity();
        // Only AbstractActivity hosts expose a SwipeBack; the listener lets the swipe-back drag
        // start only when the touched view is this fragment's root view, not one of its children.
        if (mainActivity instanceof AbstractActivity) {
            SwipeBack swipeBack = ((AbstractActivity) mainActivity).getSwipeBack();
            swipeBack.setOnInterceptMoveEventListener(new MenuDrawer.OnInterceptMoveEventListener() {
                @Override
                public boolean isViewDraggable(View v, int dx, int x, int y) {
                    return v == view;
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_file_actions, menu);

        if (message != null) {
            this.starUnStarMenuItem = menu.findItem(R.id.menu_star_unstar);
            // Sets the star title and icon from the message's current flag, before any view model
            // exists.
            prepareStarStatus(starUnStarMenuItem);
        }

        super.onCreateOptionsMenu(menu, inflater);

        // Binding here ties the session to the menu's lifetime, since onDestroyOptionsMenu unbinds
        // it; onImSessionConnected therefore only follows menu creation.
        bindSession();
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        unbindSession();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the three handled items; any other item is left to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_star_unstar:
                onStarUnStarMessage();
                break;
            case R.id.menu_share:
                onShareMessage();
                break;
            case R.id.menu_download:
                onDownloadFile();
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

        // Only the forward-search request is handled; other request codes are ignored.
        switch (requestCode) {
            case REQUEST_SEARCH_CONVERSATION:
                searchConversation(data);
                break;
        }
    }

    private void searchConversation(Intent data) {
        // Both conditions are needed: an intent must have come back and the view model must exist
        // to forward through.
        if (data != null && commentsViewModel != null) {
            // The chosen target comes from the "search_result_extra" extra; forwardMessage emits
            // the sent message on success or an error otherwise.
            ConversationProfile profile = data.getParcelableExtra("search_result_extra");

            compositeSubscription.add(
                    commentsViewModel.forwardMessage(profile)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    new Action1() {
                                        // The raw Action1 type means the argument arrives as
                                        // Object and is cast back to Message here.
                                        @Override
                                        public void call(Object msg) {
                                            forwardMessageSuccess((Message)msg);
                                        }
                                    },
                                    new Action1() {
                                        @Override
                                        public void call(Object t) {
                                            forwardMessageFailed((Throwable)t);
                                        }
                                    })
            );
        }
    }

    /*package*/ void forwardMessageFailed(Throwable t) {
        ViewUtils.getSnackBar(fileCommentsView, R.string.message_forward_failed, Snackbar.LENGTH_SHORT).show();
    }

    /*package*/ void forwardMessageSuccess(Message msg) {
        ViewUtils.getSnackBar(fileCommentsView, R.string.message_forward_success, Snackbar.LENGTH_SHORT).show();
    }

    private void onShareMessage() {
        // 33: search category used to pick the forward target
        SearchActivity.categorySearchForResult(this, new SearchConfig(33), REQUEST_SEARCH_CONVERSATION);
    }

    /**
     * Flow: the view model yields a token string, map turns it into a DownloadManager request
     * using the token as the URI, then on the main thread a toast is shown and the request is
     * enqueued. Because map comes before observeOn, createRequest runs on whatever thread emits
     * the token. An IllegalArgumentException thrown by downloadFileName inside map reaches
     * handleError.
     */
    private void onDownloadFile() {
        if (commentsViewModel != null) {
            compositeSubscription.add(commentsViewModel.getDownloadToken()
                    .map(new Func1<String, DownloadManager.Request>() {
                        @Override
                        public DownloadManager.Request call(String token) {
                            return createRequest(token, getTargetMessage());
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new Action1<DownloadManager.Request>() {
                        @Override
                        public void call(DownloadManager.Request r) {
                            Toast.makeText(getActivity(), "ask for downloading", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .subscribe(
                            new Action1<DownloadManager.Request>() {
                                @Override
                                public void call(DownloadManager.Request r) {
                                    enqueueRequest(r);
                                }
                            },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable t) {
                                    handleError(t);
                                }
                            }));
        }
    }

    private void onStarUnStarMessage() {
        if (commentsViewModel != null) {
            // The success callback is empty because the new star state arrives through the
            // getUpdate subscription made in onConversationWakeup.
            compositeSubscription.add(commentsViewModel.starMessage()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Action1<Message>() {
                                @Override
                                public void call(Message message) {
                                }
                            },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable t) {
                                    handleError(t);
                                }
                            }));
        }
    }

    private void prepareStarStatus(MenuItem item) {
        Message m = getTargetMessage();
        onStarUnStarSuccess(m, item);
    }

    /**
     * A Comment-type message resolves to its parent, so starring and downloading act on the
     * commented file rather than on the comment itself; message must be non-null here.
     */
    private Message getTargetMessage() {
        return message.type == ConversationMessageType.Comment
                ? this.message.message.asComment().parentMessage
                : this.message.message;
    }

    /**
     * Starred shows the "unstar" title with the filled star icon; unstarred shows the "star" title
     * with the white icon.
     */
    private void onStarUnStarSuccess(Message msg, MenuItem item) {
        item.setTitle(msg.isStarred ? R.string.title_file_unstar : R.string.title_file_star);
        item.setIcon(msg.isStarred ? R.drawable.ic_star_on_24dp : R.drawable.ic_star_white_24dp);
    }

    /**
     * asFile assumes the target is a file message; the file name is used as both title and
     * description, the file lands in the public Downloads directory, and the notification stays
     * visible after completion.
     */
    private DownloadManager.Request createRequest(String token, Message message) {
        FileMessage msg = message.asFile();
        return new DownloadManager.Request(Uri.parse(token))
                .setTitle(msg.metadata.fileName)
                .setDescription(msg.metadata.fileName)
                .setMimeType(msg.metadata.mimeType)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName(msg.metadata.fileName))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    }

    /**
     * Resolves the name against Downloads and rejects it unless the canonical path stays inside
     * it. With "report.pdf" the path is Downloads/report.pdf and passes; with "../x" it resolves
     * next to Downloads and throws. The separator is appended so a sibling such as "Downloads2"
     * does not match the "Downloads" prefix. On success the name is returned unchanged.
     */
    private static String downloadFileName(String fileName) {
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, fileName).getCanonicalPath();
            if (!targetPath.startsWith(basePath + File.separator)) {
                throw new IllegalArgumentException("Invalid file name: " + fileName);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + fileName, e);
        }
        return fileName;
    }

    /*package*/ void enqueueRequest(DownloadManager.Request r) {
        Toast.makeText(getActivity(),"begin to download...",Toast.LENGTH_SHORT).show();
        DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(r);
    }

    /*package*/ void handleError(Throwable t) {
        Toast.makeText(getActivity(), "Error: " + t, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onImSessionConnected(ImSessionService sessionService) {
        // With no team session, nothing is subscribed and commentsViewModel stays null, so the
        // menu actions do nothing.
        if (getTeamSession() != null) {
            long targetId = context.getTargetId();
            PinableTargetType targetType = context.getTargetType();

            compositeSubscription.add(
                    getTeamSession().conversationManager().getConversation(targetId, targetType)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Conversation>() {
                                @Override
                                public void call(Conversation conversation) {
                                    onConversationWakeup(conversation);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable t) {
                                    handleError(t);
                                }
                            })
            );
        }
    }

    /*package*/ void onConversationWakeup(Conversation conversation) {
        // Each update from the view model refreshes the menu item and copies the star flag onto
        // the target message, so a later prepareStarStatus shows the new state.
        this.commentsViewModel = new CommentsViewModel(getTeamSession(), conversation, message);

        compositeSubscription.add(
                commentsViewModel.getUpdate()
                        .subscribe(new Action1<Message>() {
                                       @Override
                                       public void call(Message msg) {
                                           onStarUnStarSuccess(msg, starUnStarMenuItem);
                                           getTargetMessage().isStarred = msg.isStarred;
                                       }
                                   }));

        // The view gets the model before subscribe() starts it.
        fileCommentsView.setViewModel(commentsViewModel);
        commentsViewModel.subscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear() cancels every pending subscription; the view model is unsubscribed separately,
        // only if it was ever created.
        compositeSubscription.clear();

        if (this.commentsViewModel != null) {
            commentsViewModel.unSubscribe();
        }
    }
}
