/*
 * Android layout that shows conversation sections in an expandable sticky-header list and keeps at
 * most one section highlighted. onAttachedToWindow builds the adapter over contextArrayList.
 * setViewModel then subscribes to the view model's streams and to the navigation controller's
 * selection stream, and each subscription routes into an adapter edit. previousSection is the
 * shared selection state: clicks, selection events and restored instance state write it, and
 * setChecked points it at the adapter's own item. The handlers dereference adapter, which exists
 * only between attach and detach, and detach also clears every subscription.
 */
package com.valnonix.slim.im.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.GroupProfile;
import com.valnonix.slim.common.models.im.TeamEvent;
import com.valnonix.slim.common.models.im.UserPresence;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.models.FolderStatus;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.models.ConversationContexts;
import com.valnonix.slim.im.ui.activities.NavigationController;
import com.valnonix.slim.im.viewmodels.ConversationSectionViewModel;
import com.valnonix.slim.im.views.recyclerview.ConversationSectionAdapter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscriber;
import rx.android.view.ViewObservable;
import rx.subscriptions.CompositeSubscription;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Layout hosting the conversation section list, with section related listeners.
 */
public class SectionListView extends LinearLayout implements AdapterView.OnItemClickListener,
        StickyListHeadersListView.OnHeaderClickListener {
    private final Logger logger = LoggerFactory.getLogger(SectionListView.class);

    /**
     * Collects every subscription made in setViewModel so one clear() cancels them all; after
     * clear() it still accepts new subscriptions, so a later setViewModel can reuse it.
     */
    private final CompositeSubscription compositeSubscriptions = new CompositeSubscription();

    /**
     * Looked up by id on attach, so the inflated layout must contain R.id.conversation_list_rv.
     */
    private ExpandableStickyListHeadersListView conversationListView;

    /**
     * Only one listener is held; when it is null, dispatchSelectionCallbacks does nothing.
     */
    private ConversationListCallbacks conversationListCallbacks;

    /**
     * Internal list of data.
     */
    private final ArrayList<ConversationContext> contextArrayList = new ArrayList<>();

    /**
     * List adapter that feeds data to the UI.
     */
    private ConversationSectionAdapter adapter;

    /**
     * Last remember selection.
     */
    private ConversationContext previousSection;

    /**
     * View model that feeds data.
     */
    private ConversationSectionViewModel viewModel;

    public SectionListView(Context context) {
        super(context);
    }

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clearing comes before the null check, so passing null cancels the old model's streams but
     * leaves its rows on screen.
     */
    public void setViewModel(ConversationSectionViewModel viewModel) {
        this.viewModel = viewModel;

        compositeSubscriptions.clear();

        if (viewModel == null) {
            return;
        }
        // addSections only appends, so the previous model's rows go first.
        contextArrayList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        compositeSubscriptions.add(viewModel.getUserPresences()
                .subscribe(this::updatePresence, this::onError));

        compositeSubscriptions.add(viewModel.mailboxDelete()
                .subscribe(this::deleteMailboxFolder));

        compositeSubscriptions.add(viewModel.getUpdate()
                .subscribe(this::updateSections));

        // Sections arrive through a new addSections subscriber. Its completion restores the
        // remembered highlight and asks for presences.
        compositeSubscriptions.add(viewModel.getSections()
                .subscribe(addSections()));

        compositeSubscriptions.add(viewModel.teamEvent()
                .subscribe(this::handleTeamEvent));

        // Selection events come from the app-wide NavigationController rather than the model, yet
        // they are re-subscribed with each new model.
        compositeSubscriptions.add(NavigationController.getInstance(getContext())
                .selectionChange()
                .subscribe(this::handleSelection));

        compositeSubscriptions.add(viewModel.folderChange()
                .subscribe(this::onFoldersChange));
    }

    /**
     * A fresh Subscriber is built on each call because an RxJava 1 Subscriber can't be reused
     * after it unsubscribes. Each emitted list is appended, and completion runs once after the
     * last batch.
     */
    private Subscriber<List<ConversationContext>> addSections() {
        return new Subscriber<List<ConversationContext>>() {
        @Override
        public void onCompleted() {
            // Only after all batches have arrived can the remembered section, possibly a restored
            // copy, be matched to a row.
            if (previousSection != null) {
                setChecked(previousSection, true);
            }
            // ask for presences status.
            if (viewModel != null) {
                viewModel.fetchPresences();
            }
        }

        @Override
        public void onError(Throwable e) {
            logger.error("Error : " + e);
            Toast.makeText(getContext(), "Error: " + e, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onNext(List<ConversationContext> foundSections) {
            // Appends each batch; rows from earlier batches stay.
            adapter.addAll(foundSections);
        }
        };
    }

    /**
     * Only logs; it serves as the error handler of the presence stream.
     */
    final void onError(final Throwable e) {
        logger.error("Error : " + e);
    }

    /**
     * Applies presences one at a time; an empty list changes nothing.
     */
    final void updatePresence(List<UserPresence> userPresences) {
        for (UserPresence userPresence : userPresences) {
            adapter.updatePresence(userPresence);
        }
    }

    final void deleteMailboxFolder(MailboxProfile mailbox) {
        adapter.deleteFolderOfMailbox(mailbox);
    }

    /**
     * Mirrors a selection made elsewhere. setChecked already points previousSection at the
     * matching adapter item even for an uncheck; a checked event then replaces it with the event's
     * own object.
     */
    final void handleSelection(ConversationContext conversationContext) {
        setChecked(conversationContext, conversationContext.checked);
        if (conversationContext.checked) {
            previousSection = conversationContext;
        }
    }

    /**
     * The count is ignored; each emission only redraws the rows.
     */
    final void updateSections(Long updateCount) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Maps each team event kind to one adapter edit. sourceName is null when no model is set, and
     * it labels the sections built for JOIN, INVITE and STAR.
     */
    final void handleTeamEvent(final TeamEvent updateType) {
        // get the team source name.
        String sourceName = viewModel == null ? null : viewModel.getSourceName();
        // handle team event
        switch (updateType.getOperateType()) {
            case JOIN:
                GroupProfile joinAcceptTeamEvent = updateType.getGroupProfile();
                // A joined team that isn't starred adds no row.
                if (joinAcceptTeamEvent.isStarred) {
                    // add to section to list when the user is joined and starred the chat team.
                    adapter.addSection(ConversationContexts.create(sourceName, joinAcceptTeamEvent));
                }
                break;
            // Like JOIN, but the new row is flagged to show its introduction, which onItemClick
            // treats as not highlightable.
            case INVITE:
                GroupProfile profile = updateType.getGroupProfile();
                if (profile.isStarred) {
                    ConversationContext context = ConversationContexts.create(sourceName, profile);
                    // show the introduction item when user receive an team invite.
                    context.showIntroduction = true;
                    adapter.addSection(context);
                }
                break;
            case UPDATE:
                // Update the section in the adapter.
                adapter.updateSection(updateType.getGroupProfile());
                break;
            case LEAVE:
                // remove section from the adapter
                adapter.removeSection(updateType.getTargetId(), updateType.getTargetType());
                break;
            // STAR needs the full conversation, so the section is added only when the fetch emits.
            case STAR:
                onStarConversation(sourceName, updateType);
                break;
            case UNSTAR:
                // remove it from the adapter.
                adapter.unstarSection(updateType.getTargetId(), updateType.getTargetType());
                break;
        }
    }

    /**
     * bindView ties the fetch to this view, so results stop being delivered once the view leaves
     * the window.
     */
    private void onStarConversation(String sourceName, TeamEvent updateType) {
        ViewObservable.bindView(SectionListView.this, viewModel.getConversation(updateType.getTargetId(),
                updateType.getTargetType()))
                .subscribe((Conversation conversation) -> {
                    adapter.starSection(ConversationContexts.create(sourceName, conversation));
                });
    }

    /**
     * Posting runs the adapter edit on the UI thread after the current message, whichever thread
     * emitted the change.
     */
    final void onFoldersChange(final FolderStatus folderStatus) {
        post(() -> onFolderChanged(folderStatus));
    }

    private void onFolderChanged(final FolderStatus folderStatus) {
        // The localized mail label is the fallback source name; a non-null name from the model
        // replaces it.
        String sourceName = getContext().getString(R.string.conversation_section_category_mail);
        if (viewModel != null && viewModel.getSourceName() != null) {
            sourceName = viewModel.getSourceName();
        }
        // handle the event: 0 added, 1 removed, 2 updated
        switch (folderStatus.status) {
            case FolderStatus.STATUS_ADD:
                adapter.addSection(ConversationContexts.create(sourceName, folderStatus));
                break;
            case FolderStatus.STATUS_REMOVE:
                adapter.removeSection(folderStatus.getTargetId(), folderStatus.getTargetType());
                break;
            case FolderStatus.STATUS_UPDATE:
                adapter.updateSection(folderStatus);
                break;
            // Unknown status codes are ignored.
            default:
                break;
        }
    }

    /**
     * Adds an listener to be notified on user clicks.
     *
     * @param conversationListCallbacks The item click listener.
     */
    public void addOnItemClickListener(ConversationListCallbacks conversationListCallbacks) {
        this.conversationListCallbacks = conversationListCallbacks;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Each attach builds a new adapter over the same contextArrayList, so rows kept in that
        // list show again after a re-attach.
        final Context context = getContext();

        // Find the expandable list view
        conversationListView = UiUtilities.getView(this, R.id.conversation_list_rv);
        conversationListView.setOnHeaderClickListener(this);
        conversationListView.setOnItemClickListener(this);
        // Single choice mode lets the list keep at most one row checked.
        conversationListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new ConversationSectionAdapter(context, R.layout.group_member_item, contextArrayList);
        conversationListView.setAdapter(adapter);
    }

    /**
     * May return a section that is remembered but unchecked, for example after clicking an
     * introduction row; null if nothing was ever selected.
     */
    public ConversationContext getSelectedSection() {
        return previousSection;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only state written by onSaveInstanceState carries a section; any other state goes to the
        // superclass unchanged. The restored copy is matched to a row when sections complete.
        if (state instanceof SavedState) {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());

            previousSection = ss.conversationContext;
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // previousSection may be null; Parcel stores a null parcelable and reads it back as null.
        return new SavedState(superState, previousSection);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        adapter.clear();
        adapter = null;

        // Cancels every model and selection stream; after a re-attach setViewModel must run again
        // to resume updates.
        compositeSubscriptions.clear();
    }

    /**
     * Called on every click; selectionChanged tells the listener whether the remembered or
     * highlighted section actually moved.
     */
    private void dispatchSelectionCallbacks(ConversationContext conversationContext, boolean selectionChanged) {
        if (this.conversationListCallbacks != null) {
            this.conversationListCallbacks.onConversationSelected(conversationContext, selectionChanged);
        }
    }

    /**
     * Toggles the group under the clicked header: a collapsed group expands and gets the expand
     * icon, an expanded one collapses and gets the collapse icon.
     */
    @Override
    public void onHeaderClick(StickyListHeadersListView l, View header,
                              int itemPosition, long headerId, boolean currentlySticky) {
        if (conversationListView.isHeaderCollapsed(headerId)) {
            conversationListView.expand(headerId);

            //Change the header icon to expand
            toggleHeader(header, false);
        } else {
            conversationListView.collapse(headerId);

            //Change the header icon to collapse
            toggleHeader(header, true);
        }
    }

    /**
     * Headers that are not RelativeLayouts keep their icon; otherwise the first child is taken to
     * be the icon ImageView.
     */
    private void toggleHeader(View header, boolean isCollapsed) {
        if (header instanceof RelativeLayout) {
            int icon = isCollapsed ? R.drawable.ic_collapse : R.drawable.ic_expand;
            ImageView iconImage = (ImageView) ((RelativeLayout) header).getChildAt(0);
            iconImage.setImageResource(icon);
        }
    }

    public static interface ConversationListCallbacks {
        void onConversationSelected(ConversationContext conversationContext, boolean selectionChanged);
    }

    /**
     * Flips the flag on the adapter's own item, not on the argument, so a restored or
     * event-supplied copy still highlights the displayed row. previousSection becomes that item
     * whether checking or unchecking. A null target or one not found (index below 0) changes
     * nothing.
     */
    private void setChecked(ConversationContext targetSection, boolean isChecked) {
        if (targetSection != null) {
            int index = adapter.findPositionForSection(targetSection);
            if (index >= 0) {
                previousSection = adapter.getItem(index);
                previousSection.checked = isChecked;

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Checks the cases in order: no previous selection, a different target id, the same id showing
     * its introduction, the same id while unchecked. Example: previous id 7 is checked, and
     * clicking id 9 unchecks 7, checks 9, remembers 9 and reports true; clicking 9 again reports
     * false. "More" entries skip all cases and report false.
     */
    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, int position, final long id) {
        boolean selectionChanged = false;
        final ConversationContext target = adapter.getItem(position);
        // Normal single item click action
        if (!ConversationContexts.isMoreEntry(target)) {
            if (previousSection == null) {
                // An introduction row is remembered and reported as a change, but it is not
                // highlighted.
                if (!target.showIntroduction) {
                    target.checked = true;
                }
                // Remember the selection.
                previousSection = target;
                selectionChanged = true;
            } else if (target.getTargetId() != previousSection.getTargetId()) {
                // Unselect the previous selection.
                setChecked(previousSection, false);
                // As this is a different section than the previous, we need to highlight it.
                target.checked = true;
                previousSection = target;
                selectionChanged = true;
            } else if (target.showIntroduction) {
                setChecked(previousSection, false);
                // Same section showing its introduction: clear the highlight.
                target.checked = false;
                selectionChanged = true;
            } else if (!previousSection.checked) {
                // The same section, remembered but unhighlighted, counts as a change even though
                // nothing is checked here.
                selectionChanged = true;
            }
        }

        // Notify of any selection changes.
        dispatchSelectionCallbacks(target, selectionChanged);
    }

    /**
     * Saved state holding the selected conversation section.
     */
    public static class SavedState extends BaseSavedState {

        /**
         * Parcelable requires this creator so the framework can rebuild SavedState from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Holds the saved model for conversation context.
         */
        final ConversationContext conversationContext;

        /**
         * Reads in the order writeToParcel wrote: superclass state first, then the section, loaded
         * with ConversationContext's class loader.
         */
        private SavedState(final Parcel in) {
            super(in);
            conversationContext = in.readParcelable(ConversationContext.class.getClassLoader());
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(conversationContext, flags);
        }

        public SavedState(final Parcelable synth, final ConversationContext data) {
            super(synth);
            this.conversationContext = data;
        }
    }
}
