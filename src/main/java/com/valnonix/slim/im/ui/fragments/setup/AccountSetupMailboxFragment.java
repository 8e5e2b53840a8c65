/*
 * Lets the user enter and check a mail account's user name, password, receive and send servers,
 * ports and security types, then saves them to a Mailbox and a MailboxProfile. Once the session
 * service connects, the fields are filled from the stored Mailbox for the default profile's
 * address, or from the profile itself. Each text change re-runs validation, which decides whether
 * the proceed button is enabled. Proceeding writes the fields into the Mailbox, starts it and asks
 * it to check the account. The receive and send results come back through
 * handleCheckAccountNotification and are tracked as bits in doneFlag; when both pass, the profile
 * either creates an account or the mailbox is added to the device session, and onCompleted leaves
 * the screen according to the setup flow mode.
 */
package com.valnonix.slim.im.ui.fragments.setup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.SlimApp;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.common.provider.HostAuth;
import com.valnonix.slim.im.core.MailboxSession;
import com.valnonix.slim.im.core.TeamSession;
import com.valnonix.slim.im.services.ImSessionService;
import com.valnonix.slim.im.ui.activities.setup.AccountSetupBasic;
import com.valnonix.slim.im.ui.activities.setup.SetupData;
import com.valnonix.slim.im.ui.activities.setup.SpinnerOption;
import com.valnonix.slim.im.utils.AccountUtils;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.viewmodels.AccountAdminViewModel;
import com.valnonix.slim.im.viewmodels.DeviceAdminViewModel;
import com.valnonix.slim.mail.core.Mailbox;
import com.valnonix.slim.mail.core.MailboxManager;
import com.valnonix.slim.mail.core.SyncService;
import com.valnonix.slim.mail.core.listeners.CheckAccountNotificationListener;
import com.valnonix.slim.mail.core.notifications.ObjectNotification;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.android.view.OnClickEvent;
import rx.android.view.ViewObservable;
import rx.subscriptions.CompositeSubscription;

/**
 * Account setup, mailbox settings (send/receive settings) screen.
 */
