/*
 * Shows a scrollable list of conversation items and keeps it in step with a view model's streams,
 * with a floating action menu that hides and reappears as the list scrolls. Incoming lists, single
 * items and update notices are sent as Messages to SlimBoxHandler on a background HandlerThread.
 * The handler decides which change each one implies (insert, in-place update, move to top,
 * removal, full reload or batch append) and passes a SlimBoxHolder describing it to
 * notifyDataSetChanged, which posts the adapter change to the UI thread. A one-slot blocking queue
 * links the two threads: the handler fills the slot before working out a change, and the UI thread
 * empties it once the change is applied, so the next message is not examined until the adapter
 * reflects the previous one. The handler thread is created on attach and quit on detach, so the
 * update entry points need the view attached.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.PinableItem;
import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.Event;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.FolderSession;
import com.valnonix.slim.im.core.MailboxSession;
import com.valnonix.slim.im.models.SlimBoxItem;
import com.valnonix.slim.im.ui.FormattedDateBuilder;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.viewmodels.ConversationMgrViewModel;
import com.valnonix.slim.im.viewmodels.SlimBoxViewModel;
import com.valnonix.slim.im.viewmodels.UpdateParams;
import com.valnonix.slim.im.viewmodels.mail.FolderConversationViewModel;
import com.valnonix.slim.im.views.recyclerview.EndlessRecyclerScrollListener;
import com.valnonix.slim.im.views.recyclerview.RecyclerItemClickListener;
import com.valnonix.slim.im.views.recyclerview.SlimDividerDecoration;
import com.valnonix.slim.im.views.recyclerview.slimbox.SlimBoxAdapter;
import com.valnonix.slim.im.views.recyclerview.slimbox.SlimBoxHolder;
import com.github.clans.fab.FloatingActionMenu;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.android.view.OnClickEvent;
import rx.android.view.ViewObservable;

/**
 * Acts as its own item-click and load-more listener for the list, so row taps and paging requests
 * arrive through onItemClick and onLoadMore.
 */
@SuppressWarnings("unused")
public class SlimBoxMessageView extends FrameLayout implements RecyclerItemClickListener.OnItemClickListener, EndlessRecyclerScrollListener.OnLoadMoreListener
{
    private final static Logger logger = LoggerFactory.getLogger(SlimBoxMessageView.class.getSimpleName());

    /**
     * Message.what codes read by SlimBoxHandler.handleMessage: one active conversation, an
     * UpdateParams notice, a whole list, and a redraw of existing rows.
     */
    private static final int ACTION_ADD_ITEM = 0;
    private static final int ACTION_SORT_ITEMS = 1;
    private static final int ACTION_ADD_ITEMS = 2;
    private static final int ACTION_UPDATE_ITEMS = 3;
    /**
     * postDelayed reads this value as milliseconds, so reloads, removals, moves and inserts are
     * applied 200 ms after being queued.
     */
    private static final int UPDATE_DELAY_MS = 200;
    /**
     * Minimum vertical distance in pixels for a single onScrolled step before actionMenuScroller
     * hides or shows the menu button.
     */
    private static final int ACTION_BUTTON_SCROLL_OFFSET_Y = 4;

    private ConversationMgrViewModel viewModel;
    private SlimBoxAdapter adapter;
    private FloatingActionMenu actionMenu;
    private EndlessRecyclerScrollListener endlessRecyclerScrollListener;

    /**
     * True from the moment onLoadMore appends the placeholder until a batch append or onError
     * clears it, so only one page request is started at a time; compareAndSet makes the check and
     * the set one step.
     */
    private final AtomicBoolean loadingMore = new AtomicBoolean(false);
    /**
     * A field initializer runs after the superclass constructor, so getContext() already returns
     * the constructor's context here; the adapter built on attach uses this builder.
     */
    private final FormattedDateBuilder dateBuilder = new FormattedDateBuilder(getContext());

    private RecyclerView messageListView;
    private SlimBoxHandler slimBoxHandler;
    private HandlerThread slimBoxHandlerThread;

    // Capacity of one: only a single UI update command may be in flight at a time
    private final Object lock = new Object();
    /**
     * The token put into the queue carries no data; only whether the slot is full matters.
     * SlimBoxHandler puts it before working out a change and blocks if the UI thread has not yet
     * applied the previous one. Each branch that puts the token ends with a dequeueUpdateCommand
     * call that takes it back.
     */
    private final BlockingQueue<Object> slimBoxQueue = new LinkedBlockingQueue<>(1);

