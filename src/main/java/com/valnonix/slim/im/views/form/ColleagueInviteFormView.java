/*
 * Holds a variable number of email rows, appended on demand, and turns the non-empty, valid ones
 * into InvitationRequest.Invitee entries. addAccountView inflates and appends a row unless the
 * child count is already past the limit. validateInput rebuilds emailAccounts on every call, and
 * getEmailAccounts hands out that same list. The list is therefore only meaningful after a
 * validateInput call that returned true. hideKeyboard does nothing here.
 */
package com.valnonix.slim.im.views.form;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valnonix.slim.R;
import com.valnonix.slim.im.account.InvitationRequest;
import com.valnonix.slim.im.ui.activities.EmailAddressValidator;
import com.google.common.collect.Lists;

import java.util.List;

public class ColleagueInviteFormView extends LinearLayout implements Form {

    final EmailAddressValidator emailValidator = new EmailAddressValidator();
    /**
     * Shared mutable list, cleared at the start of each validateInput and returned as-is by
     * getEmailAccounts, so callers see later rebuilds.
     */
    final List<InvitationRequest.Invitee> emailAccounts = Lists.newArrayListWithCapacity(1);

    /**
     * Set by every constructor; addAccountView relies on it being non-null.
     */
    LayoutInflater layoutInflater;

    public ColleagueInviteFormView(Context context) {
        super(context);

        layoutInflater = LayoutInflater.from(context);
    }

    public ColleagueInviteFormView(Context context, AttributeSet attrs) {
        super(context, attrs);

        layoutInflater = LayoutInflater.from(context);
    }

    public ColleagueInviteFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        layoutInflater = LayoutInflater.from(context);
    }

    public void addAccountView() {

        // The check runs before adding, so a row is still added at exactly 20 children and the
        // toast first appears at 21, capping the form at 21 children.
        if (getChildCount() > 20) {
            Toast.makeText(getContext(), R.string.msg_team_too_many_invitees, Toast.LENGTH_SHORT).show();
            return;
        }


        // Inflated with this as parent but attachToRoot false, so the layout params come from this
        // view and the row is then added explicitly.
        final View editText = layoutInflater.inflate(R.layout.account_setup_invite_colleague_edit_view, this, false);
        addView(editText);

        // Moves focus to the newly added row.
        editText.requestFocus();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    public void hideKeyboard() {

    }

    @Override
    public boolean validateInput() {
        boolean valid = false;

        emailAccounts.clear();
        for (int i = 0; i < getChildCount(); i++){
            View view = getChildAt(i);
            // Only direct EditText children are read; any other child is skipped.
            if (!(view instanceof EditText)) {
                continue;
            }

            EditText editText = (EditText) view;
            // Unlike the other forms, the text is trimmed, so a row of only spaces counts as
            // blank.
            String email = editText.getText().toString().trim();
            // Blank rows are ignored rather than reported.
            if (TextUtils.isEmpty(email)) {
                continue;
            } else if (!emailValidator.isValid(email)) {
                editText.setError(getContext().getResources().getString(R.string.account_setup_error_email_invalid));
                return valid;
            } else {
                // The nickname is the text before the first '@': "a@b" gives "a".
                String nickname = email.split("@")[0];
                emailAccounts.add(new InvitationRequest.Invitee(email, nickname));
            }

        }

        // With no rows at all this falls to the else branch and returns true with an empty list.
        // If every row is blank, the error goes on the first child, and only if that child is an
        // EditText.
        if (emailAccounts.size() == 0 && getChildCount() > 0) {
            View view = getChildAt(0);
            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                editText.setError(getResources().getString(R.string.account_setup_error_email_cannot_be_empty));
            }
        } else {
            valid = true;
        }

        return valid;
    }

    public List<InvitationRequest.Invitee> getEmailAccounts() {
        return emailAccounts;
    }
}
