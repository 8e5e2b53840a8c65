/*
 * Form for an email address and an invitation code. Both fields are bound on attach, and an
 * upper-case filter is installed on the code field. validateInput checks email (empty, then the
 * validator), then the code (empty, then exact length). It stops at the first failure with an
 * error on that field.
 */
package com.valnonix.slim.im.views.form;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.TextInputLayout;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.ui.activities.EmailAddressValidator;
import com.valnonix.slim.im.utils.ViewUtils;

public class TokenVerifyFormView extends LinearLayout implements Form {

    TextInputLayout emailInput;
    TextInputLayout inviteTokenInput;
    final EmailAddressValidator emailValidator = new EmailAddressValidator();

    public TokenVerifyFormView(Context context) {
        super(context);
    }

    public TokenVerifyFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TokenVerifyFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Bound on attach, so the getters and validateInput need the view to have been attached
        // first.
        emailInput = UiUtilities.getView(this, R.id.account_invite_email_et);
        inviteTokenInput = UiUtilities.getView(this, R.id.account_invite_code_et);

        // AllCaps upper-cases letters as they are entered, so getToken returns upper case.
        // setFilters replaces any filters the EditText already had, for example a maxLength set in
        // XML.
        inviteTokenInput.getEditText().setFilters(new InputFilter[] {new InputFilter.AllCaps()});
    }

    public String getEmail() {
        return emailInput.getEditText().getText().toString();
    }

    public String getToken() {
        return inviteTokenInput.getEditText().getText().toString();
    }

    @Override
    public boolean validateInput() {
        boolean valid = false;

        emailInput.setErrorEnabled(false);
        inviteTokenInput.setErrorEnabled(false);

        Resources res = getResources();

        CharSequence email =  emailInput.getEditText().getText();
        CharSequence token = inviteTokenInput.getEditText().getText();

        if (TextUtils.isEmpty(email)) {
            emailInput.setErrorEnabled(true);
            emailInput.setError(res.getString(R.string.account_setup_error_email_cannot_be_empty));
            return valid;
        } else if (!emailValidator.isValid(email)) {
            emailInput.setErrorEnabled(true);
            emailInput.setError(res.getString(R.string.account_setup_error_email_invalid));
            return valid;
        }


        if (TextUtils.isEmpty(token)) {
            emailInput.setErrorEnabled(false);
            inviteTokenInput.setErrorEnabled(true);
            inviteTokenInput.setError(res.getString(R.string.account_setup_error_invite_code_cannot_be_empty));
            return valid;
        }

        // The code must be exactly 9 chars: 8 or 10 fail. The empty case is handled above so that
        // it gets its own message.
        if (token.length() != 9) {
            inviteTokenInput.setErrorEnabled(true);
            inviteTokenInput.setError(res.getString(R.string.account_setup_error_invite_code_length_not_match));
            return valid;
        }

        valid = true;
        inviteTokenInput.setErrorEnabled(false);

        return valid;
    }

    @Override
    public void hideKeyboard() {
        ViewUtils.hideKeyboard(getContext(), emailInput.getEditText());
        ViewUtils.hideKeyboard(getContext(), inviteTokenInput.getEditText());
    }
}
