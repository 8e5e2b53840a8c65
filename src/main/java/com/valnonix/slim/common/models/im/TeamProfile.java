/*
 * Team record decoded from JSON using the snake_case keys team_id, user_id and updated, and passed
 * between components as a Parcelable. The parcel holds the three strings name, description and
 * role first, then id, userId, updatedTime and url. The private constructor reads the same order,
 * so both sides must change together.
 */
package com.valnonix.slim.common.models.im;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TeamProfile implements Parcelable {
    @JsonProperty("team_id")
    public int id;

    @JsonProperty("user_id")
    public long userId;

    public String name;

    public String description;

    public String role;

    @JsonProperty("updated")
    public long updatedTime;

    public String url;

    public static final Creator<TeamProfile> CREATOR = new Creator<TeamProfile>() {
        public TeamProfile createFromParcel(Parcel source) {
            return new TeamProfile(source);
        }

        public TeamProfile[] newArray(int size) {
            return new TeamProfile[size];
        }
    };

    public TeamProfile() {
    }

    private TeamProfile(Parcel in) {
        this.name = in.readString();
        this.description = in.readString();
        this.role = in.readString();

        // Numeric fields follow the strings to match writeToParcel; id is an int, while userId and
        // updatedTime are longs.
        this.id = in.readInt();
        this.userId = in.readLong();
        this.updatedTime = in.readLong();
        this.url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.role);

        dest.writeInt(this.id);
        dest.writeLong(this.userId);
        dest.writeLong(this.updatedTime);
        dest.writeString(this.url);
    }
}
