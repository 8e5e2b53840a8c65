/*
 * Builds the pinned sections of the conversation list and moves team, presence and mailbox changes
 * onto the main thread. After subscribe, each Opened session status builds three lists in order:
 * pinned conversations, pinned mail folders and the attachments entry. These lists go into a
 * one-item replay subject that getSections returns. Presences and team events pass through
 * subjects of observables flattened with switchOnNext. It also zips a log file and uploads it off
 * the main thread.
 */
package com.valnonix.slim.im.viewmodels;

import android.os.Environment;

import com.valnonix.slim.common.models.PinableTargetType;
import com.valnonix.slim.common.models.im.TeamEvent;
import com.valnonix.slim.common.models.im.UserPresence;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.im.core.Conversation;
import com.valnonix.slim.im.core.ConversationManager;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.core.MailboxSession;
import com.valnonix.slim.im.core.SessionManager;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.core.models.FolderStatus;
import com.valnonix.slim.im.models.ConversationContext;
import com.valnonix.slim.im.models.ConversationContexts;
import com.valnonix.slim.im.utils.FtpUtils;
import com.valnonix.slim.im.utils.ZipUtils;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.ReplaySubject;
import rx.subscriptions.CompositeSubscription;

public class ConversationSectionViewModel extends ReactiveViewModel {

  private static final SectionCompareFunc byNameAndTypeFunc = new SectionCompareFunc();
  private final CompositeSubscription compositeSubscription = new CompositeSubscription();
  private final DeviceSession deviceSession;
  private final TeamSession teamSession;
  private final MailboxSession mailboxSession;
  private final BehaviorSubject<Observable<TeamEvent>> teamEventSubject = BehaviorSubject.create();
  /**
   * A PublishSubject keeps nothing, so getUserPresences must be subscribed before fetchPresences
   * is called, or the fetched presences are missed.
   */
  private final PublishSubject<Observable<ImmutableList<UserPresence>>> presenceSubject = PublishSubject.create();
  /**
   * Keeps only the latest list, so a subscriber arriving after all three sections were pushed sees
   * only the attachments section.
   */
  private final ReplaySubject<List<ConversationContext>> sections = ReplaySubject.createWithSize(1);
  private ConversationManager conversationManager;

  public ConversationSectionViewModel(DeviceSession deviceSession,
                                      TeamSession teamSession) {
    this.deviceSession = deviceSession;
    this.teamSession = teamSession;
    this.conversationManager = teamSession.conversationManager();
    this.mailboxSession = teamSession.mailSession();
  }

  public Observable<List<ConversationContext>> getSections() {
    return sections;
  }

  /**
   * Emits the target id of each notification arrival or unread status change, merged in arrival
   * order and delivered on the main thread.
   */
  public Observable<Long> getUpdate() {
    return Observable.merge(
        conversationManager.notificationArrive().map(notificationArrivalEvent -> notificationArrivalEvent.target),
        conversationManager.unreadStatusChange().map(unreadStatusChangeEvent -> unreadStatusChangeEvent.target)
    ).observeOn(AndroidSchedulers.mainThread());
  }

  public void fetchPresences() {
    presenceSubject.onNext(teamSession.presenceManager().getPresences());
  }

  public Observable<MailboxProfile> mailboxDelete() {
    return deviceSession.mailboxDelete().observeOn(AndroidSchedulers.mainThread());
  }

  public Observable<ImmutableList<UserPresence>> getUserPresences() {
    return Observable.switchOnNext(presenceSubject).observeOn(AndroidSchedulers.mainThread());
  }

  public Observable<Conversation> getConversation(long id, PinableTargetType type) {
    return conversationManager.getConversation(id, type);
  }

  public UserProfile getCurrentUser() {
    return teamSession.getCurrentUser();
  }

  public boolean isMailboxEnabled() {
    return teamSession.mailSession().isMailServiceEnabled();
  }

  /**
   * Null when the device has no mailbox; this value becomes the source of every context built in
   * createConversationContexts.
   */
  public String getSourceName() {
    return deviceSession.hasMailbox() ? deviceSession.getDefaultMailbox().address : null;
  }

  @Override
  public void subscribe() {
    compositeSubscription.add(
        sessionStatusObservable.subscribe(status -> dispatchStatus(status))
    );
  }

