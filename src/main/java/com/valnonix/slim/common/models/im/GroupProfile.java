/*
 * Profile of a group or channel, layered on ConversationProfile, that adds team, type,
 * description, creation time, membership and member count. The type string decides visibility:
 * "public" and "premier" both count as public and pin as Channel, while any other value, including
 * null, pins as Group. GroupProfileSerializer writes the JSON, and creatorName is kept out of
 * Jackson mapping. The parcel form appends its fields after the base fields in a fixed order, and
 * the private constructor reads them back in that order.
 */
package com.valnonix.slim.common.models.im;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.valnonix.slim.common.helpers.GroupProfileSerializer;
import com.valnonix.slim.common.models.PinableTargetType;

@JsonSerialize(using = GroupProfileSerializer.class)
public class GroupProfile extends ConversationProfile implements Parcelable {
    private static final String TYPE_PUBLIC = "public";

    private static final String TYPE_PRIVATE = "private";

    private static final String TYPE_PREMIER = "premier";

    public long creatorId;

    public int teamId;

    public String type;

    public String description;

    public long createdTime;

    public boolean isJoined;

    @JsonIgnore
    public String creatorName;

    public int memberCount;

    /**
     * Null-safe, so a missing type yields false. Example: type "premier" gives true here and in
     * isPremier, while type "private" gives false in both.
     */
    public boolean isPublic() {
        return this.type != null && (this.type.equals(TYPE_PUBLIC) || this.type.equals(TYPE_PREMIER));
    }

    public boolean isPremier() {
        return this.type != null && this.type.equals(TYPE_PREMIER);
    }

    @Override
    public PinableTargetType getTargetType() {
        return isPublic() ? PinableTargetType.Channel : PinableTargetType.Group;
    }

    @Override
    public String toString() {
        return "GroupProfile{" +
                "id=" + id +
                ", teamId=" + teamId +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", description='" + description + '\'' +
                ", updatedTime=" + updatedTime +
                ", createdTime=" + createdTime +
                ", isJoined=" + isJoined +
                ", isStarred=" + isStarred +
                ", memberCount=" + memberCount +
                '}';
    }

    public static final Creator<GroupProfile> CREATOR = new Creator<GroupProfile>() {
        public GroupProfile createFromParcel(Parcel source) {
            return new GroupProfile(source);
        }

        public GroupProfile[] newArray(int size) {
            return new GroupProfile[size];
        }
    };

    public GroupProfile() {
    }

    /**
     * Reads back exactly the order writeToParcel uses: base fields, then teamId, type,
     * description, createdTime, isJoined, memberCount and creatorName. Changing one side without
     * the other shifts every later value.
     */
    private GroupProfile(Parcel in) {
        super(in);

        this.teamId = in.readInt();
        this.type = in.readString();
        this.description = in.readString();
        this.createdTime = in.readLong();
        this.isJoined = in.readInt() != 0;
        this.memberCount = in.readInt();
        this.creatorName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(this.teamId);
        dest.writeString(this.type);
        dest.writeString(this.description);
        dest.writeLong(this.createdTime);
        // isJoined is stored as 1 or 0, and the reader treats any non-zero value as true.
        dest.writeInt(this.isJoined ? 1 : 0);
        dest.writeInt(this.memberCount);
        dest.writeString(this.creatorName);
    }
}
