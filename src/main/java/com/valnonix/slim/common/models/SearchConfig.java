package com.valnonix.slim.common.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which search categories a search screen shows, as bit flags: 1 team members, 2 members in the
 * group, 4 members not in the group, 32 all groups, 64 joined groups, 128 unjoined groups,
 * 256 team messages, 1024 conversations, 32768 mail folders.
 */
public class SearchConfig implements Parcelable {
    private static final int MEMBER_FLAGS = 1 | 2 | 4;
    private static final int GROUP_FLAGS = 32 | 64 | 128;
    private static final int TEAM_MESSAGE_FLAG = 256;
    private static final int MAIL_FOLDER_FLAG = 32768;

    private final int flags;

    /**
     * The group that flags 2 and 4 search in, or out of.
     */
    private final long groupId;

    public SearchConfig(int flags) {
        this(flags, 0L);
    }

    public SearchConfig(int flags, long groupId) {
        this.flags = flags;
        this.groupId = groupId;
    }

    public boolean has(int flag) {
        return (flags & flag) == flag;
    }

    public long getGroupId() {
        return groupId;
    }

    public boolean hasMemberSearch() {
        return (flags & MEMBER_FLAGS) != 0;
    }

    public boolean hasGroupSearch() {
        return (flags & GROUP_FLAGS) != 0;
    }

    public boolean hasMailFolderSearch() {
        return has(MAIL_FOLDER_FLAG);
    }

    public boolean hasTeamMessageSearch() {
        return has(TEAM_MESSAGE_FLAG);
    }

    public static final Creator<SearchConfig> CREATOR = new Creator<SearchConfig>() {
        @Override
        public SearchConfig createFromParcel(Parcel source) {
            return new SearchConfig(source.readInt(), source.readLong());
        }

        @Override
        public SearchConfig[] newArray(int size) {
            return new SearchConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.flags);
        dest.writeLong(this.groupId);
    }
}
