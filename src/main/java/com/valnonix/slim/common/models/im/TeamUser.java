/*
 * Pairs a team with the user's profile in it. Sorting is by team id ascending, and entries without
 * a team go after all others. Example: teams 3, null and 1 sort as 1, 3, null.
 */
package com.valnonix.slim.common.models.im;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The information of one team for a user.
 */
public class TeamUser implements Comparable<TeamUser> {
    public TeamProfile team;

    @JsonProperty("profile")
    public UserProfile user;

    @Override
    public int compareTo(TeamUser another) {
        if (this.team != null && another.team != null) {
            return Integer.compare(this.team.id, another.team.id);
        } else if (this.team != null) {
            return -1;
        } else if (another.team != null) {
            return 1;
        } else {
            return 0;
        }
    }
}
