/*
 * Runs the email login step of account setup. It shows a login form and builds a mailbox profile
 * from the entered address and password plus the provider found in setup data. It then checks the
 * receive and send servers before finishing. Once the form is valid, onProcessing adds or updates
 * a Mailbox in MailboxManager and starts its checks, and SyncService reports each result to
 * handleCheckAccountNotification. That method starts the send check after a good receive result
 * and sets bits in doneFlag. When both bits are set, onCheckComplete either creates an account
 * through AccountAdminViewModel or adds the mailbox through the DeviceAdminViewModel made after
 * the IM session wakes the device.
 */
package com.valnonix.slim.im.ui.fragments.setup;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.common.provider.HostAuth;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.models.MailProvider;
import com.valnonix.slim.im.preferences.AccountPreferences;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupBasic;
import com.valnonix.slim.im.ui.activities.setup.SetupData;
import com.valnonix.slim.im.utils.MailUtils;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.viewmodels.AccountAdminViewModel;
import com.valnonix.slim.im.viewmodels.DeviceAdminViewModel;
import com.valnonix.slim.im.views.form.EmailLoginFormView;
import com.valnonix.slim.mail.core.Mailbox;
import com.valnonix.slim.mail.core.MailboxManager;
import com.valnonix.slim.mail.core.SyncService;
import com.valnonix.slim.mail.core.listeners.CheckAccountNotificationListener;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.android.view.OnClickEvent;
import rx.android.view.ViewObservable;
import rx.subscriptions.CompositeSubscription;