    /**
     * None of the constructors sets up the list, adapter or handler thread; onAttachedToWindow
     * does that.
     */
    public SlimBoxMessageView(Context context)
    {
        super(context);
    }

    public SlimBoxMessageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SlimBoxMessageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Routes the view model's three streams to the three queueing entry points: full lists go to
     * addMessages, single active conversations go to addMessage, and update notices go to
     * sortMessage. Each subscription is bound to this view through ViewObservable.bindView. The
     * action menu is only set up for a SlimBoxViewModel. Passing null only clears the field, which
     * disables click forwarding and paging.
     */
    public void setViewModel(ConversationMgrViewModel viewModel)
    {
        this.viewModel = viewModel;

        if (viewModel != null)
        {
            ViewObservable.bindView(this, viewModel.getConversation())
                    .subscribe(o -> addMessages(o));

            ViewObservable.bindView(this, viewModel.conversationActive())
                    .subscribe(o -> addMessage(o));

            ViewObservable.bindView(this, viewModel.getUpdate())
                    .subscribe(o -> sortMessage(o));

            if (viewModel instanceof SlimBoxViewModel)
            {
                setupActionMenu();
            }
        }
    }

    /**
     * Wraps the item in a fresh holder and queues it for the handler thread, which decides whether
     * it becomes a new row or an in-place update; it relies on slimBoxHandler, which exists only
     * after onAttachedToWindow.
     */
    final void addMessage(SlimBoxItem message)
    {
        SlimBoxHolder holder = new SlimBoxHolder();
        holder.message = message;
        Message msg = slimBoxHandler.obtainMessage(ACTION_ADD_ITEM, holder);
        msg.sendToTarget();
    }

    /**
     * Queues the list for a batch append at the bottom; the holder keeps a reference to the same
     * list object.
     */
    final void addMessages(List<SlimBoxItem> messages)
    {
        SlimBoxHolder holder = new SlimBoxHolder();
        holder.messages = messages;
        Message msg = slimBoxHandler.obtainMessage(ACTION_ADD_ITEMS, holder);
        msg.sendToTarget();
    }

    /**
     * Queues nothing when there is no adapter yet or it is empty; because the adapter and handler
     * are created together on attach, this check also keeps the handler from being used before
     * then.
     */
    public void updateItems()
    {
        if (adapter != null && adapter.getItemCount() > 0)
        {
            Message msg = slimBoxHandler.obtainMessage(ACTION_UPDATE_ITEMS);
            msg.sendToTarget();
        }
    }

    /**
     * The UpdateParams goes to the handler unchanged; its update type picks the branch in
     * handleMessage.
     */
    final void sortMessage(UpdateParams target)
    {
        Message msg = slimBoxHandler.obtainMessage(ACTION_SORT_ITEMS, target);
        msg.sendToTarget();
    }

