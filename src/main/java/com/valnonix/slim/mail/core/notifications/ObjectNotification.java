/*
 * Forms the common base that the other notification classes extend: an int type, error code,
 * identifier, command type and mailbox id, all read through getters. The same class declares the
 * named int codes for those fields. It also has two static helpers that turn an error or command
 * code into display text by indexing string arrays loaded from the app's resources. Subclasses add
 * payload fields such as ids, sizes or lists.
 */
package com.valnonix.slim.mail.core.notifications;

import android.content.res.Resources;

import com.valnonix.slim.mail.core.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ObjectNotification {
    /**
     * Raw int codes: type pairs with the notification type constants, error with the Error* codes
     * and command_type with the CommandType_* codes below; nothing here checks that a stored value
     * falls in those ranges.
     */
    protected int type;
    protected int error;
    protected int identifier;
    protected int command_type;
    protected int mailbox_id;


    /**
     * Source-retention annotations are dropped at compile time, so they can mark int values for
     * tools but are invisible to reflection at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Error {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface CommandType {
    }

    /**
     * Type codes run from 0 through 19 with no gaps, though not in declaration order: Body_Sync
     * and Attachment_Sync take 9 and 10, between Mail_Update at 8 and Thread_Add at 11.
     */
    public static final int None = 0;
    /**
     * Shares its name with the Error annotation above; Java keeps types and fields apart, so each
     * is resolved by context.
     */
    public static final int Error = 1;
    public static final int Connect = 2;

    public static final int Folder_Add = 3;
    public static final int Folder_Delete = 4;
    public static final int Folder_Update = 5;

    public static final int Mail_Add = 6;
    public static final int Mail_Delete = 7;
    public static final int Mail_Update = 8;

    public static final int Thread_Add = 11;
    public static final int Thread_Delete = 12;
    public static final int Thread_Update = 13;

    public static final int Body_Sync = 9;
    public static final int Attachment_Sync = 10;
    public static final int CheckAccount = 14;

    public static final int CopyMail = 15;
    public static final int MoveMail = 16;
    public static final int ReadMail = 17;
    public static final int StarMail = 18;
    public static final int SendMail = 19;

    /**
     * Error codes run from ErrorNpl at -1 up to ErrorNoValidServerFound at 42, and errToString
     * relies on that order matching the resource string array.
     */
    public static final int ErrorNpl = -1;
    public static final int ErrorNone = 0;
    public static final int ErrorConnection = 1;
    public static final int ErrorTLSNotAvailable = 2;
    public static final int ErrorParse = 3;
    public static final int ErrorCertificate = 4;
    public static final int ErrorAuthentication = 5;
    public static final int ErrorGmailIMAPNotEnabled = 6;
    public static final int ErrorGmailExceededBandwidthLimit = 7;
    public static final int ErrorGmailTooManySimultaneousConnections = 8;
    public static final int ErrorMobileMeMoved = 9;
    public static final int ErrorYahooUnavailable = 10;
    public static final int ErrorNonExistantFolder = 11;
    public static final int ErrorRename = 12;
    public static final int ErrorDelete = 13;
    public static final int ErrorCreate = 14;
    public static final int ErrorSubscribe = 15;
    public static final int ErrorAppend = 16;
    public static final int ErrorCopy = 17;
    public static final int ErrorExpunge = 18;
    public static final int ErrorFetch = 19;
    public static final int ErrorIdle = 20;
    public static final int ErrorIdentity = 21;
    public static final int ErrorNamespace = 22;
    public static final int ErrorStore = 23;
    public static final int ErrorCapability = 24;
    public static final int ErrorStartTLSNotAvailable = 25;
    public static final int ErrorSendMessageIllegalAttachment = 26;
    public static final int ErrorStorageLimit = 27;
    public static final int ErrorSendMessageNotAllowed = 28;
    public static final int ErrorNeedsConnectToWebmail = 29;
    public static final int ErrorSendMessage = 30;
    public static final int ErrorAuthenticationRequired = 31;
    public static final int ErrorFetchMessageList = 32;
    public static final int ErrorDeleteMessage = 33;
    public static final int ErrorInvalidAccount = 34;
    public static final int ErrorFile = 35;
    public static final int ErrorCompression = 36;
    public static final int ErrorNoSender = 37;
    public static final int ErrorNoRecipient = 38;
    public static final int ErrorNoop = 39;
    public static final int ErrorGmailApplicationSpecificPasswordRequired = 40;
    public static final int ErrorServerDate = 41;
    public static final int ErrorNoValidServerFound = 42;
    /**
     * 43 is the count of codes ErrorNone through ErrorNoValidServerFound, leaving ErrorNpl outside
     * it.
     */
    public static final int ErrorCodeCount = 43;


    /**
     * commandTypeToString uses these values directly as array indexes, so they must stay
     * contiguous from zero.
     */
    public static final int CommandType_None = 0;
    public static final int CommandType_CheckAccount_Recv = 1;
    public static final int CommandType_CheckAccount_Send = 2;
    public static final int CommandType_Connect = 3;
    public static final int CommandType_FetchFolders = 4;
    public static final int CommandType_FetchMails = 5;
    public static final int CommandType_FetchBody = 6;
    public static final int CommandType_FetchAttachment = 7;
    public static final int CommandType_SendMail = 8;
    public static final int CommandType_DeleteMail = 9;
    public static final int CommandType_ReadMail = 10;
    public static final int CommandType_StarMail = 11;
    public static final int CommandType_CopyMail = 12;
    public static final int CommandType_MoveMail = 13;
    public static final int CommandType_WatchMails = 14;
    public static final int CommandType_UpdateMail = 15;
    /**
     * CommandType_Expunge at 16 is the highest index, so command_type_strings needs at least 17
     * entries.
     */
    public static final int CommandType_Expunge = 16;

    public int getType() {
        return this.type;
    }

    public int getError() {
        return this.error;
    }

    public int getIdentifier() {
        return this.identifier;
    }

    public int getCommandType() {
        return this.command_type;
    }

    public int getMailboxId() {
        return mailbox_id;
    }

    // error codes start at ErrorNpl (-1), so the string array is offset by one
    public static String errToString(Resources res, int error) {
        // Loads the array from resources on each call; nothing is cached.
        String[] errStrArray = res.getStringArray(R.array.error_strings);

        // ErrorNpl maps to index 0, ErrorNone to 1 and ErrorNoValidServerFound to 43, so
        // error_strings needs at least 44 entries in code order; a code below -1 or past the
        // array's end throws ArrayIndexOutOfBoundsException.
        return errStrArray[error + 1];
    }

    public static String commandTypeToString(Resources res, int type) {
        String[] cmdTypeArray = res.getStringArray(R.array.command_type_strings);
        // Uses no offset, so CommandType_FetchBody (6) reads entry 6; an out-of-range type throws
        // ArrayIndexOutOfBoundsException.
        return cmdTypeArray[type];
    }

}
