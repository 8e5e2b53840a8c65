/*
 * Drives the email login step of account setup: it takes an address and password, configures a
 * Mailbox from the chosen provider's server templates, and checks receive and then send access
 * before handing the mailbox to the device admin view model. onProcessing clears the account's
 * check bits and starts the receive check, and SyncService then reports each result through
 * handleCheckAccountNotification. A successful receive check starts the send check, and each
 * notification posts onCheckComplete to the UI handler. That method adds the mailbox only once all
 * three bits are set. The view model exists only after the bound session's device wakeup emits, so
 * adding a mailbox depends on that wakeup having happened.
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
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.common.provider.HostAuth;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.im.models.MailProvider;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupJoinTeam;
import com.valnonix.slim.im.ui.activities.setup.SetupData;
import com.valnonix.slim.im.utils.MailUtils;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.viewmodels.DeviceAdminViewModel;
import com.valnonix.slim.im.views.form.EmailLoginFormView;
import com.valnonix.slim.mail.core.Mailbox;
import com.valnonix.slim.mail.core.MailboxManager;
import com.valnonix.slim.mail.core.SyncService;
import com.valnonix.slim.mail.core.listeners.CheckAccountNotificationListener;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;

import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.android.view.OnClickEvent;
import rx.android.view.ViewObservable;
import rx.subscriptions.CompositeSubscription;

public class EmailAuthenticationFragment extends ImAccountBaseFragment implements CheckAccountNotificationListener {

    private final Logger logger = LoggerFactory.getLogger(EmailAuthenticationFragment.class.getSimpleName());

    // Private members
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    // UI
    EmailLoginFormView emailLoginFormView;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; check results are handed back to the UI through it.
     */
    private final Handler uiHandler = new Handler();

    public static EmailAuthenticationFragment newInstance() { return new EmailAuthenticationFragment(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_setup_mail_login, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Done
        emailLoginFormView = UiUtilities.getView(view, R.id.account_setup_email_login_form);
        View dvBtn = UiUtilities.getView(emailLoginFormView, R.id.done);
        // Done clicks go to the base class's onNext, and Skip clicks go to onSkip.
        ViewObservable.clicks(dvBtn).subscribe(clickEvent -> onNext(clickEvent));

        //Skip
        View skipBtn = UiUtilities.getView(emailLoginFormView, R.id.skip);
        ViewObservable.clicks(skipBtn).subscribe(clickEvent -> onSkip(clickEvent));

        // Paired with the unregister call in onDestroyView, so check results are delivered only
        // while this view exists.
        SyncService.getInstance().registerCheckAccountNotificationListener(this);

        // Bind Im session
        bindSession();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setupData comes from the base class and may be null, in which case neither the title nor
        // the email field is prefilled.
        if(setupData != null) {
            Account account = getAccount();
            // The provider is looked up by the setupData provider key, and the activity title
            // changes only when a match is found.
            MailProvider provider = MailUtils.findProviderForDomain(getActivity(), setupData.getMailProvider());
            if(provider != null) {
                final Activity activity = getActivity();
                activity.setTitle(provider.label);
            }

            if(account != null) {
                String email = account.getEmailAddress();
                if(!TextUtils.isEmpty(email)) {
                    emailLoginFormView.setEmail(email);

                    // Email stays editable only in device management mode (9)
                    if(setupData.getFlowMode() != SetupData.FLOW_MODE_RETURN_TO_CALLER) {
                        emailLoginFormView.disableInputForEmail();
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up navigation hides the keyboard before finishing, so the soft keyboard does not
            // remain after the activity closes.
            case android.R.id.home:
                emailLoginFormView.hideKeyboard();
                getActivity().finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        SyncService.getInstance().unregisterCheckAccountNotificationListener(this);

        // Unbind Im session
        unbindSession();

        // Clean subscriptions
        subscriptions.clear();

        // Nulling the view model makes any later addMailbox call a no-op instead of using a model
        // that has been unsubscribed.
        if(viewModel != null) {
            viewModel.unSubscribe();
            viewModel = null;
        }
    }

    /**
     * Stays null until the first device wakeup from the bound session.
     */
    DeviceAdminViewModel viewModel;

    @Override
    public void onImSessionConnected(ImSessionService sessionService) {
        // take(1) makes only the first emitted device session build the view model, and the
        // subscription is made before the wakeup action is sent.
        subscriptions.add(sessionService.deviceWakeup()
                        .take(1)
                        .subscribe(deviceSession -> onDeviceWakeup(deviceSession)));

        // Wakeup device session
        startService("com.valnonix.slim.im.service.ACTION_WAKEUP_DEVICE_SESSION");
    }

    final void onDeviceWakeup(DeviceSession deviceSession) {
        viewModel = new DeviceAdminViewModel(deviceSession);
        viewModel.subscribe();
    }

    @Override
    protected void onProcessing() {
        super.onProcessing();

        // Failed validation resets the processing flag so the user can correct the form and press
        // Done again.
        if(!emailLoginFormView.validateInput()) {
            clearProcessingFlag();
            return;
        }

        final String mailbox = emailLoginFormView.getEmail();

        // Setup account: clear the receive (3) and send (4) check bits
        Account account = getAccount();
        // Only bits 1, 2 and 4 are cleared and the other flag bits are kept; onCheckComplete then
        // waits until handlers set them again.
        Integer currentFlags = account.getFlags();
        // A null value counts as FLAG_NONE. For example, 13 (8+4+1) & ~7 gives 8.
        account.setFlags((currentFlags == null ? Account.FLAG_NONE : currentFlags) & ~7);
        MailProvider selectedProvider = MailUtils.findProviderForDomain(getActivity(), setupData.getMailProvider());
        try {
            HostAuth recvAuth = new HostAuth();
            HostAuth sendAuth = new HostAuth();
            // Both provider URI templates are parsed into fresh HostAuth objects, and their
            // address, port and security flags feed setupMailbox.
            HostAuth.setHostAuthFromString(sendAuth, selectedProvider.outgoingUriTemplate);
            HostAuth.setHostAuthFromString(recvAuth, selectedProvider.incomingUriTemplate);

            //Setup mail box manager
            MailboxManager manager = MailboxManager.getInstance();
            // Mailboxes are keyed by the entered address, so a repeated attempt updates the
            // existing entry instead of adding a second one.
            Mailbox currentMailbox = manager.getMailboxByName(mailbox);
            if(currentMailbox == null) {
                currentMailbox = new Mailbox();
                setupMailbox(currentMailbox, recvAuth, sendAuth);
                manager.addMailbox(currentMailbox);

            } else {
                setupMailbox(currentMailbox, recvAuth, sendAuth);
                manager.updateMailbox(currentMailbox);
            }

            // Re-fetched from the manager so that the instance started and checked is the one the
            // manager holds.
            currentMailbox = manager.getMailboxByName(mailbox);
            if(currentMailbox != null) {
                currentMailbox.start();
                // Starts the first check. The false-argument check is issued from
                // handleCheckAccountNotification after the receive result succeeds.
                currentMailbox.asyncCheckAccount(true);
            }

        } catch (URISyntaxException e) {}
    }

    @Override
    public void handleCheckAccountNotification(ObjectNotification objNotify) {
        // Error code and command type are turned into readable strings for the debug log and for
        // the snackbar text on failure.
        int nResultCode = objNotify.getError();
        String strResultCode = ObjectNotification.errToString(getResources(), nResultCode);
        int nResultType = objNotify.getCommandType();
        String strResultType = ObjectNotification.commandTypeToString(getResources(), nResultType);
        logger.debug("handleCheckAccountNotification result: {} -> {}", strResultCode, strResultType);

        // update account status
        Account account = getAccount();
        Integer accountFlags = account.getFlags();
        int nNewFlags = ((accountFlags == null) ? Account.FLAG_NONE : accountFlags);
        // Command types other than receive and send leave the flags unchanged, but onCheckComplete
        // is still posted below.
        switch (nResultType) {
            case ObjectNotification.CommandType_CheckAccount_Recv:
                if(nResultCode == ObjectNotification.ErrorNone) {
                    // A successful receive check (type 1) sets bits 1 and 2 and starts the send
                    // check, whose success (type 2) adds bit 4.
                    nNewFlags |= 3;

                    account.setFlags(nNewFlags);
                    MailboxManager.getInstance().getMailboxByName(emailLoginFormView.getEmail()).asyncCheckAccount(false);

                } else {
                    uiHandler.post(() -> onCheckError(strResultCode, strResultType));
                }
                break;

            case ObjectNotification.CommandType_CheckAccount_Send:
                if(nResultCode == ObjectNotification.ErrorNone) {
                    nNewFlags |= 4;
                    account.setFlags(nNewFlags);

                } else {
                    uiHandler.post(() -> onCheckError(strResultCode, strResultType));
                }
                break;
        }

        // Posted after every notification, including failures. After a receive success the flags
        // hold 3 but not 4, so nothing happens, and after the send success they hold 7 and the
        // mailbox is added.
        uiHandler.post(() -> onCheckComplete());
    }

    /**
     * Copies server, port and connection type from each parsed HostAuth, and the address and
     * password from the form.
     */
    private void setupMailbox(Mailbox currentMailbox, HostAuth recvAuth, HostAuth sendAuth) {
        currentMailbox.setReceiveServer(recvAuth.getAddress());
        currentMailbox.setReceivePort(recvAuth.getPort());
        currentMailbox.setReceiveConnectionType(getConnectionType(recvAuth.getFlags()));
        currentMailbox.setSendServer(sendAuth.getAddress());
        currentMailbox.setSendPort(sendAuth.getPort());
        currentMailbox.setSendConnectionType(getConnectionType(sendAuth.getFlags()));
        currentMailbox.setMailbox(emailLoginFormView.getEmail());
        currentMailbox.setPassword(emailLoginFormView.getPassword());
    }

    /**
     * SSL is checked first, then TLS, then STARTTLS. Flags with both the SSL and STARTTLS bits
     * give Ssl, and null or none of these bits give Clear.
     */
    private Mailbox.ConnectionType getConnectionType(Integer flagsInteger) {
        if (flagsInteger != null) {
            // Map host auth flags to a connection type
            if ((flagsInteger & HostAuth.FLAG_SSL) == HostAuth.FLAG_SSL)
                return Mailbox.ConnectionType.Ssl;
            if ((flagsInteger & HostAuth.FLAG_TLS) == HostAuth.FLAG_TLS)
                return Mailbox.ConnectionType.Tls;
            if ((flagsInteger & HostAuth.FLAG_STARTTLS) == HostAuth.FLAG_STARTTLS)
                return Mailbox.ConnectionType.StartTls;
        }
        return Mailbox.ConnectionType.Clear;
    }

    /**
     * Clears the processing flag so another attempt is possible, then shows the command type and
     * error in a snackbar that stays until its cancel action dismisses it.
     */
    private void onCheckError(String strResultCode, String strResultType) {
        clearProcessingFlag();

        // Show SnackBar
        Snackbar snackbar = ViewUtils.getSnackBar(emailLoginFormView, strResultType + ", " + strResultCode, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.cancel_action, (v) -> snackbar.dismiss());
        snackbar.show();
    }

    void onCheckComplete() {
        Account account = getAccount();
        Integer accountFlags = account.getFlags();
        int nNewflags = (accountFlags ==null ? Account.FLAG_NONE : accountFlags);
        // Together the two tests require all of bits 1, 2 and 4, the same as (flags & 7) == 7.
        if (((nNewflags & 3) == 3) &&
                ((nNewflags & 4) == 4)) {
            // Create mailbox
            MailboxManager manager = MailboxManager.getInstance();
            final Mailbox mailbox = manager.getMailboxByName(emailLoginFormView.getEmail());
            if(mailbox != null) {
                addMailbox(mailbox, setupData.getMailProvider());
            }
        }
    }

    /**
     * bFinishDevice is true only when called from onMailboxAdded, so the toast appears only after
     * a real mailbox creation and only in return-to-caller mode. Other modes open the join-team
     * step and close this activity.
     */
    private void finishAuthentication(final boolean bFinishDevice){
        final Activity activity = getActivity();

        emailLoginFormView.hideKeyboard();

        // Return back data in device management mode (9)
        if(setupData.getFlowMode() == SetupData.FLOW_MODE_RETURN_TO_CALLER) {
            if(bFinishDevice) {
                Toast.makeText(activity, R.string.device_admin_mailbox_has_been_created, Toast.LENGTH_SHORT).show();
            }
            activity.setResult(Activity.RESULT_OK);
            activity.finish();

        } else {
            AccountSetupJoinTeam.actionJoinTeam(activity, setupData);
            activity.finish();
        }

        // Animate
        activity.overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
    }

    // Add mailbox
    private void addMailbox(Mailbox mailbox, String provider) {
        // Without a view model, meaning no device wakeup has arrived yet, nothing is added and no
        // result callback runs.
        if(viewModel != null) {
            subscriptions.add(viewModel.addMailbox(mailbox, provider)
                    .subscribe(mailbox1 -> onMailboxAdded(mailbox1),
                            throwable -> onMailboxAddFailed(throwable)));
        }

    }

    final void onMailboxAdded(Mailbox mailbox) {
        clearProcessingFlag();
        finishAuthentication(true);
    }

    /**
     * A failed add only clears the processing flag and shows no message.
     */
    final void onMailboxAddFailed(Throwable throwable) {
        clearProcessingFlag();
    }

    // Skip
    final void onSkip(OnClickEvent clickEvent) {
        // Skipping finishes the step without running or waiting for any account check, and passes
        // false so no creation toast is shown.
        finishAuthentication(false);
    }
}