public class EmailAuthenticationFragment2 extends ImAccountBaseFragment implements CheckAccountNotificationListener,
        Observer<Account> {
    private final Logger logger = LoggerFactory.getLogger(EmailAuthenticationFragment2.class.getSimpleName());

    EmailLoginFormView emailLoginFormView;

    private AccountAdminViewModel accountAdminViewModel;
    private DeviceAdminViewModel deviceAdminViewModel;
    /**
     * Holds the wakeup, account-creation and mailbox-add subscriptions so that onDestroyView can
     * clear them together.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Created in the constructor, so posted work runs on the looper of the thread that built the
     * fragment, not on the thread that delivers check notifications.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Bit set for the server checks: bits 0 and 1 (value 3) mark a good receive check and bit 2
     * (value 4) a good send check. It is 0 when idle and is reset to 0 by clearProcessingFlag.
     */
    private int doneFlag;
    /**
     * Filled in by onProcessing and later passed to createAccount and to setupData, so it must
     * outlive a single click.
     */
    private final MailboxProfile mailboxProfile;

    public static EmailAuthenticationFragment2 newInstance() {
        return new EmailAuthenticationFragment2();
    }

    /**
     * Construct fragment and initialize internal state
     */
    public EmailAuthenticationFragment2() {
        doneFlag = 0;
        mailboxProfile = new MailboxProfile();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_setup_mail_login, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emailLoginFormView = UiUtilities.getView(view, R.id.account_setup_email_login_form);

        View doneBtn = UiUtilities.getView(emailLoginFormView, R.id.done);
        // The click event is not an Account, so this call resolves to an onNext overload that
        // takes OnClickEvent, not to the Observer method at the end of the class.
        ViewObservable.clicks(doneBtn)
                .subscribe((OnClickEvent clickEvent) -> EmailAuthenticationFragment2.this.onNext(clickEvent));

        // The listener registered here and the session bound here are undone in onDestroyView in
        // the same pairing.
        bindSession();
        SyncService.getInstance().registerCheckAccountNotificationListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without setupData, the title and email stay unset and the form opens empty.
        if (setupData != null) {
            Account account = getAccount();
            MailProvider info = MailUtils.findProviderForDomain(
                    getActivity(), setupData.getMailProvider());

            if (info != null) {
                getActivity().setTitle(info.label);
                mailboxProfile.provider = info.label;
            }

            // populate email into form
            if (account != null) {
                String email = account.getEmailAddress();
                if (!TextUtils.isEmpty(email)) {
                    emailLoginFormView.setEmail(email);

                    // The email is locked except when returning to the caller, where the user may
                    // still edit the address.
                    if (setupData.getFlowMode() != SetupData.FLOW_MODE_RETURN_TO_CALLER) {
                        emailLoginFormView.disableInputForEmail();
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                emailLoginFormView.hideKeyboard();
                getActivity().finish();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unbindSession();
        SyncService.getInstance().unregisterCheckAccountNotificationListener(this);
        subscriptions.clear();

        // Nulling the view models lets onCheckComplete and addMailbox see that the device path is
        // gone and skip it.
        if (accountAdminViewModel != null) {
            accountAdminViewModel.unSubscribe();
            accountAdminViewModel = null;
        }

        if (deviceAdminViewModel != null) {
            deviceAdminViewModel.unSubscribe();
            deviceAdminViewModel = null;
        }
    }

    @Override
    public void onImSessionConnected(ImSessionService sessionService) {
        // take(1) keeps only the first device session, and the subscription is kept so
        // onDestroyView can drop it if no session has arrived yet.
        if (sessionService.isSessionOpened()) {
            Subscription subscription = sessionService.deviceWakeup()
                    .take(1)
                    .subscribe((deviceSession) -> EmailAuthenticationFragment2.this.onDeviceWakeup(deviceSession));
            subscriptions.add(subscription);

            startService("com.valnonix.slim.im.service.ACTION_WAKEUP_DEVICE_SESSION");
        }
    }

    /**
     * Supplies the deviceAdminViewModel that onCheckComplete needs on the non-create flow; until
     * this runs, that flow ends with clearProcessingFlag instead of adding the mailbox.
     */
    final void onDeviceWakeup(DeviceSession deviceSession) {
        deviceAdminViewModel = new DeviceAdminViewModel(deviceSession);
        deviceAdminViewModel.subscribe();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onProcessing() {
        super.onProcessing();

        // validate input
        if (!emailLoginFormView.validateInput()) {
            // Drops the processing state set by super.onProcessing so the user can correct the
            // form and try again.
            clearProcessingFlag();
            return;
        }

        // Build a mailbox profile
        mailboxProfile.protocol = "imap";
        mailboxProfile.address = emailLoginFormView.getEmail();
        mailboxProfile.displayName = mailboxProfile.address;
        mailboxProfile.password = emailLoginFormView.getPassword();

        // Initialize checking notification flag
        doneFlag = -8;

        // Lookup provider from the setup data
        MailProvider info = MailUtils.findProviderForDomain(getActivity(), setupData.getMailProvider());
        mailboxProfile.outgoingUriTemplate = info.outgoingUriTemplate;
        mailboxProfile.incomingUriTemplate = info.incomingUriTemplate;

        MailboxManager manager = MailboxManager.getInstance();

        // Check current mailbox is exist or not
        Mailbox mailbox = manager.getMailboxByName(mailboxProfile.address);
        // A mailbox already stored under the same address is updated in place instead of added
        // twice.
        if (mailbox == null) {
            mailbox = new Mailbox();
            setupMailbox(mailbox);
            manager.addMailbox(mailbox);
        } else {
            setupMailbox(mailbox);
            manager.updateMailbox(mailbox);
        }

        // Fetches the mailbox again so the instance started here is the one the manager holds,
        // which is also what handleCheckAccountNotification looks up by address.
        mailbox = manager.getMailboxByName(mailboxProfile.address);
        if (mailbox != null) {
            // Start service and checking account
            mailbox.start();
            mailbox.asyncCheckAccount(true);
        }
    }

    @Override
    public void handleCheckAccountNotification(ObjectNotification notification) {
        final int errcode = notification.getError();
        final String errmsg = ObjectNotification.errToString(getResources(), errcode);

        final int cmdType = notification.getCommandType();
        final String cmd = ObjectNotification.commandTypeToString(getResources(), cmdType);

        // Results arrive per command: a receive result and, only after a good one, a send result;
        // other command types just reach the completion check below.
        logger.debug("handleCheckAccountNotification result: {} -> {}", errmsg, cmd);

        switch (cmdType) {
            case ObjectNotification.CommandType_CheckAccount_Recv:
                if (errcode == ObjectNotification.ErrorNone) {
                    doneFlag |= 3;
                    // If check imap passed, then start smtp checking
                    MailboxManager mailboxManager = MailboxManager.getInstance();
                    mailboxManager.getMailboxByName(mailboxProfile.address).asyncCheckAccount(false);
                } else {
                    // Error and completion are posted in that order, so clearProcessingFlag zeroes
                    // doneFlag before onCheckComplete runs, and the completion test then fails.
                    uiHandler.post(() -> EmailAuthenticationFragment2.this.onCheckError(errmsg, cmd));
                }
                break;
            case ObjectNotification.CommandType_CheckAccount_Send:
                if (errcode == ObjectNotification.ErrorNone) {
                    doneFlag |= 4;
                } else {
                    uiHandler.post(() -> EmailAuthenticationFragment2.this.onCheckError(errmsg, cmd));
                }
                break;
        }

        // Posted after every notification. onCheckComplete itself decides whether both checks have
        // passed, so a good receive result alone (-5) does nothing.
        uiHandler.post(() -> EmailAuthenticationFragment2.this.onCheckComplete());
    }

    /**
     * Set up mailbox server information
     *
     * @param mailbox The mailbox object
     */
    private void setupMailbox(Mailbox mailbox) {
        // Each side is filled in only when the profile yields a HostAuth for it, so a missing side
        // keeps the mailbox's existing server, port and connection type.
        HostAuth auth = mailboxProfile.getRecvAuth();
        if (auth != null) {
            mailbox.setReceiveServer(auth.getAddress());
            mailbox.setReceivePort(auth.getPort());
            mailbox.setReceiveConnectionType(getConnectionType(auth.getFlags()));
        }

        auth = mailboxProfile.getSendAuth();
        if (auth != null) {
            mailbox.setSendServer(auth.getAddress());
            mailbox.setSendPort(auth.getPort());
            mailbox.setSendConnectionType(getConnectionType(auth.getFlags()));
        }

        mailbox.setMailbox(mailboxProfile.address);
        mailbox.setPassword(mailboxProfile.password);
    }

    /**
     * Get a connection type from flag
     *
     * @param flags The connection flag
     * @return A mailbox connection type
     */
    private Mailbox.ConnectionType getConnectionType(Integer flags) {
        // The tests run in order, so SSL wins over TLS and TLS over STARTTLS when several bits are
        // set. For example, FLAG_SSL | FLAG_STARTTLS gives Ssl, and null or no matching bit gives
        // Clear.
        if (flags != null) {
            if ((flags & HostAuth.FLAG_SSL) == HostAuth.FLAG_SSL) {
                return Mailbox.ConnectionType.Ssl;
            } else if ((flags & HostAuth.FLAG_TLS) == HostAuth.FLAG_TLS) {
                return Mailbox.ConnectionType.Tls;
            } else if ((flags & HostAuth.FLAG_STARTTLS) == HostAuth.FLAG_STARTTLS) {
                return Mailbox.ConnectionType.StartTls;
            }
        }
        return Mailbox.ConnectionType.Clear;
    }

    /**
     * Show checking error
     *
     * @param error The error message
     * @param commandType The executed command type, IMAP or SMTP
     */
    private void onCheckError(String error, String commandType) {
        // The indefinite snackbar stays until the user cancels it, and the form stays open for a
        // retry.
        clearProcessingFlag();

        Snackbar snackbar = ViewUtils.getSnackBar(emailLoginFormView,
                commandType + ", " + error, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.cancel_action, v -> snackbar.dismiss());
        snackbar.show();
    }

    /**
     * Check whether the checking procedure was finished or not
     */
    void onCheckComplete() {
        // Only true when both the receive bits and the send bit are set, which happens only after
        // both checks report no error since the last onProcessing.
        if ((doneFlag & 3) == 3 && (doneFlag & 4) == 4) {

            // Creating an account goes through this Observer; its onCompleted finishes the flow
            // without a toast, and its onError, including a timeout after one minute with no
            // result, shows the error.
            if (setupData.getFlowMode() == SetupData.FLOW_MODE_CREATE_ACCOUNT) {
                if (accountAdminViewModel == null) {
                    accountAdminViewModel = new AccountAdminViewModel(
                            AccountManager.getInstance(getContext()));
                }
                Subscription subscription = accountAdminViewModel.createAccount(mailboxProfile)
                        .observeOn(AndroidSchedulers.mainThread())
                        .timeout(1L, TimeUnit.MINUTES, AndroidSchedulers.mainThread())
                        .subscribe(EmailAuthenticationFragment2.this);
                subscriptions.add(subscription);
            } else {
                MailboxManager manager = MailboxManager.getInstance();
                // Looks the mailbox up by the email now in the form, and needs the device session
                // from onDeviceWakeup to add it.
                Mailbox mailbox = manager.getMailboxByName(emailLoginFormView.getEmail());
                if (mailbox != null && deviceAdminViewModel != null) {
                    addMailbox(mailbox, setupData.getMailProvider());
                } else {
                    clearProcessingFlag();
                }
            }
        }
    }

    /**
     * Add a mailbox to the device
     *
     * @param mailbox The mailbox wants to add
     * @param providerKey The mail provider key
     */
    private void addMailbox(Mailbox mailbox, String providerKey) {
        if (deviceAdminViewModel != null) {
            Subscription subscription = deviceAdminViewModel.addMailbox(mailbox, providerKey)
                    .subscribe(
                            createdMailbox -> EmailAuthenticationFragment2.this.onMailboxAdded(createdMailbox),
                            throwable -> EmailAuthenticationFragment2.this.onMailboxAddFailed(throwable)
                    );
            subscriptions.add(subscription);
        }
    }

    /**
     * This path passes true, so returning to the caller shows the mailbox-created toast.
     */
    final void onMailboxAdded(Mailbox mailbox) {
        clearProcessingFlag();
        // mailbox has been added to the system, done authentication
        finishAuthentication(true);
    }

    final void onMailboxAddFailed(Throwable throwable) {
        clearProcessingFlag();

        // The error is shown, the form stays open
        publishError(throwable);
    }

    @Override
    public void onCompleted() {
        // Account creation finishes when the stream completes; the Account values from onNext are
        // ignored.
        finishAuthentication(false);
    }

    @Override
    public void onError(Throwable e) {
        clearProcessingFlag();
        publishError(e);
    }

    @Override
    protected void clearProcessingFlag() {
        super.clearProcessingFlag();
        // Resetting here also cancels any partial check progress, so a later notification cannot
        // complete with stale bits.
        doneFlag = 0;   // Clear checking notification
    }

    /**
     * Finish current authentication
     *
     * @param showTips True shows tips to member, otherwise no any tips
     */
    private void finishAuthentication(boolean showTips) {
        // Stores the checked profile in setupData before any activity switch so the next step can
        // read it.
        emailLoginFormView.hideKeyboard();

        // pass back settings to setup data
        setupData.setMailboxProfile(mailboxProfile);

        // Update mail service up time to preferences
        AccountPreferences preferences = SlimApp.get(getContext()).preferences();
        preferences.setMailServiceUpTime(System.currentTimeMillis());

        // When returning to the caller, the result is RESULT_OK. Otherwise the login result is
        // reset to 0, the flow mode is changed to FLOW_MODE_RETURN_TO_SLIM_BOX, and the
        // finished-setup activity is started with setupData.
        if (setupData.getFlowMode() == SetupData.FLOW_MODE_RETURN_TO_CALLER) {
            if (showTips) {
                Toast.makeText(getActivity(), R.string.device_admin_mailbox_has_been_created,
                        Toast.LENGTH_SHORT).show();
            }
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            SlimApp.get(getActivity()).preferences().setAccountLoginResult(0L);
            setupData.setFlowMode(SetupData.FLOW_MODE_RETURN_TO_SLIM_BOX);
            AccountSetupBasic.actionAccountCreateFinished(getActivity(), setupData);
            getActivity().finish();
        }
        // Runs after finish so the swipe-back animation replaces the default close transition.
        getActivity().overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
    }

    @Override
    public void onNext(Account account) {
        // Not care about this
    }
}
