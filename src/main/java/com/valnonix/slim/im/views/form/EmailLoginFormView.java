/*
 * Email-and-password login form whose two fields are bound in onFinishInflate. validateInput
 * checks email (empty, then the validator) before password (empty only), and flags the first
 * failure. setEmail and disableInputForEmail let a caller prefill the email and stop it being
 * focused or receiving key events through a listener.
 */
package com.valnonix.slim.im.views.form;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.ui.activities.EmailAddressValidator;
import com.valnonix.slim.im.utils.ViewUtils;

public class EmailLoginFormView extends LinearLayout implements Form {

    TextInputLayout emailInput;
    TextInputLayout passwordInput;
    final EmailAddressValidator emailValidator = new EmailAddressValidator();

    public EmailLoginFormView(Context context) {
        super(context);
    }

    public EmailLoginFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmailLoginFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        emailInput = UiUtilities.getView(this, R.id.account_email_et);
        passwordInput = UiUtilities.getView(this, R.id.account_email_password_et);
    }

    public void setEmail(String email) {
        emailInput.getEditText().setText(email);
    }

    /**
     * setFocusable(false) stops the field taking focus and the key listener is cleared, while
     * setEmail can still change its text.
     */
    public void disableInputForEmail() {
        EditText editText = emailInput.getEditText();
        editText.setFocusable(false);
        editText.setOnKeyListener(null);
    }

    public String getEmail() {
        return emailInput.getEditText().getText().toString();
    }

    public String getPassword() {
        return passwordInput.getEditText().getText().toString();
    }


    @Override
    public void hideKeyboard() {
        ViewUtils.hideKeyboard(getContext(), emailInput.getEditText());
        ViewUtils.hideKeyboard(getContext(), passwordInput.getEditText());
    }

    @Override
    public boolean validateInput() {
        boolean valid = false;

        emailInput.setErrorEnabled(false);
        passwordInput.setErrorEnabled(false);

        Resources res = getResources();

        // The raw CharSequence is checked without toString or trimming.
        CharSequence email =  emailInput.getEditText().getText();
        CharSequence password = passwordInput.getEditText().getText();

        if (TextUtils.isEmpty(email)) {
            emailInput.setErrorEnabled(true);
            emailInput.setError(res.getString(R.string.account_setup_error_email_cannot_be_empty));
            return valid;
        } else if (!emailValidator.isValid(email)) {
            emailInput.setErrorEnabled(true);
            emailInput.setError(res.getString(R.string.account_setup_error_email_invalid));
            return valid;
        }


        // The password is only checked for emptiness here; no length bounds apply on this form.
        if (TextUtils.isEmpty(password)) {
            emailInput.setErrorEnabled(false);
            passwordInput.setErrorEnabled(true);
            passwordInput.setError(res.getString(R.string.account_setup_error_password_cannot_be_empty));
            return valid;
        }

        valid = true;
        passwordInput.setErrorEnabled(false);

        return valid;
    }
}
