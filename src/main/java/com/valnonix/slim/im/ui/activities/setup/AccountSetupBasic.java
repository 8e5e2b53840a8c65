/*
 * Login screen that enables the login button only while the name passes the email validator and
 * the password reaches the minimum length. On click it hands both values to a headless
 * AccountCheckFragment, whose onCheckComplete callback finishes with RESULT_OK. A global layout
 * listener records the first visible frame height; a later shrink, or a 500 ms delayed post,
 * slides the form up and fades the logo, and isKeyboardShown lets only the first of these triggers
 * run it. In RETURN_TO_SLIM_BOX mode the activity finishes at once with RESULT_OK.
 */
package com.valnonix.slim.im.ui.activities.setup;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.preferences.AccountPreferences;
import com.valnonix.slim.im.ui.activities.EmailAddressValidator;
import com.valnonix.slim.im.ui.fragments.setup.AccountCheckFragment;
import com.valnonix.slim.im.utils.ViewUtils;

import rx.Observable;
import rx.Subscription;
import rx.android.app.AppObservable;
import rx.android.view.OnClickEvent;
import rx.android.view.ViewActions;
import rx.android.view.ViewObservable;
import rx.android.widget.OnTextChangeEvent;
import rx.android.widget.WidgetObservable;

/**
 * Login screen: takes the account name and password, and offers registration and password reset.
 */
