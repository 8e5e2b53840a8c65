/*
 * Holds the state handed between setup screens: a flow mode, an account id, a recommended team, a
 * mail provider, an error code, a mailbox profile, and a bit set of mail server checks. It travels
 * in intent extras under EXTRA_SETUP_DATA as a Parcelable. writeToParcel writes it field by field,
 * and the Parcel constructor, reached through CREATOR, reads the fields back in the same order.
 */
package com.valnonix.slim.im.ui.activities.setup;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnonix.slim.common.models.im.RecommendedTeam;
import com.valnonix.slim.common.models.mail.MailboxProfile;

public class SetupData implements Parcelable {

    /**
     * Flow mode values run from 0 to 11 and are not powers of two, so unlike CHECK_* they cannot
     * be combined; flowMode holds exactly one of them.
     */
    public static final int FLOW_MODE_VERIFY_INVITE_CODE = 1;

    public static final int FLOW_MODE_NORMAL = 0;

    public static final int FLOW_MODE_CONFIGURE_MAIL_SERVICES = 2;

    public static final int FLOW_MODE_CREATE_TEAM = 3;

    public static final int FLOW_MODE_RETURN_TO_SLIM_BOX = 4;

    public static final int FLOW_MODE_RETURN_NO_ACCOUNTS_RESULT = 5;

    public static final int FLOW_MODE_RESET_PASSWORD = 6;

    public static final int FLOW_MODE_SET_PASSWORD = 7;

    public static final int FLOW_MODE_EDIT = 8;

    public static final int FLOW_MODE_RETURN_TO_CALLER = 9;

    public static final int FLOW_MODE_JOIN_TEAM = 10;

    public static final int FLOW_MODE_CREATE_ACCOUNT = 11;

    public static final String EXTRA_SETUP_DATA = "com.valnonix.slim.im.ui.activities.setup.setupdata";

    /**
     * CHECK_* values are single bits (1, 2, 4) meant to be OR-ed into checkSettingsMode; for
     * example, CHECK_INCOMING | CHECK_OUTGOING is 3.
     */
    public static final int CHECK_INCOMING = 1;
    public static final int CHECK_OUTGOING = 1 << 1;
    public static final int CHECK_AUTO_DISCOVER = 1 << 2;

    private int flowMode = FLOW_MODE_NORMAL;

    private long accountId;

    private RecommendedTeam recommendedTeam;

    private String mailProvider = "";

    private long errorCode;

    private MailboxProfile mailboxProfile;

    /**
     * Every constructor except the Parcel one chains down to this one, so new objects start with
     * account id 0, no mailbox profile and error code 0.
     */
    public SetupData() {
        this.checkSettingsMode = 0;
        this.accountId = 0;
        this.mailboxProfile = null;
        errorCode = 0;
    }

    public SetupData(int flowMode){
        this();
        this.flowMode = flowMode;
    }

    /**
     * Chains through SetupData(flowMode), which calls SetupData(), and then sets accountId on top.
     */
    public SetupData(int flowMode, long accountId){
        this(flowMode);
        this.accountId = accountId;
    }

    public MailboxProfile getMailboxProfile() {
        return mailboxProfile;
    }

    public void setMailboxProfile(MailboxProfile mailboxProfile) {
        this.mailboxProfile = mailboxProfile;
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public int getFlowMode() {
        return flowMode;
    }

    public void setFlowMode(int flowMode) {
        this.flowMode = flowMode;
    }

    public RecommendedTeam getRecommendedTeam() {
        return recommendedTeam;
    }

    public void setRecommendedTeam(RecommendedTeam recommendedTeam) {
        this.recommendedTeam = recommendedTeam;
    }


    public long getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }

    public String getMailProvider() {
        return mailProvider;
    }

    public void setMailProvider(String mailProvider) {
        this.mailProvider = mailProvider;
    }

    // Bit set of CHECK_* flags
    private int checkSettingsMode = 0;

    /**
     * Replaces the whole bit set rather than adding one flag, so enabling several checks needs
     * their CHECK_* values OR-ed together in one call.
     */
    public void setCheckSettingsMode(int nMode) {
        this.checkSettingsMode = nMode;
    }

    /**
     * Tests a single bit. With a mode of 5 (incoming plus auto-discover) this returns true, while
     * isCheckOutgoing returns false.
     */
    public boolean isCheckIncoming() {
        return (checkSettingsMode & CHECK_INCOMING) != 0;
    }

    public boolean isCheckOutgoing() {
        return (checkSettingsMode & CHECK_OUTGOING) != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is a contract with SetupData(Parcel): adding, removing or reordering a field
        // on one side without the other makes every later field read from the wrong position.
        dest.writeInt(flowMode);
        dest.writeString(mailProvider);
        dest.writeInt(checkSettingsMode);
        dest.writeLong(accountId);
        dest.writeParcelable(recommendedTeam, flags);
        dest.writeLong(errorCode);
        dest.writeParcelable(mailboxProfile, flags);
    }

    public static final Creator<SetupData> CREATOR = new Creator<SetupData>() {
        public SetupData createFromParcel(Parcel in) {
            return new SetupData(in);
        }

        public SetupData[] newArray(int size) {
            return new SetupData[size];
        }
    };

    public SetupData(Parcel in) {
        this.flowMode = in.readInt();
        this.mailProvider = in.readString();
        this.checkSettingsMode = in.readInt();
        this.accountId = in.readLong();
        // Nested parcelables are read with their own class's loader so the framework can find the
        // concrete class when rebuilding them.
        this.recommendedTeam = in.readParcelable(RecommendedTeam.class.getClassLoader());
        this.errorCode = in.readLong();
        this.mailboxProfile = in.readParcelable(MailboxProfile.class.getClassLoader());
    }

    public interface SetupDataContainer {
        SetupData getSetupData();
        void setSetupData(SetupData data);
    }
}
