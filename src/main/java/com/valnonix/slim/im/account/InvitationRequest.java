/*
 * Body for the team invitation call: the inviter, plus a list of invitees, each given as an email
 * with an alias.
 */
package com.valnonix.slim.im.account;

import java.util.List;

public final class InvitationRequest {

    public static class Invitee {
        public final String email;
        public final String alias;
        public Invitee(String email, String alias) {
            this.email = email;
            this.alias = alias;
        }
    }

    public final String inviter;
    public final List<Invitee> invitees;

    /**
     * The list reference is kept as passed in, so the caller's later changes to the list appear in
     * this request.
     */
    public InvitationRequest(String inviter, List<Invitee> invitees) {
        this.inviter = inviter;
        this.invitees = invitees;
    }
}
