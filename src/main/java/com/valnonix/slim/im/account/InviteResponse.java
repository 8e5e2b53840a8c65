/*
 * Invitation reply holding one status per invitee; getInviteResult reports the invitees whose
 * result is nonzero.
 */
package com.valnonix.slim.im.account;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

public class InviteResponse extends ApiResponse {

    public static class Status {
        public String alias;
        public String invitee;
        public int result;
    }

    public List<Status> status;

    /**
     * If invitees a, b and c have results 0, 1 and 2, the result is "b, c"; if every result is
     * zero, it is an empty string.
     */
    public String getInviteResult() {
        List<String> failedList = Lists.newArrayList();
        for (Status s : status) {
            if (s.result != 0) {
                failedList.add(s.invitee);
            }
        }
        return Joiner.on(", ").join(failedList);
    }

}
