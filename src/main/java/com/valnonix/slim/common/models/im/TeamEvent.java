/*
 * Turns a raw Event into a simpler team-level event made of an operation kind, a target id, a
 * target type and, for some kinds, the group profile. create compares Event.type with the
 * NotificationType strings in turn and takes the first match. Any unmatched type, message events
 * included, yields UNKNOWN with no target. Instances expose their fields only through getters once
 * built.
 */
package com.valnonix.slim.common.models.im;

import com.valnonix.slim.common.models.PinableTargetType;

public class TeamEvent {
    public enum OperateType {
        UNKNOWN,
        JOIN,
        LEAVE,
        UPDATE,
        ACTIVE,
        STAR,
        UNSTAR,
        INVITE
    }

    private OperateType operateType;
    private long targetId;
    private PinableTargetType targetType;
    private GroupProfile groupProfile;

    /**
     * Requires event.type to be non-null because equals is called on it. Join, update and invite
     * keep event.group, while leave, active, star and unstar pass no profile, so getGroupProfile
     * returns null for those.
     */
    public static TeamEvent create(Event event) {
        TeamEvent teamEvent;
        if (event.type.equals(NotificationType.GroupJoined.value())) {
            teamEvent = new TeamEvent(OperateType.JOIN, event.target, PinableTargetType.Group, event.group);
        } else if (event.type.equals(NotificationType.GroupLeft.value())) {
            teamEvent = new TeamEvent(OperateType.LEAVE, event.target, PinableTargetType.Group);
        } else if (event.type.equals(NotificationType.GroupProfileUpdated.value())) {
            // Takes the id from event.group rather than event.target, so the event must carry a
            // group in this case.
            teamEvent = new TeamEvent(OperateType.UPDATE, event.group.id, PinableTargetType.Group, event.group);
        } else if (event.type.equals(NotificationType.ConversationActive.value())) {
            PinableTargetType targetType;
            // event.targetType must be non-null here. Only the exact string "group" maps to Group,
            // and any other value, such as "user", falls to User.
            if (event.targetType.equals("group")) {
                targetType = PinableTargetType.Group;
            } else {
                targetType = PinableTargetType.User;
            }
            teamEvent = new TeamEvent(OperateType.ACTIVE, event.target, targetType);
        } else if (event.type.equals(NotificationType.InviteJoin.value())) {
            teamEvent = new TeamEvent(OperateType.INVITE, event.target, PinableTargetType.Group, event.group);
        } else if (event.type.equals(NotificationType.ConversationStar.value())) {
            PinableTargetType targetType;
            if (event.targetType.equals("group")) {
                targetType = PinableTargetType.Group;
            } else {
                targetType = PinableTargetType.User;
            }
            teamEvent = new TeamEvent(OperateType.STAR, event.target, targetType);
        } else if (event.type.equals(NotificationType.ConversationUnStar.value())) {
            PinableTargetType targetType;
            if (event.targetType.equals("group")) {
                targetType = PinableTargetType.Group;
            } else {
                targetType = PinableTargetType.User;
            }
            teamEvent = new TeamEvent(OperateType.UNSTAR, event.target, targetType);
        } else {
            // Unknown event
            teamEvent = new TeamEvent(OperateType.UNKNOWN);
        }

        return teamEvent;
    }

    /**
     * Used only for UNKNOWN, so targetId stays 0 and targetType and groupProfile stay null.
     */
    private TeamEvent(OperateType type) {
        this.operateType = type;
    }
    
    /**
     * Shorthand for events that carry no group profile.
     */
    public TeamEvent(OperateType type, long targetId, PinableTargetType targetType) {
        this(type, targetId, targetType, null);
    }

    public TeamEvent(OperateType type, long targetId, PinableTargetType targetType, GroupProfile groupProfile) {
        this.operateType = type;
        this.targetId = targetId;
        this.targetType = targetType;
        this.groupProfile = groupProfile;
    }

    public OperateType getOperateType() {
        return operateType;
    }

    public long getTargetId() {
        return targetId;
    }

    public PinableTargetType getTargetType() {
        return targetType;
    }

    public GroupProfile getGroupProfile() {
        return groupProfile;
    }
}