public class AccountSetupBasic extends AccountSetupActivity implements
        AccountCheckFragment.AccountCheckCallbacks, ViewTreeObserver.OnGlobalLayoutListener {

  /**
   * Starting y of the login form, captured on the first layout pass; -1 until then.
   */
  private float loginFormY = -1;

  private TextInputLayout accountNameView;

  private Button registerButton;

  private Button loginButton;

  private Button resetPWDButton;

  private TextInputLayout accountPassView;

  private Subscription subscription;

  private View rootView;

  private View accountLogoView;

  /**
   * Visible frame height seen on the first layout pass, used as the baseline with no keyboard.
   */
  private int frameHeight = 0;

  /**
   * False until the first onGlobalLayout has recorded frameHeight and loginFormY.
   */
  private boolean isWindowReady = false;

  /**
   * Set by whichever of the layout listener and the delayed post first calls onShowKeyboard, so
   * the other one does nothing.
   */
  private boolean isKeyboardShown = false;

  private AnimatorSet animatorSet;

  private final EmailAddressValidator emailValidator = new EmailAddressValidator();

  private ViewGroup loginFormView;

  private Window rootWindow;

  private AccountPreferences accountPreferences;

  /**
   * checkCondition requires the password to have at least this many characters.
   */
  private int minPasswordLength;

  /**
   * Internal entry point for returning to this activity from the later stages of account creation
   * flow.
   *
   * @param fromActivity the Activity (generally the last stage of account creation) finishing
   * @param setupData The account settings information to that still to be set
   */
  public static void actionAccountCreateFinished(Activity fromActivity, SetupData setupData) {
    final Intent i = new ForwardingIntent(fromActivity, AccountSetupBasic.class);
    long accountId = setupData.getAccountId();
    // A fresh SetupData in RETURN_TO_SLIM_BOX mode, so the relaunched screen goes straight to
    // setResult and finish in onCreate.
    i.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", new SetupData(SetupData.FLOW_MODE_RETURN_TO_SLIM_BOX, accountId));
    // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance in the task.
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    fromActivity.startActivity(i);
  }

  /**
   * Public entry point. Launches this activity on top of a cleared stack.
   *
   * @param fromActivity the Activity (generally the last stage of account creation) finishing
   */
  public static void actionAccountCreateFinishedWithResult(Activity fromActivity) {
    final Intent i = new ForwardingIntent(fromActivity, AccountSetupBasic.class);
    // RETURN_NO_ACCOUNTS_RESULT is not RETURN_TO_SLIM_BOX, so onCreate builds the login form as
    // usual.
    i.putExtra("com.valnonix.slim.im.ui.activities.setup.setupdata", new SetupData(SetupData.FLOW_MODE_RETURN_NO_ACCOUNTS_RESULT));
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    fromActivity.startActivity(i);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SetupData data = getSetupData();
    int flowMode = data.getFlowMode();
    // In this mode no views are looked up and no subscription or layout listener is set up, so
    // those fields stay null.
    if (flowMode == SetupData.FLOW_MODE_RETURN_TO_SLIM_BOX) {
      setResult(RESULT_OK);
      finish();
    } else {
      accountPreferences = new AccountPreferences(this);
      resetPWDButton = UiUtilities.getView(this, R.id.reset_password_btn);
      accountNameView = UiUtilities.getView(this, R.id.account_email_et);
      accountLogoView = UiUtilities.getView(this, R.id.account_logo_tv);
      accountPassView = UiUtilities.getView(this, R.id.account_setup_password_et);
      loginButton = UiUtilities.getView(this, R.id.account_login_btn);
      registerButton = UiUtilities.getView(this, R.id.account_register_btn);
      loginFormView = UiUtilities.getView(this, R.id.account_set_form);
      ViewGroup rootLayout = UiUtilities.getView(this, R.id.account_setup_sv);
      minPasswordLength = getResources().getInteger(R.integer.password_min_length);

      rootWindow = getWindow();
      rootView = rootWindow.getDecorView().findViewById(android.R.id.content);
      // Removed again in onShowKeyboard once the animation starts.
      rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
      // Consume all touches on the root layout
      rootLayout.setOnTouchListener((view, event) -> true);

      initAnimator();
      subscribe();
    }
  }

  @Override protected int getLayoutResID() {
    return R.layout.account_setup_basic;
  }

  @Override protected int getCapability() {
    return CAPABILITY_CUSTOM_LAYOUT;
  }

  private void initAnimator() {
    this.animatorSet = new AnimatorSet();
    // Both animators added in onShowKeyboard run for these 500 ms.
    this.animatorSet.setDuration(500);
  }

  private void subscribe() {
    // The button starts disabled because combineLatest emits nothing until both fields have
    // changed at least once.
    loginButton.setEnabled(false);
    Observable<OnTextChangeEvent> accountName = WidgetObservable.text(accountNameView.getEditText());
    Observable<OnTextChangeEvent> accountPass = WidgetObservable.text(accountPassView.getEditText());
    // Each change in either field recomputes checkCondition and sets the button's enabled state;
    // bindActivity ties the stream to this activity. Example: a valid address with a password one
    // character short of the minimum gives false, so the button stays disabled.
    subscription = AppObservable.bindActivity(this,
            Observable.combineLatest(accountName, accountPass,
                    (name, pass) -> checkCondition(name.text(), pass.text())))
            .subscribe(ViewActions.setEnabled(loginButton));

    // Each click adds a new AccountCheckFragment with no container, tagged and put on the back
    // stack so back pops it. The typed name and password go in as the account_name and
    // account_pass arguments.
    ViewObservable.clicks(loginButton).subscribe(event -> {
      AccountCheckFragment checkFragment = AccountCheckFragment.newInstance();
      Bundle bundle = new Bundle();
      bundle.putString("account_name", accountNameView.getEditText().getText().toString());
      bundle.putString("account_pass", accountPassView.getEditText().getText().toString());
      checkFragment.setArguments(bundle);
      getSupportFragmentManager().beginTransaction()
              .add(checkFragment, "AccountCheckFragment")
              .addToBackStack("back")
              .commit();
    });

    ViewObservable.clicks(registerButton).subscribe(event -> onRegisterAccount(event));

    ViewObservable.clicks(resetPWDButton).subscribe(event -> onResetPassword(event));

    // The stored name and password are set after the subscriptions exist, so these text changes
    // feed combineLatest and the button reflects the prefilled values.
    accountNameView.getEditText().setText(accountPreferences.getAccountName());
    accountPassView.getEditText().setText(accountPreferences.getAccountPass());

    // Runs the keyboard animation after 500 ms even if no layout change signalled a keyboard,
    // unless the layout listener has already run it.
    getWindow().getDecorView().postDelayed(() -> {
      // This runs on the UI thread like onGlobalLayout, so the flag check and set cannot
      // interleave.
      if (!isKeyboardShown) {
        isKeyboardShown = true;
        onShowKeyboard();
      }
    }, 500);
  }

  /**
   * Opens the password reset screen.
   */
  final void onResetPassword(OnClickEvent event) {
    if (event.view() != null) {
      AccountSetupPasswordForget.actionResetSetPassword(this, getSetupData());
      overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
    }
  }

  /**
   * Switches to the account registration screen.
   */
  final void onRegisterAccount(OnClickEvent event) {
    if (event.view() != null) {
      // The shared SetupData switches to CREATE_ACCOUNT before it is handed on. This screen then
      // finishes, while the password reset path leaves it on the stack.
      setupData.setFlowMode(SetupData.FLOW_MODE_CREATE_ACCOUNT);
      AccountSetupRegisterAccount.actionRegisterAccount(this, setupData);
      AccountSetupBasic.this.finish();
      overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
    }
  }

  private boolean checkCondition(CharSequence name, CharSequence pass) {
    // The emptiness checks short-circuit first, so the validator never sees an empty name.
    boolean valid = !TextUtils.isEmpty(name)
            && emailValidator.isValid(name)
            && !TextUtils.isEmpty(pass)
            && pass.length() >= minPasswordLength;
    return valid;
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Only the combined text stream subscription is kept in a field and released here.
    if (subscription != null && !subscription.isUnsubscribed()) {
      subscription.unsubscribe();
    }
    subscription = null;
  }

  /**
   * AccountCheckFragment reports success here; the result is RESULT_OK.
   */
  @Override public void onCheckComplete() {
    setResult(Activity.RESULT_OK);
    finish();
    overridePendingTransition(R.anim.swipeback_slide_right_in, R.anim.swipeback_slide_left_out);
  }

  /**
   * Left empty; this screen acts only on onCheckComplete.
   */
  @Override public void onCheckSettingsComplete(int result, SetupData setupData) {

  }

  @Override public void onAutoDiscoverComplete(int result, SetupData setupData) {

  }

  @Override public void finish() {
    super.finish();
    // Runs on every finish path, including the immediate finish in RETURN_TO_SLIM_BOX mode.
    ViewUtils.hideKeyboard(this);
  }

  @Override public void onGlobalLayout() {
    Rect r = new Rect();
    View view = rootWindow.getDecorView();
    view.getWindowVisibleDisplayFrame(r);
    // diffY is the visible frame height. Example: the first pass gives 1800, so frameHeight is
    // 1800; a keyboard then shrinks it to 1100, and 1100 < 1800 triggers the animation.
    int diffY = r.bottom - r.top;
    if (!isWindowReady) {
      isWindowReady = true;
      frameHeight = diffY;
      loginFormY = loginFormView.getY();
    } else if (diffY < frameHeight && !isKeyboardShown) {
      isKeyboardShown = true;
      onShowKeyboard();
    }
  }

  protected void onShowKeyboard() {
    if (animatorSet != null) {
      // Cancelling stops any run in progress before new animators are added to the same set.
      animatorSet.cancel();
      // Moves the form from its recorded y to the top of its parent while the logo fades from
      // opaque to transparent.
      ObjectAnimator animY = ObjectAnimator.ofFloat(loginFormView, "y", loginFormY, 0);
      ObjectAnimator alpha = ObjectAnimator.ofFloat(accountLogoView, "alpha", 1, 0);
      animatorSet.playTogether(animY, alpha);
      animatorSet.start();
      // removeOnGlobalLayoutListener exists from API 16; older releases use
      // removeGlobalOnLayoutListener. Removing it ends all further keyboard checks.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      } else {
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
    }
  }
}
