/*
 * Produces user-facing text for a MessagingException. It uses the exception's own message when
 * that has non-blank content, otherwise a localized string resource chosen from the numeric error
 * code. getErrorString makes that choice and delegates the code lookup to getResourceId, which
 * walks a chain of equality tests against the MessagingException constants.
 */
package com.valnonix.slim.im.ui;

import android.content.Context;
import android.text.TextUtils;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.MessagingException;

public class MessagingExceptionStrings {

    /**
     * Returns the trimmed message, so surrounding whitespace never reaches the UI. A message of
     * only spaces trims to empty and, like null, falls back to the code-based text: "  timed out "
     * becomes "timed out", while "   " becomes the string for the error code.
     */
    public static String getErrorString(Context context, MessagingException ex) {
        String msg = ex.getMessage();

        if (msg != null) {
            msg = msg.trim();
        }
        if (TextUtils.isEmpty(msg)) {
            // Resolved through the caller's context, so the fallback follows that context's
            // current locale.
            msg = context.getString(getResourceId(ex.getErrorCode()));
        }

        return msg;
    }

    /**
     * Maps an error code to a string resource id. Any code not listed, including codes this client
     * does not know, keeps the general operation failure text, so the method always returns a
     * usable id.
     */
    private static int getResourceId(long statusCode) {
        int textResId = R.string.msg_general_operation_fail;
        // Repeats the default explicitly, so an unmatched code and this code show the same
        // message. Tests run top to bottom and the first equal constant wins; if two constants
        // ever shared a value, the earlier branch would decide.
        if (statusCode == MessagingException.GENERAL_OPERATION_FAIL) {
            textResId = R.string.msg_general_operation_fail;
        } else if (statusCode == MessagingException.GENERAL_INVALID_REQUEST) {
            textResId = R.string.msg_general_invalid_request;
        } else if (statusCode == MessagingException.GENERAL_OPERATION_PARTLY_COMPLETE) {
            textResId = R.string.msg_general_operation_partly_complete;
        } else if (statusCode == MessagingException.GENERAL_PERMISSION_DENIED) {
            textResId = R.string.msg_general_permission_denied;
        } else if (statusCode == MessagingException.USER_ALREADY_EXIST) {
            textResId = R.string.msg_user_already_exist;
        } else if (statusCode == MessagingException.USER_ILLEGAL_NAME) {
            textResId = R.string.msg_user_illegal_name;
        } else if (statusCode == MessagingException.USER_SEVER_CAPACITY_EXCEED) {
            textResId = R.string.msg_user_sever_capacity_exceed;
        } else if (statusCode == MessagingException.USER_EMAIL_ALREADY_EXIST) {
            textResId = R.string.msg_user_email_already_exist;
        } else if (statusCode == MessagingException.USER_NOT_LOGIN) {
            textResId = R.string.msg_user_not_login;
        } else if (statusCode == MessagingException.USER_INVALID_ACCOUNT_PASSWORD) {
            textResId = R.string.msg_user_invalid_account_password;
        } else if (statusCode == MessagingException.USER_LOGIN_FAILED_FREQUENTLY) {
            textResId = R.string.msg_user_login_failed_frequently;
        } else if (statusCode == MessagingException.USER_ACCOUNT_STATUS_ABNORMAL) {
            textResId = R.string.msg_user_account_status_abnormal;
        } else if (statusCode == MessagingException.USER_INVALID_TOKEN) {
            textResId = R.string.msg_user_invalid_token;
        } else if (statusCode == MessagingException.USER_TOKEN_EXPIRED) {
            textResId = R.string.msg_user_token_expired;
        } else if (statusCode == MessagingException.USER_INACTIVE) {
            textResId = R.string.msg_user_inactive;
        } else if (statusCode == MessagingException.USER_BAD_TOKEN) {
            textResId = R.string.msg_user_bad_token;
        } else if (statusCode == MessagingException.USER_BANNED) {
            textResId = R.string.msg_user_banned;
        } else if (statusCode == MessagingException.USER_NO_PASSWORD) {
            textResId = R.string.msg_user_no_password;
        } else if (statusCode == MessagingException.USER_EMAIL_NOT_EXIST) {
            textResId = R.string.msg_user_email_not_exist;
        } else if (statusCode == MessagingException.DEVICE_INVALID_TOKEN) {
            textResId = R.string.msg_device_invalid_token;
        } else if (statusCode == MessagingException.DEVICE_AUTH_INVALID_CREDENTIAL) {
            textResId = R.string.msg_device_auth_invalid_credential;
        } else if (statusCode == MessagingException.DEVICE_AUTH_INVALID_TERMINAL_ID) {
            textResId = R.string.msg_device_auth_invalid_terminal_id;
        } else if (statusCode == MessagingException.DEVICE_NONSUPPORT_CLIENT_TYPE) {
            textResId = R.string.msg_device_nonsupport_client_type;
        } else if (statusCode == MessagingException.DEVICE_NONSUPPORT_CLIENT_SYS) {
            textResId = R.string.msg_device_nonsupport_client_sys;
        } else if (statusCode == MessagingException.INVITATION_PERMISSION_DENIED) {
            textResId = R.string.msg_invitation_permission_denied;
        } else if (statusCode == MessagingException.TEAM_INVALID_TEAM_IDENTIFIER) {
            textResId = R.string.msg_team_invalid_team_identifier;
        } else if (statusCode == MessagingException.TEAM_TOO_MANY_INVITEES) {
            textResId = R.string.msg_team_too_many_invitees;
        } else if (statusCode == MessagingException.TEAM_ALREADY_EXIST) {
            textResId = R.string.msg_team_already_exist;
        } else if (statusCode == MessagingException.TEAM_NOT_EXIST) {
            textResId = R.string.msg_team_not_exist;
        } else if (statusCode == MessagingException.TEAM_JOINED_TOO_MANY_TEAM) {
            textResId = R.string.msg_team_joined_too_many_team;
        } else if (statusCode == MessagingException.TEAM_MEMBER_OVERFLOW) {
            textResId = R.string.msg_team_member_overflow;
        } else if (statusCode == MessagingException.TEAM_INVALID_NAME) {
            textResId = R.string.msg_team_invalid_name;
        } else if (statusCode == MessagingException.TEAM_INVALID_URL) {
            textResId = R.string.msg_team_invalid_url;
        } else if (statusCode == MessagingException.TEAM_USER_ALREADY_TEAM_MEMBER) {
            textResId = R.string.msg_team_user_already_team_member;
        } else if (statusCode == MessagingException.GROUP_ALREADY_EXIST) {
            textResId = R.string.msg_group_already_exist;
        } else if (statusCode == MessagingException.GROUP_CANNOT_JOIN) {
            textResId = R.string.msg_group_cannot_join;
        } else if (statusCode == MessagingException.GROUP_ILLEGAL_NAME) {
            textResId = R.string.msg_group_illegal_name;
        } else if (statusCode == MessagingException.GROUP_DESCRIPTION_LENGTH_EXCEED) {
            textResId = R.string.msg_group_description_length_exceed;
        } else if (statusCode == MessagingException.MESSAGE_TEXT_CANNOT_EMPTY) {
            textResId = R.string.msg_message_text_cannot_empty;
        } else if (statusCode == MessagingException.MESSAGE_TEXT_LENGTH_EXCEED) {
            textResId = R.string.msg_message_text_length_exceed;
        } else if (statusCode == MessagingException.MESSAGE_TARGET_NOT_IN_TEAM) {
            textResId = R.string.msg_message_target_not_in_team;
        } else if (statusCode == MessagingException.INTERNAL_SEVER_CAPACITY_EXCEED) {
            textResId = R.string.msg_internal_sever_capacity_exceed;
        } else if (statusCode == MessagingException.INTERNAL_SEVER_NONSUPPORT) {
            textResId = R.string.msg_internal_sever_nonsupport;
        } else if (statusCode == MessagingException.PROTOCOL_CLIENT_VERSION_LOW) {
            textResId = R.string.msg_protocol_client_version_low;
        } else if (statusCode == MessagingException.PROTOCOL_CONFIG_VERSION_LOW) {
            textResId = R.string.msg_protocol_config_version_low;
        } else if (statusCode == MessagingException.PROTOCOL_NONSUPPORT) {
            textResId = R.string.msg_protocol_nonsupport;
        }
        return textResId;
    }
}
