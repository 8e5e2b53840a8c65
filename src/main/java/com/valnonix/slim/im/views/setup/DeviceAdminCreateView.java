/*
 * A setup form for creating a team: the user types a team name, and a read-only domain field
 * mirrors it as name, dot, suffix, with the name part colored. onFinishInflate binds both inputs
 * and subscribes to name edits, so the setters and getters only work after inflation.
 * validateInput checks the name's weighted length and the domain. A server error passed to
 * setErrorToTeamName blocks validation until the name is edited again.
 */
package com.valnonix.slim.im.views.setup;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.TextInputLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.commonui.utils.UiUtilities;
import com.valnonix.slim.im.ui.MessagingExceptionStrings;
import com.valnonix.slim.im.utils.ViewUtils;
import com.valnonix.slim.im.views.form.Form;

import rx.android.widget.OnTextChangeEvent;
import rx.android.widget.WidgetObservable;

/**
 * 需要设备注册后先创建Team
 * 样式：.domain
 */
public class DeviceAdminCreateView extends LinearLayout implements Form {
    /**
     * Suffix that setDomain copies into teamDomainSuffix and shows in the domain field.
     */
    private static final String DOMAIN = "teamhost.example";

    private TextInputLayout teamNameInput;
    private TextInputLayout teamDomainInput;

    /**
     * One span object, reused on every rebuild to color the name part of the domain text.
     */
    private ForegroundColorSpan teamNameSpan;
    private int nameMaxCount, nameMinCount;

    /**
     * 团队域名
     */
    private String teamDomainSuffix = "";
    /**
     * Set by setErrorToTeamName and cleared by onTeamNameChanged; while true, validateInput
     * returns false without touching any error text.
     */
    private boolean validationFailed = false;

    /**
     * Reused buffer for the domain text; onTeamNameChanged empties it and refills it on each edit.
     */
    private final SpannableStringBuilder teamDomainBuilder = new SpannableStringBuilder();

    public DeviceAdminCreateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeviceAdminCreateView(Context context) {
        this(context, null);
        init();
    }

    private void init() {
        nameMaxCount = getResources().getInteger(R.integer.group_name_max_length);
        nameMinCount = getResources().getInteger(R.integer.group_name_min_length);
        int teamColor = getResources().getColor(R.color.red_light);
        teamNameSpan = new ForegroundColorSpan(teamColor);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        teamNameInput = UiUtilities.getView(this, R.id.device_admin_team_name_et);
        teamDomainInput = UiUtilities.getView(this, R.id.device_admin_team_domain_et);
        subscribeToUI();
    }

    @Override
    public boolean validateInput() {
        boolean valid = false;
        if (!validationFailed) {
            // 验证
            Resources res = getResources();

            String teamName = teamNameInput.getEditText().getText().toString();
            String teamDomain = teamDomainInput.getEditText().getText().toString();

            // The name passes when nameMinCount <= weighted length <= nameMaxCount, with both
            // bounds read from resources.
            int letterCount = ViewUtils.getWeightedLength(teamName);
            // The first failing check shows its error and stops, and name checks come before the
            // domain check. With bounds of 2 and 10, a name of weighted length 12 gets the length
            // error even if the domain is empty.
            if (TextUtils.isEmpty(teamName)) {
                teamNameInput.setErrorEnabled(true);
                teamNameInput.setError(res.getString(R.string.account_setup_error_team_name_cannot_be_empty));
            } else if (letterCount > nameMaxCount || letterCount < nameMinCount) {
                teamNameInput.setErrorEnabled(true);
                teamNameInput.setError(getContext().getResources().getString(R.string.field_length_should_between,
                        "团队名称", nameMinCount, nameMaxCount));
            } else if (TextUtils.isEmpty(teamDomain)) {
                teamNameInput.setErrorEnabled(false);
                teamDomainInput.setErrorEnabled(true);
                teamDomainInput.setError(res.getString(R.string.account_setup_error_team_domain_cannot_be_empty));
            } else {
                teamDomainInput.setErrorEnabled(false);
                valid = true;
            }
        }
        return valid;
    }

    public String getDomain() {
        // Reads the name field, not the domain field. A name of "alpha" with suffix
        // "teamhost.example" gives "alpha.teamhost.example".
        return String.format("%s.%s", teamNameInput.getEditText().getText(), teamDomainSuffix);
    }

    public void setDomain(String domain) {
        teamDomainSuffix = DOMAIN;
        teamDomainInput.getEditText().setText(DOMAIN);
    }

    public String getTeamName() {
        return teamNameInput.getEditText().getText().toString();
    }

    public void setTeamName(String teamName) {
        teamNameInput.getEditText().setText(teamName);
    }

    public void setErrorToTeamName(long errorCode) {
        // Zero means no error, so nothing changes. Any other code is mapped to a message through a
        // MessagingException.
        if (errorCode != 0) {
            // 注册域名错误
            String errorMsg = MessagingExceptionStrings.getErrorString(getContext(), new MessagingException(errorCode));
            teamNameInput.setError(errorMsg);
            teamNameInput.setErrorEnabled(true);
            validationFailed = true;
        }

    }

    private void subscribeToUI() {
        // 不获取焦点
        EditText domainInput = teamDomainInput.getEditText();
        // The domain field takes no focus and no key input; only onTeamNameChanged and setDomain
        // write its text.
        domainInput.setFocusable(false);
        domainInput.setKeyListener(null);

        WidgetObservable.text(teamNameInput.getEditText()).subscribe(event -> onTeamNameChanged(event));
    }

    final void onTeamNameChanged(OnTextChangeEvent event) {
        // Events with no view are ignored, so neither the error state nor the domain text changes.
        if (event.view() == null) {
            return;
        }
        // A new name may fix the server-side error, so clearing the flag lets validateInput pass
        // again.
        validationFailed = false;
        teamNameInput.setErrorEnabled(false);
        String teamName = event.text().toString();

        teamDomainBuilder.clear();
        teamDomainBuilder.clearSpans();

        // span
        if (teamName.length() > 0) {
            teamDomainBuilder.append(teamName);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the color on the name only. For "alpha" the span
            // covers indices 0 to 5, and the dot and suffix after it stay uncolored.
            teamDomainBuilder.setSpan(teamNameSpan, 0, teamName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        teamDomainBuilder.append('.');
        teamDomainBuilder.append(teamDomainSuffix);
        teamDomainInput.getEditText().setText(teamDomainBuilder);
    }

    @Override
    public void hideKeyboard() {
        // Both fields are passed, since the keyboard may have been opened for either.
        ViewUtils.hideKeyboard(getContext(), teamNameInput.getEditText());
        ViewUtils.hideKeyboard(getContext(), teamDomainInput.getEditText());
    }

}
