/*
 * Pairs a team with a text reason and carries both across Android parcels. The reason is written
 * first and the nested TeamProfile second, and it is read back with TeamProfile's class loader, so
 * the constructor must keep that order.
 */
package com.valnonix.slim.common.models.im;

import android.os.Parcel;
import android.os.Parcelable;

public class RecommendedTeam implements Parcelable {
    public TeamProfile team;
    public String reason;

    public RecommendedTeam() {
    }

    protected RecommendedTeam(Parcel in) {
        this.reason = in.readString();
        this.team = in.readParcelable(TeamProfile.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.reason);
        // Delegates to TeamProfile's own writeToParcel and passes the flags through.
        dest.writeParcelable(this.team, flags);
    }

    public static final Creator<RecommendedTeam> CREATOR = new Creator<RecommendedTeam>() {
        @Override
        public RecommendedTeam createFromParcel(Parcel in) {
            return new RecommendedTeam(in);
        }

        @Override
        public RecommendedTeam[] newArray(int size) {
            return new RecommendedTeam[size];
        }
    };
}
