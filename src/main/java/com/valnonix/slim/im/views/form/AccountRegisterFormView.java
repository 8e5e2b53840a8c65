/*
 * Registration form with an email field, a password field and a confirmation field, bound when the
 * view is attached to a window. validateInput checks email (empty, then the validator), then
 * password (empty, then length), then confirmation (empty, then equality), and stops at the first
 * failure with an error on that field. The getters and hideKeyboard read the bound fields, so they
 * need the view to have been attached first.
 */
package com.valnonix.slim.im.views.form;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.ui.activities.EmailAddressValidator;
import com.valnonix.slim.im.utils.ViewUtils;

public class AccountRegisterFormView extends LinearLayout implements Form {

    TextInputLayout emailInput;
    TextInputLayout passwordInput;
    TextInputLayout againPasswordInput;
    /**
     * One validator instance per form, reused on each validateInput call.
     */
    final EmailAddressValidator emailValidator = new EmailAddressValidator();

    public AccountRegisterFormView(Context context) {
        super(context);
    }

    public AccountRegisterFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountRegisterFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Bound on attach rather than in onFinishInflate, so before attachment these fields are
        // null and the getters or validateInput would throw a NullPointerException.
        emailInput = UiUtilities.getView(this, R.id.account_setup_email_et);
        passwordInput = UiUtilities.getView(this, R.id.account_setup_password_et);
        againPasswordInput = UiUtilities.getView(this, R.id.account_setup_password_again_et);

    }

    public String getEmail() {
        return emailInput.getEditText().getText().toString();
    }

    public String getPassword() {
        return passwordInput.getEditText().getText().toString();
    }

    @Override
    public void hideKeyboard() {
        ViewUtils.hideKeyboard(getContext(), againPasswordInput.getEditText());
        ViewUtils.hideKeyboard(getContext(), passwordInput.getEditText());
    }

    @Override
    public boolean validateInput() {
        boolean valid = false;

        // All three fields are reset before the checks run.
        emailInput.setErrorEnabled(false);
        passwordInput.setErrorEnabled(false);
        againPasswordInput.setErrorEnabled(false);

        Resources res = getResources();

        String email = getEmail();
        String password = getPassword();
        // The confirmation text has no public getter and is read only here.
        String againPassword = againPasswordInput.getEditText().getText().toString();



        if (TextUtils.isEmpty(email)) {
            emailInput.setErrorEnabled(true);
            emailInput.setError(res.getString(R.string.account_setup_error_email_cannot_be_empty));
            return valid;
        } else if (!emailValidator.isValid(email)) {
            emailInput.setErrorEnabled(true);
            emailInput.setError(res.getString(R.string.account_setup_error_email_invalid));
            return valid;
        }



        if (TextUtils.isEmpty(password)) {
            passwordInput.setErrorEnabled(true);
            passwordInput.setError(res.getString(R.string.account_setup_error_password_cannot_be_empty));
            return valid;
        } else if (password.length() < 6 || password.length() > 16) {
            passwordInput.setErrorEnabled(true);
            passwordInput.setError(getContext().getResources().getString(R.string.field_length_should_between, "密码", 6, 16));
            return valid;
        }

        if (TextUtils.isEmpty(againPassword)) {
            passwordInput.setErrorEnabled(false);
            againPasswordInput.setErrorEnabled(true);
            againPasswordInput.setError(res.getString(R.string.account_setup_error_password_cannot_be_empty));
            return valid;
        }

        // String.equals is exact and case-sensitive, with no trimming, so a trailing space in only
        // one field fails the match.
        if (!password.equals(againPassword)) {
            againPasswordInput.setErrorEnabled(true);
            againPasswordInput.setError(res.getString(R.string.account_setup_error_password_inconsistent));
            return valid;
        }

        valid = true;
        againPasswordInput.setErrorEnabled(false);

        return valid;
    }
}
