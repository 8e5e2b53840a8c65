package com.valnonix.slim.common.models.im;

/**
 * This is a checked exception. Every error carries a long code from the constants below.
 */
public class MessagingException extends Exception {
    /**
     * NO ERROR
     */
    public static final long NO_ERROR = 0L;

    /**
     * The no-argument constructor uses this code.
     */
    public static final long UNSPECIFIED_EXCEPTION = -1L;

    /**
     * An I/O exception occurred.
     */
    public static final long IOERROR = 1L;

    /**
     * Internal error
     */
    public static final long INTERNAL_ERROR = 2L;


    /**
     * 100 - General error code
     */
    public static final long GENERAL_OPERATION_FAIL = 100001L;
    /**
     * Codes have six digits. The first two digits name the group: 10 general, 11 user, 12 device,
     * 13 group, 14 message, 15 team, 88 service load and 99 protocol.
     */
    public static final long GENERAL_INVALID_REQUEST = 100002L;
    public static final long GENERAL_OPERATION_PARTLY_COMPLETE = 100003L;
    public static final long GENERAL_PERMISSION_DENIED = 100004L;

    /**
     * 110 - User related error code
     */
    public static final long USER_ALREADY_EXIST = 110001L;
    public static final long USER_ILLEGAL_NAME = 110002L;
    public static final long USER_SEVER_CAPACITY_EXCEED = 110003L;
    public static final long USER_EMAIL_ALREADY_EXIST = 110004L;
    public static final long USER_INVALID_TOKEN = 110005L;
    public static final long USER_TOKEN_EXPIRED = 110006L;
    public static final long USER_INACTIVE = 110007L;
    public static final long USER_BAD_TOKEN = 110008L;
    public static final long USER_BANNED = 110009L;
    public static final long USER_NO_PASSWORD = 110010L;
    public static final long USER_EMAIL_NOT_EXIST = 110011L;
    /**
     * No code is defined for 110012.
     */
    public static final long USER_HAS_BEEN_ACTIVATED = 110013L;

    /**
     * Login codes continue at 110065, not straight after 110013.
     */
    public static final long USER_NOT_LOGIN = 110065L;
    public static final long USER_INVALID_ACCOUNT_PASSWORD = 110066L;
    public static final long USER_LOGIN_FAILED_FREQUENTLY = 110067L;
    public static final long USER_ACCOUNT_STATUS_ABNORMAL = 110068L;
    public static final long INVITATION_PERMISSION_DENIED = 110069L;

    /**
     * 12 - Device registration related error code
     */
    public static final long DEVICE_INVALID_TOKEN = 120001L;
    public static final long DEVICE_AUTH_INVALID_CREDENTIAL = 120002L;
    public static final long DEVICE_AUTH_INVALID_TERMINAL_ID = 120003L;
    public static final long DEVICE_NONSUPPORT_CLIENT_TYPE = 120004L;
    public static final long DEVICE_NONSUPPORT_CLIENT_SYS = 120005L;

    /**
     * 13 - Group related error code
     */
    public static final long GROUP_ALREADY_EXIST = 130001L;
    public static final long GROUP_CANNOT_JOIN = 130002L;
    public static final long GROUP_ILLEGAL_NAME = 130003L;
    public static final long GROUP_DESCRIPTION_LENGTH_EXCEED = 130004L;

    /**
     * 14 - Message related
     */
    public static final long MESSAGE_TEXT_CANNOT_EMPTY = 140001L;
    public static final long MESSAGE_TEXT_LENGTH_EXCEED = 140002L;
    public static final long MESSAGE_TARGET_NOT_IN_TEAM = 140003L;

    /**
     * 15 - Team Related(For Messaging Command only)
     */
    public static final long TEAM_INVALID_TEAM_IDENTIFIER = 151001L;
    /**
     * Team codes use the 151xxx range, not 150xxx.
     */
    public static final long TEAM_TOO_MANY_INVITEES = 151002L;
    public static final long TEAM_ALREADY_EXIST = 151003L;
    public static final long TEAM_NOT_EXIST = 151004L;
    public static final long TEAM_JOINED_TOO_MANY_TEAM = 151005L;
    public static final long TEAM_MEMBER_OVERFLOW = 151006L;
    public static final long TEAM_INVALID_NAME = 151007L;
    public static final long TEAM_INVALID_URL = 151008L;
    public static final long TEAM_USER_ALREADY_TEAM_MEMBER = 151009L;

    /**
     * 99 - Protocol compatibility error code
     */
    public static final long PROTOCOL_CLIENT_VERSION_LOW = 990001L;        // 客户端版本号过低
    public static final long PROTOCOL_CONFIG_VERSION_LOW = 990002L;        // 配置版本号过低
    public static final long PROTOCOL_NONSUPPORT = 990003L;

    /**
     * 88 - Service load error code
     */
    public static final long INTERNAL_SEVER_CAPACITY_EXCEED = 880001L;
    public static final long INTERNAL_SEVER_NONSUPPORT = 880002L;

    /**
     * The error code.
     */
    private final long code;

    /**
     * Creates a new MessagingException with an unspecified exception code.
     */
    public MessagingException() {
        this(UNSPECIFIED_EXCEPTION);
    }

    /**
     * Creates a new MessagingException with the specified code.
     *
     * @param code the error code for this MessagingException
     */
    public MessagingException(long code) {
        // Both the message and the cause are null, so getMessage() returns null.
        this(code, (String) null, null);
    }

    /**
     * Creates a new MessagingException with the specified code and detail message.
     *
     * @param code          the error code for this MessagingException
     * @param detailMessage the detail message for this exception
     */

    public MessagingException(long code, String detailMessage) {
        this(code, detailMessage, null);
    }

    /**
     * Creates a new MessagingException with the specified code, detail
     * message and cause.
     *
     * @param code    the error code for this MessagingException
     * @param message the detail message for this exception
     * @param cause   the cause for this exception
     */
    public MessagingException(long code, String message, Throwable cause) {
        // message and cause may each be null. The code is stored on its own and does not depend on
        // either.
        super(message, cause);
        this.code = code;
    }

    /**
     * Creates a new MessagingException with the specified code and cause.
     *
     * @param code  the error code for this MessagingException
     * @param cause the cause for this exception
     */
    public MessagingException(long code, Throwable cause) {
        // With a null message, Throwable builds the message from the cause when the cause is not
        // null.
        this(code, null, cause);
    }

    /**
     * The error code.
     *
     * @return the MessagingException error code
     */
    public long getErrorCode() {
        // Returns the code given at construction, or -1 when none was given.
        return code;
    }
}
