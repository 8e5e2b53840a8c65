/*
 * Holds the settings a message view model reads when building its list (view kind, sort order, a
 * combine flag and a conversation context) and carries them between Android components as a
 * Parcelable.
 */
package com.valnonix.slim.im.viewmodels.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnonix.slim.im.models.ConversationContext;

public class MessageViewConfig implements Parcelable {

    /**
     * Passed as the count argument when mention pages are fetched.
     */
    public static final int COUNT_MESSAGES_THRESHOLD = 20;

    public enum ViewType {
        Conversation,
        File,
        MentionCurrent,
        MentionGlobal,
        MentionGlobalOnly,
        StarCurrent,
        StarGlobal,
        Highlight,
        Comments;

        /**
         * True only for the current and global mention and star types; MentionGlobalOnly and every
         * other type return false.
         */
        public boolean isTeamable() {
            return this == ViewType.MentionGlobal || this == ViewType.MentionCurrent ||
                    this == ViewType.StarGlobal || this == ViewType.StarCurrent;
        }
    }

    public enum Order {
        Asc,
        Desc
    }

    public ViewType viewType;

    public Order order;

    public boolean combineable;

    public ConversationContext context;

    /**
     * The defaults describe a plain ascending conversation view, and context stays null until it
     * is assigned.
     */
    public MessageViewConfig() {
        this.viewType = ViewType.Conversation;
        this.order = Order.Asc;
        this.combineable = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.viewType);
        dest.writeSerializable(this.order);
        dest.writeInt(this.combineable ? 1 : 0);
        dest.writeParcelable(this.context, 0);
    }

    /**
     * Fields must be read in the exact order writeToParcel writes them, and combineable travels as
     * an int where 1 means true.
     */
    private MessageViewConfig(Parcel in) {
        this.viewType = (ViewType) in.readSerializable();
        this.order = (Order) in.readSerializable();
        this.combineable = in.readInt() == 1;
        this.context = in.readParcelable(ConversationContext.class.getClassLoader());
    }

    public static final Parcelable.Creator<MessageViewConfig> CREATOR = new Parcelable.Creator<MessageViewConfig>() {
        public MessageViewConfig createFromParcel(Parcel source) {
            return new MessageViewConfig(source);
        }

        public MessageViewConfig[] newArray(int size) {
            return new MessageViewConfig[size];
        }
    };
}
