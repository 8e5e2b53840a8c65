package com.valnonix.slim.im.ui;

import android.content.Context;
import android.text.TextUtils;

import com.valnonix.slim.R;
import com.valnonix.slim.common.models.im.MessagingException;

/**
 * Turns a MessagingException into user-facing text. The exception's own message is preferred over
 * a lookup by error code.
 */
public class MessagingExceptionStrings {

    public static String getErrorString(Context context, MessagingException ex) {
        String msg = ex.getMessage();

        // Trimming first means a message of only whitespace counts as empty and falls back to the
        // code's string.
        if (msg != null) {
            msg = msg.trim();
        }
        if (TextUtils.isEmpty(msg)) {
            // Any error code is accepted here, because the lookup always yields a resource id.
            msg = context.getString(getResourceId(ex.getErrorCode()));
        }

        return msg;
    }

    /**
     * Maps a server status code to a string resource. Codes not listed, including zero or negative
     * values, fall back to msg_general_operation_fail, so the result is always a valid id. Each
     * branch tests one distinct value by exact equality, so branch order does not matter and new
     * codes can go anywhere. The leading digits mostly match the resource families: 10 general, 11
     * user, 12 device, 13 group, 14 message, 151 team, 88 internal and 99 protocol. The code
     * 110069 maps to an invitation message.
     */
    private static int getResourceId(long statusCode) {
        int textResId = R.string.msg_general_operation_fail;
        // Listed explicitly even though it gives the same result as the default.
        if (statusCode == 100001) {
            textResId = R.string.msg_general_operation_fail;
        } else if (statusCode == 100002) {
            textResId = R.string.msg_general_invalid_request;
        } else if (statusCode == 100003) {
            textResId = R.string.msg_general_operation_partly_complete;
        } else if (statusCode == 100004) {
            textResId = R.string.msg_general_permission_denied;
        } else if (statusCode == 110001) {
            textResId = R.string.msg_user_already_exist;
        } else if (statusCode == 110002) {
            textResId = R.string.msg_user_illegal_name;
        } else if (statusCode == 110003) {
            textResId = R.string.msg_user_sever_capacity_exceed;
        } else if (statusCode == 110004) {
            textResId = R.string.msg_user_email_already_exist;
        } else if (statusCode == 110065) {
            textResId = R.string.msg_user_not_login;
        } else if (statusCode == 110066) {
            textResId = R.string.msg_user_invalid_account_password;
        } else if (statusCode == 110067) {
            textResId = R.string.msg_user_login_failed_frequently;
        } else if (statusCode == 110068) {
            textResId = R.string.msg_user_account_status_abnormal;
        } else if (statusCode == 110005) {
            textResId = R.string.msg_user_invalid_token;
        } else if (statusCode == 110006) {
            textResId = R.string.msg_user_token_expired;
        } else if (statusCode == 110007) {
            textResId = R.string.msg_user_inactive;
        } else if (statusCode == 110008) {
            textResId = R.string.msg_user_bad_token;
        } else if (statusCode == 110009) {
            textResId = R.string.msg_user_banned;
        } else if (statusCode == 110010) {
            textResId = R.string.msg_user_no_password;
        } else if (statusCode == 110011) {
            textResId = R.string.msg_user_email_not_exist;
        } else if (statusCode == 120001) {
            textResId = R.string.msg_device_invalid_token;
        } else if (statusCode == 120002) {
            textResId = R.string.msg_device_auth_invalid_credential;
        } else if (statusCode == 120003) {
            textResId = R.string.msg_device_auth_invalid_terminal_id;
        } else if (statusCode == 120004) {
            textResId = R.string.msg_device_nonsupport_client_type;
        } else if (statusCode == 120005) {
            textResId = R.string.msg_device_nonsupport_client_sys;
        } else if (statusCode == 110069) {
            textResId = R.string.msg_invitation_permission_denied;
        } else if (statusCode == 151001) {
            textResId = R.string.msg_team_invalid_team_identifier;
        } else if (statusCode == 151002) {
            textResId = R.string.msg_team_too_many_invitees;
        } else if (statusCode == 151003) {
            textResId = R.string.msg_team_already_exist;
        } else if (statusCode == 151004) {
            textResId = R.string.msg_team_not_exist;
        } else if (statusCode == 151005) {
            textResId = R.string.msg_team_joined_too_many_team;
        } else if (statusCode == 151006) {
            textResId = R.string.msg_team_member_overflow;
        } else if (statusCode == 151007) {
            textResId = R.string.msg_team_invalid_name;
        } else if (statusCode == 151008) {
            textResId = R.string.msg_team_invalid_url;
        } else if (statusCode == 151009) {
            textResId = R.string.msg_team_user_already_team_member;
        } else if (statusCode == 130001) {
            textResId = R.string.msg_group_already_exist;
        } else if (statusCode == 130002) {
            textResId = R.string.msg_group_cannot_join;
        } else if (statusCode == 130003) {
            textResId = R.string.msg_group_illegal_name;
        } else if (statusCode == 130004) {
            textResId = R.string.msg_group_description_length_exceed;
        } else if (statusCode == 140001) {
            textResId = R.string.msg_message_text_cannot_empty;
        } else if (statusCode == 140002) {
            textResId = R.string.msg_message_text_length_exceed;
        } else if (statusCode == 140003) {
            textResId = R.string.msg_message_target_not_in_team;
        } else if (statusCode == 880001) {
            textResId = R.string.msg_internal_sever_capacity_exceed;
        } else if (statusCode == 880002) {
            textResId = R.string.msg_internal_sever_nonsupport;
        } else if (statusCode == 990001) {
            textResId = R.string.msg_protocol_client_version_low;
        } else if (statusCode == 990002) {
            textResId = R.string.msg_protocol_config_version_low;
        } else if (statusCode == 990003) {
            textResId = R.string.msg_protocol_nonsupport;
        }
        return textResId;
    }
}