  /**
   * Only Opened triggers work. Each Opened adds another subscription that rebuilds the sections,
   * kept in compositeSubscription so unSubscribe can drop it.
   */
  protected void dispatchStatus(SessionManager.SessionStatus status) {
    switch (status) {
      case Opened:
        compositeSubscription.add(
            createConversationContexts()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sections)
        );
        break;
      default:
    }
  }

  @Override
  public void unSubscribe() {
    // clear unsubscribes everything added but leaves the composite usable, so a later subscribe
    // can add new subscriptions.
    compositeSubscription.clear();
    teamEventSubject.onCompleted();
  }

  /**
   * Each section's more entry is added before sorting, so byNameAndTypeFunc decides where it lands
   * among the pinned items.
   */
  private Observable<List<ConversationContext>> createConversationContexts() {
    String sourceName = getSourceName();
    ConversationContext userMoreEntry = ConversationContexts.moreEntry(sourceName, PinableTargetType.User);
    userMoreEntry.sectionType = ConversationContext.FAVORITE_CONVERSATION;
    // Flattens the pinned conversation lists into single items, keeps those whose isPinned is
    // true, and sorts them into one list.
    Observable<List<ConversationContext>> pinContacts = teamSession.getPinnedConversations()
        .flatMap(Observable::from)
        .filter(p -> p.isPinned())
        .map(pinnedConversation -> ConversationContexts.create(sourceName, pinnedConversation))
        .concatWith(Observable.just(userMoreEntry))
        .toSortedList(byNameAndTypeFunc);
    // Mailbox
    ConversationContext folderMoreEntry = ConversationContexts.moreEntry(sourceName, PinableTargetType.MailFolder);
    folderMoreEntry.sectionType = ConversationContext.FAVORITE_MAIL_FOLDER;
    // The folder list is read once, when this method runs. Each folder goes through
    // FolderStatus.addFolder before the pinned ones are kept.
    Observable<List<ConversationContext>> pinFolders = Observable.from(mailboxSession.getFolders())
            .map(folder -> FolderStatus.addFolder(folder))
            .filter(p -> p.isPinned())
            .map(pin -> ConversationContexts.create(sourceName, pin))
            .concatWith(Observable.just(folderMoreEntry))
            .toSortedList(byNameAndTypeFunc);
    //attachments
    ConversationContext attachment = ConversationContexts.moreEntry(sourceName, PinableTargetType.MailAttachments);
    attachment.sectionType = ConversationContext.FAVORITE_FILE_FOLDER;
    Observable<List<ConversationContext>> attachmentList = Observable.just(attachment).toList();
    // concat subscribes to each source only after the previous one completes, so sections arrive
    // as conversations, then folders, then attachments.
    return Observable.concat(pinContacts, pinFolders, attachmentList);
  }

  public Observable<Boolean> uploadLog(final String filepath) {
    // defer runs zipLogs at subscription time on the io scheduler. Without it, the zip would run
    // at once on the caller's thread.
    return Observable.defer(() -> Observable.just(zipLogs(filepath))
        .map(zip -> uploadLogs(zip)))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Writes the archive under external storage, for example as log_42_<millis>.zip for user id 42.
   * Returns its path, or null if zipping throws IOException.
   */
  private String zipLogs(String filepath) {
    String path = String.format("%s/log_%d_%d.zip",
        Environment.getExternalStorageDirectory().getAbsolutePath(),
        teamSession.getCurrentUser().id,
        System.currentTimeMillis());
    try {
      ZipUtils.zip(filepath, path);
    } catch (IOException e) {
      e.printStackTrace();
      path = null;
    }
    return path;
  }

  final boolean uploadLogs(String filepath) {
    return FtpUtils.upload(filepath, "/home/slimftp/slimlogs/android");
  }

  public void handleTeamEvent(TeamEvent teamEvent) {
    // Wrapping the event lets switchOnNext in teamEvent forward it; the BehaviorSubject replays
    // the last event to a new subscriber.
    teamEventSubject.onNext(Observable.just(teamEvent));
  }

  public Observable<TeamEvent> teamEvent() {
    return Observable.switchOnNext(teamEventSubject).observeOn(AndroidSchedulers.mainThread());
  }

  public Observable<FolderStatus> folderChange() {
    return mailboxSession.folderChange();
  }

  /**
   * Adapts SECTION_COMPARATOR to the Func2 form that toSortedList takes.
   */
  public static class SectionCompareFunc implements Func2<ConversationContext, ConversationContext, Integer> {
    @Override
    public Integer call(ConversationContext o1, ConversationContext o2) {
      return SECTION_COMPARATOR.compare(o1, o2);
    }
  }
  /**
   * Read only when call runs, so it is set before any sort even though byNameAndTypeFunc is
   * created earlier in static initialization.
   */
  public static final SectionComparator SECTION_COMPARATOR = new SectionComparator();

}