    /**
     * Runs on the handler thread and only schedules work. Each case posts a runnable to the UI
     * thread that changes the adapter and then calls dequeueUpdateCommand, which frees the queue
     * slot for the next handler message. Reloads, removals, moves and inserts wait
     * UPDATE_DELAY_MS, while batch appends, batch updates and single-row updates run on the next
     * UI pass. A type with no case still posts the dequeue so that the slot is freed.
     */
    private void notifyDataSetChanged(final SlimBoxHolder holder)
    {
        switch (holder.genType)
        {
            // Empties the list, then fetches recent conversations; their arrival queues a fresh
            // ACTION_ADD_ITEMS message, which the handler can only process once the dequeue below
            // frees the slot.
            case RELOAD:
                postDelayed(() ->
                {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    logger.info("done: reload message list");

                    if (viewModel != null)
                    {
                        ViewObservable.bindView(this, viewModel.loadRecentConversations())
                                .subscribe(o -> addMessages(o));
                    }

                    dequeueUpdateCommand();
                }, UPDATE_DELAY_MS);
                break;
            case BATCH_ADD_BOTTOM:
                postDelayed(() ->
                {
                    // -999 marks the "load more" placeholder item
                    SlimBoxHolder oldHolder = adapter.findPosition(SlimBoxItem.ID_SPECIAL_LOAD_MORE);
                    // Drops the placeholder row that onLoadMore appended, if it is still in the
                    // list, before the page is added.
                    if (oldHolder != null)
                    {
                        adapter.remove(oldHolder.message);
                        adapter.notifyItemRemoved(oldHolder.oldIndex);
                    }

                    adapter.addAll(holder.messages);
                    logger.info("done: batch add items count: {}", holder.messages.size());

                    // Clears the paging flag on every batch append, including the first list from
                    // the view model, which lets onLoadMore start the next request; compareAndSet
                    // leaves it false if it already was.
                    loadingMore.compareAndSet(true, false);
                    logger.info("[LoadMore] load completed!");

                    dequeueUpdateCommand();
                }, 0);
                break;
            case BATCH_UPDATE:
                postDelayed(() ->
                {
                    // No data changes here; every visible row is simply rebound.
                    adapter.notifyDataSetChanged();
                    logger.info("done: batch update UI adapter");

                    dequeueUpdateCommand();
                }, 0);
                break;
            case REMOVE:
                postDelayed(() ->
                {
                    // The item is removed by object, while the removal animation uses the index
                    // found on the handler thread; the full notifyDataSetChanged afterwards
                    // rebinds the remaining rows as well.
                    adapter.remove(holder.message);
                    adapter.notifyItemRemoved(holder.oldIndex);

                    adapter.notifyDataSetChanged();

                    logger.info("done: notifyItemRemoved: {}", holder.oldIndex);

                    dequeueUpdateCommand();
                }, UPDATE_DELAY_MS);
                break;
            case MOVE:
                postDelayed(() ->
                {
                    // A move is a removal at oldIndex followed by an insert at newIndex: for an IM
                    // arrival on row 5, the item leaves row 5 and reappears at row 0, pushing old
                    // rows 0 to 4 down by one.
                    adapter.remove(holder.message);
                    adapter.notifyItemRemoved(holder.oldIndex);
                    adapter.insertMessage(holder.newIndex, holder.message);

                    logger.info("done: notifyItemMoved: {} to {}",
                            holder.oldIndex,
                            holder.newIndex);

                    dequeueUpdateCommand();
                }, UPDATE_DELAY_MS);
                break;
            case ADD:
                postDelayed(() ->
                {
                    // newIndex was computed in handleConversationActive from the adapter's
                    // position lookup.
                    adapter.insertMessage(holder.newIndex, holder.message);

                    logger.info("done: notifyItemInserted: item count is {}, {}", adapter.getItemCount(), holder.message.getName());
                    logger.info("done: notifyItemInserted: {}", holder.newIndex);

                    dequeueUpdateCommand();
                }, UPDATE_DELAY_MS);
                break;
            case UPDATE:
                postDelayed(() ->
                {
                    // Only the row at oldIndex is rebound; the item object in the adapter is not
                    // replaced.
                    adapter.notifyItemChanged(holder.oldIndex);

                    logger.info("done: notifyItemUpdated: {}", holder.oldIndex);

                    dequeueUpdateCommand();
                }, 0);
                break;
            default:
                post(SlimBoxMessageView.this::dequeueUpdateCommand);
                break;
        }
    }

    /**
     * Builds what the update path needs, in this order: the list view, an adapter attached to it,
     * then the HandlerThread and its handler. A new adapter and a new thread are created on every
     * attach.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        setupMessageListView();

        adapter = new SlimBoxAdapter(getContext(), dateBuilder);
        messageListView.setAdapter(adapter);

        slimBoxHandlerThread = new HandlerThread("UpdateUIQueue");
        slimBoxHandlerThread.start();
        // HandlerThread.getLooper() waits until the started thread has prepared its Looper, so the
        // handler is bound to that background thread.
        slimBoxHandler = new SlimBoxHandler(slimBoxHandlerThread.getLooper(), this, adapter);
    }

    /**
     * The guard skips setup once the menu is visible, so a second setViewModel call does not add a
     * second click subscription. Clicks on the four action buttons are merged into one stream for
     * onActionClick. The menu button is hidden at once without animation and shown with animation
     * 400 ms later.
     */
    protected void setupActionMenu()
    {
        if (actionMenu == null || actionMenu.getVisibility() != View.VISIBLE)
        {
            actionMenu = UiUtilities.getView(this, R.id.slim_box_action_menu);
            actionMenu.setVisibility(View.VISIBLE);
            actionMenu.setClosedOnTouchOutside(true);

            View actionComposeView = UiUtilities.getView(this, R.id.compose_email_fab);
            View actionInviteColleague = UiUtilities.getView(this, R.id.invite_colleague_fab);
            View actionCreateGroupView = UiUtilities.getView(this, R.id.create_group_fab);
            View actionViewConversationsView = UiUtilities.getView(this, R.id.view_conversations_fab);

            Observable.merge(ViewObservable.clicks(actionComposeView),
                    ViewObservable.clicks(actionCreateGroupView),
                    ViewObservable.clicks(actionInviteColleague),
                    ViewObservable.clicks(actionViewConversationsView))
                    .subscribe(o -> onActionClick(o));

            dismissMenuButtons(false);
            postDelayed(() -> showMenuButtons(true), 400);
        }
    }