public class AccountSetupMailboxFragment extends ImAccountBaseFragment implements CheckAccountNotificationListener,
        Observer<MailboxSession> {
    /**
     * Argument key for the settings-mode flag; newInstance writes it and onCreate reads it.
     */
    private static final String KEY_SETTING_MODE = "setting_mode";

    private EditText usernameView;
    private EditText passwordView;
    private EditText receiveServerView;
    private EditText receivePortView;
    private EditText sendServerView;
    private EditText sendPortView;
    private Spinner receiveSecurityTypeView;
    private Spinner sendSecurityTypeView;
    private Button proceedButton;
    /**
     * Defaults to true, so a fragment created without arguments, or with arguments lacking the
     * key, acts in settings mode and makes the user name read-only.
     */
    private boolean settingsMode = true;
    /**
     * True between onStart and onStop.
     */
    private boolean started;

    /**
     * Set once filling the fields is done, so loadSettings runs only once per fragment, even
     * across a saved state. Until it is set, validateFields returns early and the proceed button
     * stays disabled.
     */
    private boolean loaded;
    /**
     * Address of the mailbox being configured. It is set from the profile when loading and from
     * the user name field in onProcessing, and the check callback and emailMailService use it to
     * look the Mailbox up again.
     */
    private String emailAccount;
    private DeviceAdminViewModel viewModel;
    private AccountAdminViewModel accountAdminViewModel;

    /**
     * Filled in onProcessing and handed to createAccount once both checks pass, so it reflects the
     * fields as they were when proceed was taken.
     */
    private final MailboxProfile mailboxProfile = new MailboxProfile();
    /**
     * Bit set of passed checks. A successful receive check sets 1 and 2, a successful send check
     * sets 4, and onCheckComplete acts only when all are set; for example, receive first gives 3,
     * then send gives 7. clearProcessingFlag resets it to 0, and enableNextButton calls that, so
     * any field edit during a check discards the earlier results.
     */
    private int doneFlag = 0;
    /**
     * Trimmed user name from the latest validation; it is kept in the saved instance state.
     */
    private String cacheLoginCredential;

    private static final String STATE_KEY_CREDENTIAL = "AccountSetupIncomingFragment.credential";
    private static final String STATE_KEY_LOADED =
            "AccountSetupIncomingFragment.loaded";
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructed the fragment. Check errors go through it before they touch the snackbar.
     */
    private final Handler uiHandler = new Handler();

    // helper to multiplex TextWatchers
    private TextWatcher validationTextWatcher;

    /**
     * Holds the createAccount and addMailbox subscriptions so onDestroyView can cancel them
     * together.
     */
    private final CompositeSubscription compositeSubscription = new CompositeSubscription();

    /**
     * Create a new fragment instance for setup, creates a view that is used to enter and
     * validate a set of mailbox settings.
     *
     * @param settingsMode true if view is used in settings mode.
     * @return a new instance of AccountSetupMailboxFragment
     */
    public static AccountSetupMailboxFragment newInstance(boolean settingsMode) {
        // Settings mode is passed as an argument so it survives the framework recreating the
        // fragment.
        final AccountSetupMailboxFragment fragment =
                new AccountSetupMailboxFragment();
        final Bundle args = new Bundle(1);
        args.putBoolean(KEY_SETTING_MODE, settingsMode);
        fragment.setArguments(args);
        return fragment;
    }

    public AccountSetupMailboxFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restore the state
            cacheLoginCredential = savedInstanceState.getString(STATE_KEY_CREDENTIAL);
            // Restoring loaded stops loadSettings from overwriting fields after the fragment is
            // recreated.
            loaded = savedInstanceState.getBoolean(STATE_KEY_LOADED, false);
        }
        final Bundle args = getArguments();
        if (args != null) {
            settingsMode = args.getBoolean(KEY_SETTING_MODE, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_settings_mailbox_fragment, container, false);
        // Initialize UI elements
        usernameView = UiUtilities.getView(view, R.id.account_username);
        passwordView = UiUtilities.getView(view, R.id.account_password);
        receiveServerView = UiUtilities.getView(view, R.id.account_server_receive);
        receivePortView = UiUtilities.getView(view, R.id.account_port_receive);
        receiveSecurityTypeView = UiUtilities.getView(view, R.id.account_security_type_receive);
        sendServerView = UiUtilities.getView(view, R.id.account_server_send);
        sendPortView = UiUtilities.getView(view, R.id.account_port_send);
        sendSecurityTypeView = UiUtilities.getView(view, R.id.account_security_type_send);

        // Handle the views in a common fashion. All elements call the text change listener.
        validationTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An edit in any field re-validates the whole form, which also resets doneFlag
                // through enableNextButton.
                validateFields();
            }
        };

        // In settings mode the user name is read-only. onProcessing looks the Mailbox up by this
        // text, so the edits stay on the stored mailbox.
        if (settingsMode) {
            final String string = getString(R.string.account_setup_username_uneditable_error);
            makeTextViewUneditable(usernameView, string);
        }

        usernameView.addTextChangedListener(validationTextWatcher);
        passwordView.addTextChangedListener(validationTextWatcher);
        sendServerView.addTextChangedListener(validationTextWatcher);
        sendPortView.addTextChangedListener(validationTextWatcher);
        receiveServerView.addTextChangedListener(validationTextWatcher);
        receivePortView.addTextChangedListener(validationTextWatcher);
        // Restrict allowed keystrokes for the port text fields.
        sendPortView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        receivePortView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        // Subclasses may replace the cancel and done wiring; proceedButton can then stay null, and
        // enableNextButton allows for that.
        onCreateViewSettingsMode(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the unregister call in onDestroyView.
        SyncService.getInstance().registerCheckAccountNotificationListener(this);
        // Settings are not loaded here; loading waits for onImSessionConnected.
        bindSession();
    }

    /**
     * Overridden in subclasses to customize UI of settings mode
     *
     * @param view The Inflated View
     */
    protected void onCreateViewSettingsMode(View view) {
        final Button cancelBtn = UiUtilities.getView(view, R.id.cancel);
        ViewObservable.clicks(cancelBtn).subscribe(v -> onCancel(v));
        proceedButton = UiUtilities.getView(view, R.id.done);
        ViewObservable.clicks(proceedButton).subscribe(v -> onNext(v));
        // Starts disabled; validateFields enables it once settings are loaded and every field
        // passes.
        proceedButton.setEnabled(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Context context = getActivity();

        // Each option's value is a security flag: none 0, SSL 1, TLS 2, STARTTLS 8. Loading maps a
        // stored type to one of these values, and onProcessing reads the selected value back.
        final ArrayList<SpinnerOption> securityTypes = new ArrayList<SpinnerOption>();
        securityTypes.add(new SpinnerOption(0,
                context.getString(R.string.account_setup_incoming_security_none_label)));
        securityTypes.add(new SpinnerOption(1,
                context.getString(R.string.account_setup_incoming_security_ssl_label)));
        securityTypes.add(new SpinnerOption(2,
                context.getString(R.string.account_setup_incoming_security_tls_label)));
        securityTypes.add(new SpinnerOption(8,
                context.getString(R.string.account_setup_incoming_security_starttls_label)));

        final ArrayAdapter<SpinnerOption> securityTypesAdapter = new ArrayAdapter<SpinnerOption>
                (context, android.R.layout.simple_spinner_item, securityTypes);
        securityTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Both spinners share one adapter, so they offer the same four choices.
        sendSecurityTypeView.setAdapter(securityTypesAdapter);
        receiveSecurityTypeView.setAdapter(securityTypesAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        validateFields();
    }

    @Override
    protected void onImSessionConnected(ImSessionService sessionService) {
        super.onImSessionConnected(sessionService);
        // A view model is created on each connection and unsubscribed in onDestroyView;
        // emailMailService does nothing while it is null.
        viewModel = new DeviceAdminViewModel(getDeviceSession());
        viewModel.subscribe();
        // Loading depends on the session, so the fields stay empty and validation stays off until
        // the service connects.
        loadSettings(sessionService.getDeviceSession().getDefaultMailbox());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public void onDestroyView() {
        // unhook all "this" listeners for TextChanged, Focus, and ItemSelected (e.g. null)
        if (usernameView != null) {
            usernameView.removeTextChangedListener(validationTextWatcher);
        }
        usernameView = null;
        if (passwordView != null) {
            passwordView.removeTextChangedListener(validationTextWatcher);
        }
        passwordView = null;
        if (sendServerView != null) {
            sendServerView.removeTextChangedListener(validationTextWatcher);
        }
        sendServerView = null;
        if (sendPortView != null) {
            sendPortView.removeTextChangedListener(validationTextWatcher);
        }
        sendPortView = null;
        if (sendSecurityTypeView != null) {
            sendSecurityTypeView.setOnItemSelectedListener(null);
        }
        sendSecurityTypeView = null;
        if (receiveServerView != null) {
            receiveServerView.removeTextChangedListener(validationTextWatcher);
        }
        receiveServerView = null;
        if (receivePortView != null) {
            receivePortView.removeTextChangedListener(validationTextWatcher);
        }
        receivePortView = null;
        if (receiveSecurityTypeView != null) {
            receiveSecurityTypeView.setOnItemSelectedListener(null);
        }
        receiveSecurityTypeView = null;
        super.onDestroyView();
        unbindSession();
        if (viewModel != null) {
            viewModel.unSubscribe();
        }
        // Cancels any pending createAccount or addMailbox chain, so its result no longer reaches
        // this fragment.
        compositeSubscription.clear();
        SyncService.getInstance().unregisterCheckAccountNotificationListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the cached username and loaded flag, so that view (e.g. orientation) changes can
        // preserve state.
        outState.putString(STATE_KEY_CREDENTIAL, cacheLoginCredential);
        outState.putBoolean(STATE_KEY_LOADED, loaded);
    }

    /**
     * Load mailbox configuration from internal store.
     */
    private void loadSettings(MailboxProfile profile) {


        // Runs at most once. A profile that is null or has no address leaves the fields empty but
        // still marks loading as done, so validation starts and the button stays disabled until
        // every field is filled.
        if (!loaded) {

            if (profile != null) {

                if (!Strings.isNullOrEmpty(profile.address)) {
                    // 加载邮箱账户信息
                    final MailboxManager mailboxManager = MailboxManager.getInstance();
                    final Mailbox mailbox = mailboxManager.getMailboxByName(profile.address);

                    emailAccount = profile.address;

                    // A stored Mailbox takes priority; the profile is used only when
                    // MailboxManager has no mailbox for the address.
                    if (mailbox != null) {
                        //首选求解来自mailbox的值
                        loadSettingsFromMailbox(mailbox);
                    } else {
                        //未能求解的值从mailboxprofile加载
                        loadSettingsFromMailboxProfile(profile);
                    }
                }
            }

            loaded = true;
            validateFields();
        }

    }

    /**
     * load mailbox account setting
     * @param mailbox
     */
    private void loadSettingsFromMailbox(Mailbox mailbox) {
        // 加载用用户名
        final String mailboxName = mailbox.getMailbox();
        if (mailboxName != null) {
            usernameView.setText(mailboxName);
        }

        // 获取密码
        final String password = mailbox.getPassword();
        if (password != null) {
            passwordView.setText(password);
        }

        // 如果为设置模式将焦点放在密码而不是用户名上;需要内容
        if (settingsMode) {
            passwordView.requestFocus();
        }

        // Builds the spinner value from the stored send type: Ssl gives 1, Tls 2 and StartTls 8.
        // Any other type, such as Clear, leaves 0, the "none" option.
        int flags = 0;
        flags &= ~4;

        //读取发送协议
        switch (mailbox.getSendConnectionType()) {
            case Ssl:
                flags |= 1;
                break;
            case Tls:
                flags |= 2;
                break;
            case StartTls:
                flags |= 8;
                break;
        }
        //获取发送协议加密类型
        SpinnerOption.setSpinnerOptionValue(sendSecurityTypeView, flags);

        // Reset before mapping the receive type, so the send value does not carry over.
        flags = 0;
        flags &= ~4;

        //读取接收协议
        switch (mailbox.getReceiveConnectionType()) {
            case Ssl:
                flags |= 1;
                break;
            case Tls:
                flags |= 2;
                break;
            case StartTls:
                flags |= 8;
                break;
        }
        //获取接收协议加密类型
        SpinnerOption.setSpinnerOptionValue(receiveSecurityTypeView, flags);

        // 获取发送服务器地址
        final String sendhostname = mailbox.getSendServer();
        if (sendhostname != null) {
            sendServerView.setText(sendhostname);
        }
        //获取接收服务器地址
        final String receivehostname = mailbox.getReceiveServer();
        if (receivehostname != null) {
            receiveServerView.setText(receivehostname);
        }

        //获取发送协议HOST端口
        int port = mailbox.getSendPort();
        // Ports are written as decimal text; for example, 465 becomes "465".
        sendPortView.setText(String.format("%d", port));

        port = mailbox.getReceivePort();
        receivePortView.setText(String.format("%d", port));
        loaded = true;
    }

    /**
     * load mailboxprofile 配置信息
     * @param profile
     */
    private void loadSettingsFromMailboxProfile(MailboxProfile profile) {
        // 获取邮箱地址
        final String mailboxName = profile.address;
        if (mailboxName != null) {
            usernameView.setText(mailboxName);
        }

        // Load stored data into proper views

        // 如果为设置模式将焦点放在密码而不是用户名上;需要内容
        if (settingsMode) {
            passwordView.requestFocus();
        }

        //获取发送配置信息
        final HostAuth sendConfig = profile.getSendAuth();

        //获取加密类型
        SpinnerOption.setSpinnerOptionValue(sendSecurityTypeView,
                (sendConfig.getFlags() == null) ? 0 : sendConfig.getFlags());

        //发送HOST
        sendServerView.setText(sendConfig.getAddress());
        //发送端口
        int sendPort = sendConfig.getPort();
        sendPortView.setText(String.format("%d", sendPort));

        //获取接收协议配置信息
        final HostAuth recvConfig = profile.getRecvAuth();

        //获取接收加密类型
        SpinnerOption.setSpinnerOptionValue(receiveSecurityTypeView,
                (recvConfig.getFlags() == null) ? 0 : recvConfig.getFlags());

        //接收端口
        int recvPort = recvConfig.getPort();
        receivePortView.setText(String.format("%d", recvPort));
        receiveServerView.setText(recvConfig.getAddress());

        loaded = true;
    }

    private void validateFields() {
        // While loading is in progress, the setText calls also fire the watcher, and this early
        // return keeps them from touching the button; loadSettings calls this once more at the
        // end.
        if (!loaded) {
            return;
        }

        // The button is enabled only if the user name and password are non-empty and the servers
        // and ports pass the AccountUtils checks.
        enableNextButton(!TextUtils.isEmpty(usernameView.getText()) &&
                !TextUtils.isEmpty(passwordView.getText()) &&
                AccountUtils.isServerNameValid(sendServerView) &&
                AccountUtils.isPortFieldValid(sendPortView) &&
                AccountUtils.isServerNameValid(receiveServerView) &&
                AccountUtils.isServerNameValid(receiveServerView) &&
                AccountUtils.isPortFieldValid(receivePortView));

        // Cached after every validation, even when the button ends up disabled.
        cacheLoginCredential = usernameView.getText().toString().trim();
    }

    void enableNextButton(boolean enabled) {
        if (proceedButton != null) {
            proceedButton.setEnabled(enabled);
        }
        clearProcessingFlag();
    }

    @Override
    protected void clearProcessingFlag() {
        super.clearProcessingFlag();
        // Resetting doneFlag together with the base flag means a new attempt starts with no checks
        // passed.
        doneFlag = 0;
    }

    @Override
    protected void onProcessing() {
        super.onProcessing();

        // The Mailbox is found by the current user name text. If there is none, a new one is added
        // and fetched again, and only the copy held by MailboxManager is used after that.
        emailAccount = usernameView.getText().toString();
        final MailboxManager mailboxManager = MailboxManager.getInstance();
        Mailbox mailbox = mailboxManager.getMailboxByName(emailAccount);

        // 如果没有 创建一个
        if (mailbox == null) {
            mailbox = new Mailbox();

            mailbox.setMailbox(emailAccount);
            mailboxManager.addMailbox(mailbox);

            mailbox = mailboxManager.getMailboxByName(emailAccount);
        }

        // A null result after the add means the mailbox could not be created; an error is shown
        // and nothing is saved.
        if (mailbox == null) {
            onCheckError("邮箱添加失败", "添加邮箱");
            clearProcessingFlag();
        } else {
            //设置接收协议
            mailboxProfile.protocol = "imap";
            mailboxProfile.address = emailAccount;
            mailboxProfile.displayName = emailAccount;

            //设置密码
            final String password = passwordView.getText().toString();
            mailbox.setPassword(password);
            mailboxProfile.password = password;

            //发送配置信息
            final HostAuth sendConfig = new HostAuth();
            //发送HOST
            String serverAddress = sendServerView.getText().toString().trim();

            //发送端口 默认设为25
            int serverPort = 25;

            // For example, "587" parses to 587, while an empty field throws NumberFormatException
            // and the port stays 25. The same value goes to both the Mailbox and the send
            // HostAuth.
            try {
                serverPort = Integer.parseInt(sendPortView.getText().toString().trim());
            } catch (NumberFormatException nex) {
                //服务器端口号无效时保留默认值
            }
            mailbox.setSendPort(serverPort);

            mailbox.setSendServer(serverAddress);

            sendConfig.setPort(serverPort);
            sendConfig.setAddress(serverAddress);
            mailboxProfile.setSendAuth(sendConfig);

            //接收配置信息 默认设为25
            serverAddress = receiveServerView.getText().toString().trim();
            // The receive port also falls back to 25 when its field cannot be parsed.
            serverPort = 25;

            //接收端口
            try {
                serverPort = Integer.parseInt(receivePortView.getText().toString().trim());
            } catch (NumberFormatException nex) {

            }

            // 接收主机
            mailbox.setReceivePort(serverPort);
            mailbox.setReceiveServer(serverAddress);

            final HostAuth recvConfig = new HostAuth();
            recvConfig.setPort(serverPort);
            recvConfig.setAddress(serverAddress);
            mailboxProfile.setRecvAuth(recvConfig);

            // 设置发送连接类型
            int securityType = (Integer) ((SpinnerOption) sendSecurityTypeView.getSelectedItem()).value;
            sendConfig.setFlags(securityType);
            Mailbox.ConnectionType connectionType = Mailbox.ConnectionType.Clear;
            switch (securityType) {
                case HostAuth.FLAG_SSL:
                    connectionType = Mailbox.ConnectionType.Ssl;
                    break;
                case HostAuth.FLAG_TLS:
                    connectionType = Mailbox.ConnectionType.Tls;
                    break;
                case HostAuth.FLAG_STARTTLS:
                    connectionType = Mailbox.ConnectionType.StartTls;
                    break;
            }
            mailbox.setSendConnectionType(connectionType);

            // 设置接收连接类型
            securityType = (Integer) ((SpinnerOption) receiveSecurityTypeView.getSelectedItem()).value;
            recvConfig.setFlags(securityType);

            connectionType = Mailbox.ConnectionType.Clear;
            switch (securityType) {
                case HostAuth.FLAG_SSL:
                    connectionType = Mailbox.ConnectionType.Ssl;
                    break;
                case HostAuth.FLAG_TLS:
                    connectionType = Mailbox.ConnectionType.Tls;
                    break;
                case HostAuth.FLAG_STARTTLS:
                    connectionType = Mailbox.ConnectionType.StartTls;
                    break;
            }
            mailbox.setReceiveConnectionType(connectionType);

            // The updated Mailbox is saved, fetched again by the user name text, started and then
            // checked; the results arrive in handleCheckAccountNotification.
            mailboxManager.updateMailbox(mailbox);
            mailbox = mailboxManager.getMailboxByName(usernameView.getText().toString());
            mailbox.start();
            mailbox.asyncCheckAccount(true);
        }
    }

    /**
     * 处理邮箱设置后的回调结果
     * @param notification
     */
    @Override
    public void handleCheckAccountNotification(ObjectNotification notification) {

        final int errCode = notification.getError();
        // The error and command texts are resolved first, so the posted lambdas capture plain
        // strings.
        final String error = ObjectNotification.errToString(getResources(), errCode);
        final int cmdType = notification.getCommandType();
        final String cmdTypeString = ObjectNotification.commandTypeToString(getResources(), cmdType);

        switch (cmdType) {
            case ObjectNotification.CommandType_CheckAccount_Recv:
                // A passed receive check sets bits 1 and 2 and starts asyncCheckAccount(false) on
                // the mailbox found by emailAccount. A failure posts the error and returns without
                // calling onCheckComplete.
                if (errCode == ObjectNotification.ErrorNone) {
                    final MailboxManager mailboxManager = MailboxManager.getInstance();
                    final Mailbox mailbox = mailboxManager.getMailboxByName(emailAccount);

                    mailbox.asyncCheckAccount(false);

                    doneFlag |= 1 | 2;
                    break;
                }
                uiHandler.post(() -> onCheckError(error, cmdTypeString));
                return;
            case ObjectNotification.CommandType_CheckAccount_Send:
                if (errCode == ObjectNotification.ErrorNone) {
                    // A passed send check sets bit 4.
                    doneFlag |= 4;
                    break;
                }
                uiHandler.post(() -> onCheckError(error, cmdTypeString));
                return;
            default:
                // Other command types go on to onCheckComplete, which does nothing unless every
                // bit is already set.
                break;
        }
        // Unlike the error path, completion is not posted through uiHandler.
        onCheckComplete();
    }

    private void onCheckError(String error, String commandTypeString) {
        // Clearing the flag also zeroes doneFlag, so a retry must pass both checks again.
        clearProcessingFlag();
        // Anchored on the user name field, the snackbar stays until it is dismissed with its
        // cancel action.
        final Snackbar snackBar = ViewUtils.getSnackBar(usernameView, commandTypeString + ", " + error, Snackbar.LENGTH_INDEFINITE);
        snackBar.setAction(R.string.cancel_action, v -> snackBar.dismiss());
        snackBar.show();
    }

    /**
     * 处理 mailbox 设置完成的回调
     */
    private void onCheckComplete() {

        // 是否邮箱设置以及验证完成
        if (((doneFlag & (1 | 2)) == (1 | 2)) && ((doneFlag & 4) == 4)) {
            // Only the create-account flow sends mailboxProfile to createAccount; any other flow
            // adds the mailbox through emailMailService.
            if (setupData.getFlowMode() == SetupData.FLOW_MODE_CREATE_ACCOUNT) {
                // The view model is created on first use and reused on later attempts.
                if (accountAdminViewModel == null) {
                    accountAdminViewModel = new AccountAdminViewModel(AccountManager.getInstance(getContext()));

                }
                // The emitted account is ignored. Errors, including a one-minute timeout, go to
                // onError, and completion goes to onCompleted, both on the main thread.
                compositeSubscription.add(accountAdminViewModel.createAccount(mailboxProfile)
                        .observeOn(AndroidSchedulers.mainThread())
                        .timeout(1, TimeUnit.MINUTES, AndroidSchedulers.mainThread())
                        .subscribe(acc -> {
                                },
                                e -> onError(e),
                                () -> onCompleted()
                        ));
            } else {
                // 向im服务发送更改邮箱信息,自动刷新邮箱
                emailMailService();
            }
        }
    }

    @Override
    public void onCompleted() {
        // Shared completion for createAccount and for the addMailbox chain, which subscribes this
        // fragment as its Observer.
        clearProcessingFlag();
        final Activity activity = getActivity();
        // Update mail service up time to preferences, as the provider path does
        SlimApp.get(activity).preferences().setMailServiceUpTime(System.currentTimeMillis());

        // Return-to-caller shows a toast and goes back. Create-account clears the stored login
        // result, switches the flow to return-to-slim-box, reports the finished creation and
        // finishes the activity. Any other mode only goes back.
        if (setupData.getFlowMode() == SetupData.FLOW_MODE_RETURN_TO_CALLER) {
            Toast.makeText(getActivity(), R.string.device_admin_mailbox_configuration_updated, Toast.LENGTH_SHORT).show();
            activity.onBackPressed();
        } else if (setupData.getFlowMode() == SetupData.FLOW_MODE_CREATE_ACCOUNT) {
            SlimApp.get(getActivity()).preferences().setAccountLoginResult(0L);
            setupData.setFlowMode(SetupData.FLOW_MODE_RETURN_TO_SLIM_BOX);
            AccountSetupBasic.actionAccountCreateFinished(getActivity(), setupData);
            getActivity().finish();
        } else {
            activity.onBackPressed();
        }
    }

    @Override
    public void onError(Throwable e) {
        // The flag is cleared before the error is published, so proceed can be tried again.
        clearProcessingFlag();
        publishError(e);
    }

    @Override
    public void onNext(MailboxSession mailboxSession) {

    }

    /**
     * 邮箱地址或密码更改后
     * 唤醒IM邮箱服务,合并邮箱（如果新)
     */
    private void emailMailService() {
        final TeamSession session = getTeamSession();

        // Without a team session or a view model, nothing is sent and onCompleted is not reached,
        // so the screen stays as it is.
        if (session != null && viewModel != null) {
            // The mail session is closed first and reopened through wakeup once addMailbox emits.
            session.mailSession().close();

            final MailboxManager mailboxManager = MailboxManager.getInstance();
            final Mailbox mailbox = mailboxManager.getMailboxByName(emailAccount);
            compositeSubscription.add(viewModel.addMailbox(mailbox, setupData.getMailProvider())
                    .flatMap((mb) -> {
                        // Each mailbox emitted by addMailbox wakes the session, and the resulting
                        // sessions are delivered to onNext.
                        return session.mailSession().wakeup();
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this));
        }
    }

    final void onCancel(OnClickEvent view) {
        // Acts only when the click event carries a view: it clears the processing flag and goes
        // back.
        if (view.view() != null) {
            clearProcessingFlag();
            getActivity().onBackPressed();
        }
    }
}
