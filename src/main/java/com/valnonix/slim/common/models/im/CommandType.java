package com.valnonix.slim.common.models.im;

import com.valnonix.slim.common.models.Valuable;

/**
 * The type of a command
 */
public enum CommandType implements Valuable {
    /**
     * value() returns each constant's own string, which often differs from its name: GetHistory
     * gives "get_history_messages" and UploadFile gives "upload". Renaming a constant leaves that
     * string unchanged.
     */
    Wakeup("wakeup"),
    Notify("notify"),

    JoinTeam("join_team"),
    CreateTeam("create_team"),
    AddMailbox("add_direct_mailbox"),
    DeleteMailbox("delete_direct_mailbox"),
    InviteTeamMembers("invite_team_members"),
    GetRecommendedTeams("get_recommended_teams"),

    SendMessage("send_message"),
    GetHistory("get_history_messages"),                 // Send to specific group
    GetHighlightList("get_highlight_messages"),         // Send to specific group
    GetFileList("get_file_messages"),                 // Send to specific group
    UpdateReadStatus("update_read_status"),
    GetMentions("get_mention_messages"),

    UploadFile("upload"),
    DownloadFile("download"),

    /**
     * This is not the singular of GetConversations. Its value is "get_conversations_by_id".
     */
    GetConversation("get_conversations_by_id"),
    GetConversations("get_conversations"),              // Get the conversation rooms(chat entries, groups, teams and public channels) the team members joined
    GetPresence("presence"),
    GetUserProfiles("get_user_profiles"),               // Get all the users of the team but one's mailboxes
    GetGroupProfiles("get_group_profiles"),             // Get all the group(teams and public channels) of the team
    GetGroupMembers("get_group_members"),               // Get the members of the group(s)
    UpdateUserProfile("update_user_profile"),
    UpdateUserAvatar("update_user_avatar"),
    UpdateGroupProfile("update_group_profile"),

    GetUnJoinedGroupMembers("get_group_outsiders"),     // Get the members out of group
    GetGroups("get_groups"),
    CreateGroup("create_group"),
    JoinGroup("join_group"),
    LeaveGroup("leave_group"),
    InviteUsers("invite_group_members"),

    /**
     * This value is the same string as NotificationType.ConversationStar's value. The two enums
     * can only be told apart by context.
     */
    StarConversation("star_conversation"),
    UnStarConversation("unstar_conversation"),
    GetStarredMessages("get_starred_messages"),

    StarMessage("star_message"),
    UnStarMessage("unstar_message"),
    HighlightMessage("highlight_message"),
    UnhighlightMessage("unhighlight_message"),

    ForwardMessage("forward_message"),
    DeleteMessage("delete_message"),

    GetCommentMessages("get_comment_messages"),
    GetContextMessages("get_context_messages"),

    ////////////////////////////////////////
    // Full-text search
    ////////////////////////////////////////
    SearchTeamMessages("search_messages"),
    SearchTeamMembers("search_team_members"),
    SearchGroups("search_groups"),
    SearchConversations("search_conversations");

    private final String value;

    @Override
    public String value() {
        return value;
    }

    /**
     * Only the string passed here is ever returned by value().
     */
    private CommandType(String command) {
        value = command;
    }
}