    /**
     * The endless listener is given the same LinearLayoutManager, hence the cast of the local;
     * both listeners call back into this view.
     */
    private void setupMessageListView()
    {
        messageListView = UiUtilities.getView(this, R.id.slim_box_message_list);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        messageListView.setLayoutManager(layoutManager);
        messageListView.setHasFixedSize(true);

        SlimDividerDecoration divider = new SlimDividerDecoration(getContext());
        messageListView.addItemDecoration(divider);

        messageListView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), SlimBoxMessageView.this));

        endlessRecyclerScrollListener = new EndlessRecyclerScrollListener((LinearLayoutManager) layoutManager, SlimBoxMessageView.this);
        messageListView.addOnScrollListener(endlessRecyclerScrollListener);
        // actionMenuScroller is a field initialized at construction, so it already exists here
        // even though it is declared further down.
        messageListView.addOnScrollListener(actionMenuScroller);
    }

    /**
     * Forwards the raw click event to the view model and closes the menu; an event without a
     * source view is ignored.
     */
    final void onActionClick(OnClickEvent event)
    {
        View view = event.view();

        if (view != null)
        {
            if (viewModel != null)
            {
                viewModel.publishEvent(event);
            }

            closeActionMenu(true);
        }
    }

    /**
     * Each of these four helpers acts only when the menu exists and is in the opposite state,
     * returning true when it changed something and false otherwise.
     */
    public boolean showMenuButtons(boolean animate)
    {
        if (actionMenu != null && actionMenu.isMenuButtonHidden())
        {
            actionMenu.showMenuButton(animate);
            return true;
        }

        return false;
    }

    public boolean dismissMenuButtons(boolean animate)
    {
        if (actionMenu != null && !actionMenu.isMenuButtonHidden())
        {
            actionMenu.hideMenuButton(animate);
            return true;
        }

        return false;
    }

    public boolean openActionMenu(boolean animate)
    {
        if (actionMenu != null && !actionMenu.isOpened())
        {
            actionMenu.open(animate);
            return true;
        }

        return false;
    }

    public boolean closeActionMenu(boolean animate)
    {
        if (actionMenu != null && actionMenu.isOpened())
        {
            actionMenu.close(animate);
            return true;
        }

        return false;
    }

    /**
     * dy is the pixel distance of one scroll step, and steps of 4 px or less either way are
     * ignored. A step of dy = 10, toward the end of the list, hides the button, and dy = -10 shows
     * it again.
     */
    private final RecyclerView.OnScrollListener actionMenuScroller = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);

            if (Math.abs(dy) > ACTION_BUTTON_SCROLL_OFFSET_Y)
            {
                if (dy > 0)
                {
                    dismissMenuButtons(true);
                }
                else
                {
                    showMenuButtons(true);
                }
            }
        }
    };

    /**
     * currentPage is not used. compareAndSet lets only one request start until a batch append or
     * onError clears the flag. The placeholder is added directly on the adapter, outside the
     * update queue, and the loaded page comes back through addMessages like any other list.
     */
    @Override
    public void onLoadMore(int currentPage)
    {
        if (viewModel != null)
        {
            logger.info("[LoadMore] loading ? {}", loadingMore.get());

            if (loadingMore.compareAndSet(false, true))
            {
                logger.info("[LoadMore] start loading...");

                final SlimBoxItem item = new SlimBoxItem(new PinableItem(SlimBoxItem.ID_SPECIAL_LOAD_MORE, PinableTargetType.Unknown));
                adapter.add(item);

                ViewObservable
                        .bindView(this, viewModel.loadMoreConversation())
                        .subscribe(
                                o -> addMessages(o),
                                o -> onError(o));
            }
        }
    }

    /**
     * Logs on the calling thread, then on the UI thread removes the placeholder if it is still
     * there and clears the paging flag so that scrolling can trigger a new request; it does not go
     * through the update queue.
     */
    final void onError(Throwable throwable)
    {
        logger.error("error: ", throwable);

        post(() ->
        {
            // findPosition gives a holder whatever it finds; its message is null when the
            // placeholder is gone.
            SlimBoxHolder oldHolder = adapter.findPosition(SlimBoxItem.ID_SPECIAL_LOAD_MORE);
            if (oldHolder.message != null)
            {
                adapter.remove(oldHolder.message);
                adapter.notifyItemRemoved(oldHolder.oldIndex);
            }

            loadingMore.compareAndSet(true, false);
        });
    }

    /**
     * Blocks the calling handler thread while the slot is full. If the wait is interrupted, the
     * stack trace is printed and the caller continues without having put the token.
     */
    private void enqueueUpdateCommand()
    {
        try
        {
            slimBoxQueue.put(lock);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called on the UI thread after a posted change, or directly on the handler thread when no
     * change is needed; take() removes the token and unblocks a waiting put. An interrupt yields
     * null, and no caller uses the returned value.
     */
    final Object dequeueUpdateCommand()
    {
        Object ret = null;
        try
        {
            ret = slimBoxQueue.take();
        }
        catch (InterruptedException ignore)
        {

        }

        return ret;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // On API 18 and later, quitSafely lets messages that are already due finish and drops
        // later ones. Older platforms quit at once and also interrupt the thread, which ends a put
        // blocked in enqueueUpdateCommand.
        if (Build.VERSION.SDK_INT >= 18)
        {
            slimBoxHandlerThread.quitSafely();
        }
        else
        {
            slimBoxHandlerThread.quit();
            slimBoxHandlerThread.interrupt();
        }

        messageListView.removeOnScrollListener(endlessRecyclerScrollListener);
        messageListView.removeOnScrollListener(actionMenuScroller);
    }

    /**
     * Positions outside the adapter's current range are ignored. MailThread items open a thread
     * conversation, tagged FolderSession for a FolderConversationViewModel and MailboxSession
     * otherwise; every other type opens a conversation by target id and type.
     */
    @Override
    public void onItemClick(View view, int position)
    {
        if (position >= 0 && position < adapter.getItemCount())
        {
            SlimBoxItem slimBoxItem = adapter.getItem(position);
            if (slimBoxItem != null)
            {
                if (slimBoxItem.getTargetType() == PinableTargetType.MailThread)
                {
                    if (viewModel instanceof FolderConversationViewModel)
                    {
                        AccountUtils.enterThreadConversation(getContext(), slimBoxItem.getTargetId(), FolderSession.class.getSimpleName());
                    }
                    else
                    {
                        AccountUtils.enterThreadConversation(getContext(), slimBoxItem.getTargetId(), MailboxSession.class.getSimpleName());
                    }
                }
                else
                {
                    AccountUtils.enterConversation(getContext(), slimBoxItem.getTargetId(), slimBoxItem.getTargetType());
                }
            }
        }
    }

    /**
     * Runs on the HandlerThread and reads the adapter directly to decide which list change each
     * message implies. It holds the view weakly, so pending messages do not keep a discarded view
     * alive; once the view is collected, messages are dropped without touching the queue. The
     * adapter is held strongly.
     */
    static class SlimBoxHandler extends Handler
    {
        private final Logger logger = LoggerFactory.getLogger(SlimBoxMessageView.class.getSimpleName());

        private final SlimBoxAdapter messageAdapter;
        private final WeakReference<SlimBoxMessageView> boxMessageViewWrapper;

        SlimBoxHandler(Looper looper, SlimBoxMessageView boxMessageView, SlimBoxAdapter adapter)
        {
            super(looper);

            messageAdapter = adapter;
            boxMessageViewWrapper = new WeakReference<>(boxMessageView);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final SlimBoxMessageView boxMessageView = boxMessageViewWrapper.get();
            if (boxMessageView != null)
            {
                switch (msg.what)
                {
                    // Each case puts the token before reading the adapter, so the read sees every
                    // queued change already applied on the UI thread.
                    case ACTION_ADD_ITEM:
                    {
                        boxMessageView.enqueueUpdateCommand();

                        SlimBoxHolder holder = (SlimBoxHolder) msg.obj;
                        handleConversationActive(boxMessageView, holder);
                    }
                    break;
                    case ACTION_SORT_ITEMS:
                    {
                        boxMessageView.enqueueUpdateCommand();

                        UpdateParams updateParams = (UpdateParams) msg.obj;
                        // Update types without a case below only release the slot.
                        switch (updateParams.getUpdateType())
                        {
                            case MessageArrive:
                            {
                                handleMessageArrive(boxMessageView, updateParams);
                            }
                            break;
                            case MailboxRemoved:
                            {
                                handleMailboxDelete(boxMessageView, updateParams);
                            }
                            break;
                            case GroupLeft:
                            {
                                handleGroupLeft(boxMessageView, updateParams);
                            }
                            break;
                            case UnreadStatus:
                            {
                                handleUnreadStatus(boxMessageView, updateParams);
                            }
                            break;
                            default:
                                boxMessageView.dequeueUpdateCommand();
                                break;
                        }
                    }
                    break;
                    case ACTION_ADD_ITEMS:
                        // A list is always appended at the bottom, whatever stream it came from.
                        boxMessageView.enqueueUpdateCommand();
                        {
                            final SlimBoxHolder holder = (SlimBoxHolder) msg.obj;
                            holder.genType = SlimBoxHolder.GenType.BATCH_ADD_BOTTOM;

                            boxMessageView.notifyDataSetChanged(holder);
                        }
                        break;
                    case ACTION_UPDATE_ITEMS:
                        // No payload is needed; a blank holder marked BATCH_UPDATE is enough.
                        boxMessageView.enqueueUpdateCommand();
                        {
                            final SlimBoxHolder holder = new SlimBoxHolder();
                            holder.genType = SlimBoxHolder.GenType.BATCH_UPDATE;

                            boxMessageView.notifyDataSetChanged(holder);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * An item already in the adapter is rebound in place if it is a MailThread and otherwise
         * ignored; a new item is inserted at the position the adapter reports.
         */
        private void handleConversationActive(SlimBoxMessageView boxMessageView, SlimBoxHolder holder)
        {
            boolean existed = messageAdapter.contains(holder.message);
            if (existed)
            {
                if (holder.message.getTargetType() == PinableTargetType.MailThread)
                {
                    holder.genType = SlimBoxHolder.GenType.UPDATE;
                    // The list is ordered by last-message time, which this update changed, so the
                    // row is looked up by equality rather than by binary search.
                    holder.oldIndex = 0;
                    // contains() returned true, so the scan stops at the first equal item; for an
                    // item on row 3 it tests rows 0, 1, 2 and 3.
                    while (!holder.message.equals(messageAdapter.getItem(holder.oldIndex)))
                    {
                        holder.oldIndex++;
                    }
                    logger.info("begin sort: notifyItemUpdated: {}, reason: {}",
                            holder.oldIndex,
                            "MailThread");

                    boxMessageView.notifyDataSetChanged(holder);
                }
                else
                {
                    boxMessageView.dequeueUpdateCommand();
                }
            }
            else
            {
                final int position = messageAdapter.findPosition(holder.message);
                holder.genType = SlimBoxHolder.GenType.ADD;
                // The lookup result is decoded with -position - 1, so a result of -1 gives row 0
                // and -4 gives row 3.
                holder.newIndex = -position - 1;

                logger.info("begin: notifyItemInserted: {}, reason: ConversationActive", holder.newIndex);

                boxMessageView.notifyDataSetChanged(holder);
            }
        }

        /**
         * An IM arrival brings its conversation to the top. A row found elsewhere is moved to
         * index 0, a row already at index 0 is rebound in place, and an unmatched conversation
         * only releases the slot. findPosition fills oldIndex and message, and message stays null
         * when nothing matches.
         */
        private void handleIMMessage(SlimBoxMessageView boxMessageView, UpdateParams updateParams)
        {
            final SlimBoxHolder oldHolder = messageAdapter.findPosition(updateParams);
            if (oldHolder.message != null)
            {
                if (oldHolder.oldIndex != 0)
                {
                    oldHolder.genType = SlimBoxHolder.GenType.MOVE;
                    oldHolder.newIndex = 0;
                    logger.info("begin sort: notifyItemMoved: {} to {}",
                            oldHolder.oldIndex,
                            oldHolder.newIndex);
                }
                else
                {
                    oldHolder.genType = SlimBoxHolder.GenType.UPDATE;
                    logger.info("begin sort: notifyItemUpdated: {}, reason: {}, source: {}",
                            oldHolder.oldIndex,
                            updateParams.getUpdateType(),
                            updateParams.getSourceType());
                }

                boxMessageView.notifyDataSetChanged(oldHolder);
            }
            else
            {
                boxMessageView.dequeueUpdateCommand();
            }
        }

        /**
         * Unlike IM, a mail arrival never reorders the list; the matched row is only rebound at
         * its current index.
         */
        private void handleMailMessage(SlimBoxMessageView boxMessageView, UpdateParams updateParams)
        {
            final SlimBoxHolder oldHolder = messageAdapter.findPosition(updateParams);
            if (oldHolder.message != null)
            {
                oldHolder.genType = SlimBoxHolder.GenType.UPDATE;
                logger.info("begin sort: notifyItemUpdated: {}, reason: {}, source: {}",
                        oldHolder.oldIndex,
                        updateParams.getUpdateType(),
                        updateParams.getSourceType());

                boxMessageView.notifyDataSetChanged(oldHolder);
            }
            else
            {
                boxMessageView.dequeueUpdateCommand();
            }
        }

        private void handleMessageArrive(SlimBoxMessageView boxMessageView, UpdateParams updateParams)
        {
            logger.info("handleMessageArrive, source -> {}, type -> {}",
                    updateParams.getSourceType(),
                    updateParams.getTarget());

            // source type 1: mail, 0: IM
            if (updateParams.getSourceType() == Event.SOURCE_MAIL)
            {
                handleMailMessage(boxMessageView, updateParams);
            }
            else if (updateParams.getSourceType() == Event.SOURCE_IM)
            {
                handleIMMessage(boxMessageView, updateParams);
            }
            else
            {
                // Any source other than mail or IM only releases the slot.
                boxMessageView.dequeueUpdateCommand();
            }
        }

        /**
         * Leaving a group removes the matched row; if no row matches, the list is left as it is.
         */
        private void handleGroupLeft(SlimBoxMessageView boxMessageView, UpdateParams updateParams)
        {
            final SlimBoxHolder oldHolder = messageAdapter.findPosition(updateParams);
            if (oldHolder.message != null)
            {
                oldHolder.genType = SlimBoxHolder.GenType.REMOVE;

                logger.info("begin sort: notifyItemRemoved: {}, reason: {}",
                        oldHolder.oldIndex,
                        updateParams.getUpdateType());

                boxMessageView.notifyDataSetChanged(oldHolder);
            }
            else
            {
                boxMessageView.dequeueUpdateCommand();
            }
        }

        /**
         * An unread-status change rebinds the matched row without moving it.
         */
        private void handleUnreadStatus(SlimBoxMessageView boxMessageView, UpdateParams updateParams)
        {
            final SlimBoxHolder oldHolder = messageAdapter.findPosition(updateParams);
            if (oldHolder.message != null)
            {
                oldHolder.genType = SlimBoxHolder.GenType.UPDATE;
                logger.info("begin sort: notifyItemUpdated: {}, reason: {}",
                        oldHolder.oldIndex,
                        updateParams.getUpdateType());

                boxMessageView.notifyDataSetChanged(oldHolder);
            }
            else
            {
                boxMessageView.dequeueUpdateCommand();
            }
        }

        /**
         * Instead of patching rows one by one, the whole list is rebuilt through
         * loadRecentConversations; the UpdateParams is only logged.
         */
        private void handleMailboxDelete(SlimBoxMessageView boxMessageView, UpdateParams updateParams)
        {
            final SlimBoxHolder reloadHolder = new SlimBoxHolder();
            reloadHolder.genType = SlimBoxHolder.GenType.RELOAD;

            logger.info("begin reload message list, reason: {}", updateParams.getUpdateType());

            boxMessageView.notifyDataSetChanged(reloadHolder);
        }
    }
}
