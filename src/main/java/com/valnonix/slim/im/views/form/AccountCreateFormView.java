/*
 * Collects first name, last name, nickname and password from four TextInputLayout children, and
 * validates them in that fixed order. Field references and both pairs of length limits are read
 * once in onFinishInflate, so validateInput, the getters and hideKeyboard depend on inflation
 * having finished. Each validateInput call clears all four error states, puts a message on the
 * first field that fails and returns false, or returns true when every check passes.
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
import com.valnonix.slim.im.utils.ViewUtils;

public class AccountCreateFormView extends LinearLayout implements Form {

    private TextInputLayout nickNameInput;
    private TextInputLayout passwordInput;
    private TextInputLayout firstNameInput;
    private TextInputLayout lastNameInput;


    /**
     * Nickname bounds from integer resources, cached at inflation and compared inclusively against
     * the weighted length in validateInput.
     */
    private int nameMinCount;
    private int nameMaxCount;
    /**
     * Password bounds from integer resources, compared inclusively against String.length in
     * validateInput.
     */
    private int passMinCount;
    private int passMaxCount;


    public AccountCreateFormView(Context context) {
        super(context);
    }

    public AccountCreateFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AccountCreateFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Child lookups happen here rather than in the constructors because the inflated children
        // only exist once inflation finishes.
        nickNameInput = UiUtilities.getView(this, R.id.account_admin_nickname_et);
        passwordInput = UiUtilities.getView(this, R.id.account_admin_password_et);
        firstNameInput = UiUtilities.getView(this, R.id.account_admin_first_name_et);
        lastNameInput= UiUtilities.getView(this, R.id.account_admin_last_name_et);

        Resources res = getResources();

        // The limits are read once here and reused by every later validateInput call.
        nameMinCount = res.getInteger(R.integer.nickname_name_min_length);
        nameMaxCount = res.getInteger(R.integer.nickname_name_max_length);

        passMinCount = res.getInteger(R.integer.password_min_length);
        passMaxCount = res.getInteger(R.integer.password_max_length);
    }

    @Override
    public boolean validateInput() {
        // valid stays false on every early return and is set true only after the last check.
        boolean valid = false;

        // Resetting all four first removes an error left on another field by an earlier call, so
        // at most one field shows an error afterwards.
        nickNameInput.setErrorEnabled(false);
        passwordInput.setErrorEnabled(false);
        firstNameInput.setErrorEnabled(false);
        lastNameInput.setErrorEnabled(false);

        Resources res = getResources();

        String firstName = getFirstName();
        if (TextUtils.isEmpty(firstName)) {
            firstNameInput.setErrorEnabled(true);
            // Only the first-name failure also requests focus; the other failures just show their
            // message.
            firstNameInput.requestFocus();
            firstNameInput.setError(res.getString(R.string.account_setup_error_password_cannot_be_empty));
            return valid;
        }

        String lastName = getLastName();
        if (TextUtils.isEmpty(lastName)) {
            lastNameInput.setErrorEnabled(true);
            lastNameInput.setError(res.getString(R.string.account_setup_error_password_cannot_be_empty));
            return valid;
        }

        String nickName = getNickname();
        if (TextUtils.isEmpty(nickName)) {
            nickNameInput.setErrorEnabled(true);
            nickNameInput.setError(res.getString(R.string.account_setup_error_nickname_cannot_be_empty));
            return valid;
        } else {
            // Nickname length is measured with ViewUtils.getWeightedLength, not String.length as
            // for the password.
            int letterCount = ViewUtils.getWeightedLength(nickName);
            // Both bounds are inclusive: if the resources gave 2 and 10, a weighted length of 1 or
            // 11 fails while 2 and 10 pass.
            if (letterCount > nameMaxCount || letterCount < nameMinCount) {
                nickNameInput.setErrorEnabled(true);
                // The format arguments are the literal field label, then the minimum and maximum,
                // in that order.
                nickNameInput.setError(res.getString(R.string.field_length_should_between, "昵称", nameMinCount, nameMaxCount));
                return valid;
            }
        }

        String password = getPassword();
        if (TextUtils.isEmpty(password)) {
            passwordInput.setErrorEnabled(true);
            passwordInput.setError(res.getString(R.string.account_setup_error_password_cannot_be_empty));
            return valid;
        } else if (password.length() < passMinCount || password.length() > passMaxCount) {
            passwordInput.setErrorEnabled(true);
            passwordInput.setError(res.getString(R.string.field_length_should_between, "密码", passMinCount, passMaxCount));
            return valid;
        }

        valid = true;
        return valid;
    }

    /**
     * Returns the raw text untrimmed, so a first name of only spaces is not treated as empty by
     * TextUtils.isEmpty.
     */
    public String getFirstName() {
        return firstNameInput.getEditText().getText().toString();
    }

    public String getLastName() {
        return lastNameInput.getEditText().getText().toString();
    }

    public String getNickname() {
        return nickNameInput.getEditText().getText().toString();
    }

    public String getPassword() {
        return passwordInput.getEditText().getText().toString();
    }


    @Override
    public void hideKeyboard() {
        // Only the nickname and password fields are passed here, not the first- and last-name
        // fields.
        ViewUtils.hideKeyboard(getContext(), nickNameInput.getEditText());
        ViewUtils.hideKeyboard(getContext(), passwordInput.getEditText());
    }
}
