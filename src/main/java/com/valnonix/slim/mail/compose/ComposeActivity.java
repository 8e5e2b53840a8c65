package com.valnonix.slim.mail.compose;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.ui.activities.AbstractActivity;
import com.valnonix.slim.im.ui.activities.EmailAddressValidator;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.mail.R;
import com.valnonix.slim.mail.core.Mail;
import com.valnonix.slim.mail.core.Mailbox;
import com.valnonix.slim.mail.core.MailboxManager;
import com.valnonix.slim.mail.core.Recipient;
import com.valnonix.slim.mail.core.SyncService;
import com.valnonix.slim.mail.core.listeners.SendMailNotificationListener;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;
import com.valnonix.slim.mail.core.notifications.SendMailNotification;
import com.google.common.base.Strings;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes a new mail (to, subject, plain text body) and sends it from the device's mailbox: the
 * mail is saved as a draft in the mail core, which then sends it and answers with a SendMail
 * notification. The screen closes once the mail is sent and stays open on failure.
 */
public class ComposeActivity extends AbstractActivity implements SendMailNotificationListener {

    private static final Logger logger = LoggerFactory.getLogger(ComposeActivity.class.getSimpleName());

    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_TO = "to";
    private static final int REQUEST_CONTACTS = 1;

    private MultiAutoCompleteTextView mTo;
    private EditText mSubject;
    private EditText mBody;

    private Account mAccount;

    /**
     * Notifications arrive on the SyncService thread; results are handled on the main thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * The draft being sent, 0 while none is. Written on the main thread, read on SyncService's.
     */
    private volatile int mSendingMailId;

    public static void compose(Context launcher, Account account) {
        composeToAddress(launcher, account, null);
    }

    public static void composeToAddress(Context launcher, Account account, String toAddress) {
        Intent intent = new Intent(launcher, ComposeActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        intent.putExtra(EXTRA_TO, toAddress);
        launcher.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.compose_title);
        getLayoutInflater().inflate(R.layout.mail_compose, (ViewGroup) findViewById(getContentId()));
        mTo = UiUtilities.getView(this, R.id.compose_to);
        mSubject = UiUtilities.getView(this, R.id.compose_subject);
        mBody = UiUtilities.getView(this, R.id.compose_body);

        mAccount = getIntent().getParcelableExtra(EXTRA_ACCOUNT);
        mTo.setTokenizer(new Rfc822Tokenizer());
        mTo.setAdapter(new RecipientAdapter(this, mAccount));

        if (savedInstanceState == null) {
            String to = getIntent().getStringExtra(EXTRA_TO);
            if (!TextUtils.isEmpty(to)) {
                mTo.setText(to + ", ");
                mSubject.requestFocus();
            }
            // Recipient suggestions come from the contacts; without them addresses are typed.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS);
            }
        }

        SyncService.getInstance().registerSendMailNotificationListener(this);
    }

    @Override
    protected void onDestroy() {
        SyncService.getInstance().unregisterSendMailNotificationListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_compose, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_send) {
            send();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        ViewUtils.hideKeyboard(this);
    }

    private void send() {
        // A tap while a mail is being sent does nothing.
        if (mSendingMailId != 0) {
            return;
        }
        final ArrayList<Recipient> recipients = getRecipients();
        if (recipients == null) {
            mTo.setError(getString(R.string.compose_error_recipients));
            mTo.requestFocus();
            return;
        }
        final Mailbox mailbox = findMailbox();
        if (mailbox == null) {
            Toast.makeText(this, R.string.app_settings_mailbox_no_mailbox, Toast.LENGTH_SHORT).show();
            return;
        }

        Mail mail = new Mail();
        mail.setMailboxId(mailbox.getClientId());
        mail.setSubject(mSubject.getText().toString());
        mail.setBody(mBody.getText().toString());
        mail.setBodyType(Mail.BodyType.PlainText);
        mail.setRecipients(recipients);
        mail.setStatus(Mail.STATUS_DRAFT);
        mail.setCreateDate(System.currentTimeMillis());

        // The draft's id names the mail to send and comes back in its SendMail notification.
        final int mailId = mailbox.saveToDraft(mail);
        if (mailId <= 0) {
            logger.warn("saveToDraft failed: {}", mailId);
            onSendFailed(ObjectNotification.errToString(getResources(), ObjectNotification.ErrorNpl));
            return;
        }
        mSendingMailId = mailId;
        showProgressbar();
        mailbox.sendMail(mailId);
    }

    /**
     * The addresses of the To field, or null when there is none or one is not an email address.
     */
    private ArrayList<Recipient> getRecipients() {
        final EmailAddressValidator validator = new EmailAddressValidator();
        final ArrayList<Recipient> recipients = new ArrayList<>();
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(mTo.getText())) {
            if (!validator.isValid(token.getAddress())) {
                return null;
            }
            recipients.add(new Recipient(Recipient.Type.To, token.getAddress(),
                    Strings.nullToEmpty(token.getName())));
        }
        return recipients.isEmpty() ? null : recipients;
    }

    /**
     * The mailbox the main screen shows (the device's default one), else the one named by the
     * account's address.
     */
    private Mailbox findMailbox() {
        final MailboxProfile profile = ImCore.Initializer.get().session().getDefaultMailbox();
        final String address = profile != null ? profile.address
                : (mAccount != null ? mAccount.getEmailAddress() : null);
        return TextUtils.isEmpty(address) ? null : MailboxManager.getInstance().getMailboxByName(address);
    }

    @Override
    public void handleSendMailNotification(ObjectNotification notification) {
        final int mailId = mSendingMailId;
        if (mailId == 0) {
            return;
        }
        // Errors of the send command carry no mail id; progress of other mails is not ours.
        final boolean isProgress = notification instanceof SendMailNotification;
        if (isProgress && ((SendMailNotification) notification).getMailId() != mailId) {
            return;
        }
        if (notification.getError() != ObjectNotification.ErrorNone) {
            final String error = ObjectNotification.errToString(getResources(), notification.getError());
            mHandler.post(() -> onSendFailed(error));
        } else if (isProgress && ((SendMailNotification) notification).isFinished()) {
            mHandler.post(() -> onMailSent());
        }
    }

    private void onMailSent() {
        mSendingMailId = 0;
        dismissProgressbar();
        Toast.makeText(this, R.string.compose_sent, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void onSendFailed(String error) {
        mSendingMailId = 0;
        dismissProgressbar();
        ViewUtils.getSnackBar(mBody, getString(R.string.compose_send_failed, error), Snackbar.LENGTH_LONG).show();
    }
}
