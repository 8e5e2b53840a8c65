/*
 * Nickname form that also shows a team name in a read-only TextView. Its length bounds are read
 * from resources during construction, and its views are bound in onFinishInflate. validateInput
 * checks the nickname for emptiness and then for weighted length.
 */
package com.valnonix.slim.im.views.form;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnonix.slim.R;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.utils.ViewUtils;

public class UserOptionsFormView extends LinearLayout implements Form {

    TextInputLayout nickNameInput;
    TextView teamNameView;

    private int nameMaxCount;
    private int nameMinCount;

    {
        nameMaxCount = getResources().getInteger(R.integer.group_name_max_length);
        nameMinCount = getResources().getInteger(R.integer.group_name_min_length);
    }

    public UserOptionsFormView(Context context) {
        super(context);
    }


    public UserOptionsFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public UserOptionsFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        nickNameInput = UiUtilities.getView(this, R.id.device_admin_user_nickname_et);
        teamNameView = UiUtilities.getView(this, R.id.team_name_tv);
    }

    public String getNickName() {
        return nickNameInput.getEditText().getText().toString();
    }

    /**
     * Exposes the layout itself so callers can change its text or error state directly.
     */
    public TextInputLayout getNickNameInput() {
        return nickNameInput;
    }

    public void setTeamName(CharSequence teamName) {
        teamNameView.setText(teamName);
    }


    @Override
    public boolean validateInput() {
        boolean valid = false;

        Resources res = getResources();

        // Unlike the other forms, errors are not cleared first: an old error stays until a failing
        // call replaces it or a passing call clears it below.
        String nickName = nickNameInput.getEditText().getText().toString();
        if (TextUtils.isEmpty(nickName)) {
            nickNameInput.setErrorEnabled(true);
            nickNameInput.setError(res.getString(R.string.account_setup_error_nickname_cannot_be_empty));
            return valid;
        } else {
            // Length is measured with ViewUtils.getWeightedLength, and both bounds are inclusive.
            int letterCount = ViewUtils.getWeightedLength(nickName);
            // Example: if the resources gave 1 and 20, a weighted length of 0 cannot reach here
            // because it is empty, 21 fails, and 1 through 20 pass.
            if (letterCount > nameMaxCount || letterCount < nameMinCount) {
                nickNameInput.setErrorEnabled(true);
                nickNameInput.setError(this.getContext().getResources().getString(R.string.field_length_should_between, "团队内昵称", nameMinCount, nameMaxCount));
                return valid;
            }
        }

        valid = true;
        nickNameInput.setErrorEnabled(false);

        return valid;
    }

    @Override
    public void hideKeyboard() {
        ViewUtils.hideKeyboard(getContext(), nickNameInput.getEditText());
        // The team-name TextView is passed as well as the nickname field.
        ViewUtils.hideKeyboard(getContext(), teamNameView);
    }
}
