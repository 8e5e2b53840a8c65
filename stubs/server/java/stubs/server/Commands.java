package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import static stubs.server.State.Fail;
import static stubs.server.State.Group;
import static stubs.server.State.Team;
import static stubs.server.State.obj;
import static stubs.server.WsApi.APP_ADMIN;
import static stubs.server.WsApi.APP_FILE;
import static stubs.server.WsApi.APP_MESSAGE;
import static stubs.server.WsApi.APP_PRESENCE;

/**
 * Stand-in messaging server: the channel commands (CommandType values) of device-admin (0,0),
 * team-admin (0,team), group-message (25,team), presence (11,team) and team-file (21,team). Each
 * returns the reply's data; changes go out as notify events to the connections concerned.
 */
final class Commands {
    private final State state;
    private final WsApi ws;
    /** Base of the download URLs: the account server, as im/core/file/Resources builds them. */
    String fileServer;

    Commands(State state, WsApi ws) {
        this.state = state;
        this.ws = ws;
    }

    ObjectNode handle(WsApi.Conn conn, int app, long ds, String command, JsonNode q) {
        long user = conn.user;
        if (app == APP_ADMIN && ds == 0) {
            return device(user, command, q);
        }
        Team team = state.team(ds);
        if (!team.members.containsKey(user)) {
            throw new Fail(State.PERMISSION_DENIED);
        }
        switch (app) {
            case APP_ADMIN:
                return team(conn, team, command, q);
            case APP_MESSAGE:
                return message(conn, team, command, q);
            case APP_PRESENCE: {
                ArrayNode presence = State.JSON.createArrayNode();
                for (long member : team.members.keySet()) {
                    presence.add(obj("user_id", member, "presence", ws.isOnline(member)));
                }
                return obj("presence", presence);
            }
            case APP_FILE:
                return file(team, user, command, q);
            default:
                throw new Fail(State.INVALID_REQUEST);
        }
    }

    // ------------------------------------------------------------------------- device-admin

    private ObjectNode device(long userId, String command, JsonNode q) {
        State.User user = state.users.get(userId);
        switch (command) {
            case "wakeup": {
                ArrayNode teams = State.JSON.createArrayNode();
                for (Team team : state.teams.values()) {
                    if (team.members.containsKey(userId)) {
                        teams.add(obj("team", state.teamJson(team, userId), "profile", state.userJson(userId)));
                    }
                }
                ArrayNode mailboxes = State.JSON.createArrayNode();
                if (user.mailbox != null) {
                    mailboxes.add(user.mailbox);
                }
                return obj("teams", teams, "mailboxes", mailboxes);
            }
            case "create_team": {
                JsonNode spec = q.path("team");
                String name = spec.path("name").asText("").trim();
                if (name.isEmpty()) {
                    throw new Fail(151007L);
                }
                for (Team other : state.teams.values()) {
                    if (other.profile.path("url").asText().equalsIgnoreCase(spec.path("url").asText())) {
                        throw new Fail(151003L);
                    }
                }
                Team team = state.createTeam(user, name, spec.path("desc").asText(""), spec.path("url").asText(""));
                Group premier = state.groups.get(team.premier);
                state.addMessage(team, userId, "group", premier.id, "evt_group_created", TextNode.valueOf(name));
                return obj("team", state.teamJson(team, userId), "profile", state.userJson(userId));
            }
            case "join_team": {
                Team team = state.team(q.path("team_id").asLong());
                if (team.members.containsKey(userId)) {
                    throw new Fail(State.ALREADY_MEMBER);
                }
                if (state.joinReason(team, user) == null) {
                    throw new Fail(State.PERMISSION_DENIED);
                }
                team.members.put(userId, "member");
                team.invited.remove(user.email);
                Group premier = state.groups.get(team.premier);
                premier.members.add(userId);
                groupChanged(team, premier, "evt_join_group", userId, String.valueOf(userId), null);
                return obj("team", state.teamJson(team, userId), "profile", state.userJson(userId));
            }
            case "get_recommended_teams": {
                ArrayNode teams = State.JSON.createArrayNode();
                for (Team team : state.teams.values()) {
                    String reason = state.joinReason(team, user);
                    if (!team.members.containsKey(userId) && reason != null) {
                        teams.add(obj("team", state.teamJson(team, userId), "reason", reason));
                    }
                }
                return obj("teams", teams);
            }
            case "add_direct_mailbox": {
                user.mailbox = ((ObjectNode) q.path("mailbox").deepCopy()).put("updated", State.now());
                user.mailbox.remove("password");
                return obj("updated", user.mailbox.get("updated"));
            }
            case "delete_direct_mailbox": {
                String address = q.path("mailbox").path("email_address").asText();
                if (user.mailbox == null || !user.mailbox.path("email_address").asText().equalsIgnoreCase(address)) {
                    throw new Fail(State.INVALID_REQUEST);
                }
                user.mailbox = null;
                return obj();
            }
            default:
                throw new Fail(State.INVALID_REQUEST);
        }
    }

    // --------------------------------------------------------------------------- team-admin

    private ObjectNode team(WsApi.Conn conn, Team team, String command, JsonNode q) {
        long user = conn.user;
        switch (command) {
            case "wakeup": {
                ArrayNode starred = State.JSON.createArrayNode();
                Set<String> items = team.starredConversations.get(user);
                for (String item : items == null ? Collections.<String>emptySet() : items) {
                    String[] parts = item.split(":");
                    ObjectNode pin = obj("target", Long.parseLong(parts[1]), "target_type", parts[0]);
                    ObjectNode last = state.lastMessage(team, parts[0], Long.parseLong(parts[1]), user);
                    if (last != null) {
                        pin.set("message", state.messageJson(team, last, user));
                    }
                    starred.add(pin);
                }
                return obj("last_event", team.lastEvent, "starred", starred);
            }
            case "get_user_profiles": {
                ArrayNode profiles = State.JSON.createArrayNode();
                for (JsonNode id : q.path("users")) {
                    if (team.members.containsKey(id.asLong())) {
                        profiles.add(state.userJson(id.asLong()));
                    }
                }
                return obj("profiles", profiles);
            }
            case "get_group_profiles": {
                ArrayNode profiles = State.JSON.createArrayNode();
                for (JsonNode id : q.path("groups")) {
                    Group group = state.groups.get(id.asLong());
                    if (group != null && group.profile.get("team_id").asInt() == team.id && State.visible(group, user)) {
                        profiles.add(state.groupJson(team, group, user));
                    }
                }
                return obj("profiles", profiles);
            }
            case "get_conversations_by_id": {
                ArrayNode conversations = State.JSON.createArrayNode();
                for (JsonNode item : q.path("conversations")) {
                    String type = item.path("target_type").asText();
                    long target = item.path("target").asLong();
                    boolean known = "group".equals(type) ? State.visible(state.group(team, target), user)
                            : team.members.containsKey(target);
                    if (known) {
                        conversations.add(state.conversationJson(team, type, target, user));
                    }
                }
                return obj("conversations", conversations);
            }
            case "get_conversations": {
                long position = q.path("msg_id").asLong();
                ArrayNode conversations = State.JSON.createArrayNode();
                for (ObjectNode info : state.conversations(team, user)) {
                    if (conversations.size() < q.path("count").asInt(20)
                            && (position <= 0 || info.path("message").path("msg_id").asLong() < position)) {
                        conversations.add(info);
                    }
                }
                return obj("conversations", conversations);
            }
            case "get_groups": {
                ArrayNode groups = State.JSON.createArrayNode();
                for (Group group : state.groupsOf(team)) {
                    if (State.visible(group, user) && relation(q.path("cond").asText(), group.members.contains(user))) {
                        groups.add(state.groupJson(team, group, user));
                    }
                }
                return obj("groups", groups);
            }
            case "create_group": {
                String name = q.path("group_name").asText("").trim();
                String type = q.path("group_type").asText();
                if (name.isEmpty()) {
                    throw new Fail(130003L);
                }
                if (!type.equals("public") && !type.equals("private")) {
                    throw new Fail(State.INVALID_REQUEST);
                }
                for (Group other : state.groupsOf(team)) {
                    if (other.profile.get("name").asText().equalsIgnoreCase(name)) {
                        throw new Fail(130001L);
                    }
                }
                Group group = state.createGroup(team, user, name, type, q.path("group_desc").asText(""));
                state.addMessage(team, user, "group", group.id, "evt_group_created", TextNode.valueOf(name));
                if (q.has("ref_msg_id")) {
                    forward(team, user, "group", group.id, q.get("ref_msg_id").asLong());
                }
                return obj("group", state.groupJson(team, group, user));
            }
            case "join_group": {
                Group group = state.group(team, q.path("group_id").asLong());
                if (!State.isPublic(group)) {
                    throw new Fail(State.GROUP_CANNOT_JOIN);
                }
                if (group.members.add(user)) {
                    groupChanged(team, group, "evt_join_group", user, String.valueOf(user), conn);
                }
                return obj("group", state.groupJson(team, group, user));
            }
            case "leave_group": {
                Group group = member(team, q, user);
                if (group.id == team.premier) {
                    throw new Fail(State.PERMISSION_DENIED);
                }
                group.members.remove(user);
                ObjectNode left = state.addMessage(team, user, "group", group.id, "evt_leave_group",
                        TextNode.valueOf(String.valueOf(user)));
                pushMessage(team, left, "evt_create_msg", conn);
                // Also to the leaver's own connection: the app drops the group and closes its
                // conversation only on this event.
                ws.push(Collections.singletonList(user), APP_MESSAGE, team.id, null,
                        event(team, "evt_leave_group", user).put("target", group.id).put("target_type", "group"));
                return obj();
            }
            case "update_group_profile": {
                Group group = member(team, q, user);
                JsonNode profile = q.path("profile");
                if (profile.hasNonNull("name")) {
                    group.profile.put("name", profile.get("name").asText());
                }
                if (profile.hasNonNull("desc")) {
                    group.profile.put("desc", profile.get("desc").asText());
                }
                group.profile.put("updated", State.now());
                // Also to the renamer: the app refreshes its cached profile and title only on this event.
                groupChanged(team, group, "evt_update_group_profile", user, group.profile.get("name").asText(), null);
                return obj("group", state.groupJson(team, group, user));
            }
            case "invite_group_members": {
                Group group = member(team, q, user);
                for (JsonNode invitee : q.path("invitees")) {
                    if (team.members.containsKey(invitee.asLong()) && group.members.add(invitee.asLong())) {
                        groupChanged(team, group, "evt_invite_join", user, invitee.asText(), conn);
                    }
                }
                return obj();
            }
            case "get_group_members":
            case "get_group_outsiders": {
                Group group = state.group(team, q.path("group_id").asLong());
                ArrayNode members = State.JSON.createArrayNode();
                for (long member : team.members.keySet()) {
                    if (group.members.contains(member) == command.equals("get_group_members")) {
                        members.add(member);
                    }
                }
                return obj("members", members);
            }
            case "star_conversation":
            case "unstar_conversation": {
                String item = q.path("target_type").asText() + ":" + q.path("target").asLong();
                Set<String> starred = team.starredConversations.get(user);
                if (starred == null) {
                    team.starredConversations.put(user, starred = new LinkedHashSet<>());
                }
                if (command.equals("star_conversation") ? starred.add(item) : starred.remove(item)) {
                    ws.push(Collections.singletonList(user), APP_ADMIN, team.id, conn, event(team, command, user)
                            .put("target", q.path("target").asLong()).put("target_type", q.path("target_type").asText()));
                }
                return obj();
            }
            case "get_mention_messages":
                return page(team, user, m -> mentions(m, user), q);
            case "get_starred_messages":
                return page(team, user, m -> starredBy(team, m, user), q);
            case "update_user_profile": {
                ObjectNode profile = state.users.get(user).profile;
                for (String key : new String[] {"nickname", "phone_number", "first_name", "last_name", "job_role"}) {
                    if (q.path("profile").hasNonNull(key)) {
                        profile.put(key, q.path("profile").get(key).asText());
                    }
                }
                profile.put("updated", State.now());
                return obj("updated", profile.get("updated"));
            }
            case "update_user_avatar": {
                String uuid = q.path("user_avatar").path("uuid").asText();
                State.StoredFile file = state.files.get(uuid);
                if (file == null || file.data == null) {
                    throw new Fail(State.INVALID_REQUEST);
                }
                ObjectNode profile = state.users.get(user).profile.put("avatar", uuid).put("updated", State.now());
                return obj("updated", profile.get("updated"));
            }
            case "search_team_members": {
                Group group = q.has("group_id") ? state.group(team, q.get("group_id").asLong()) : null;
                List<ObjectNode> found = new ArrayList<>();
                for (long member : team.members.keySet()) {
                    ObjectNode profile = state.userJson(member);
                    if (matches(q, profile.get("nickname"), profile.get("email"), profile.get("first_name"),
                            profile.get("last_name")) && (group == null
                            || relation(q.path("relation").asText(), group.members.contains(member)))) {
                        found.add(profile);
                    }
                }
                return result(q, found, "members");
            }
            case "search_groups": {
                List<ObjectNode> found = new ArrayList<>();
                for (Group group : state.groupsOf(team)) {
                    if (State.visible(group, user) && matches(q, group.profile.get("name"), group.profile.get("desc"))
                            && relation(q.path("relation").asText(), group.members.contains(user))) {
                        found.add(state.groupJson(team, group, user));
                    }
                }
                return result(q, found, "groups");
            }
            case "search_messages": {
                List<ObjectNode> found = new ArrayList<>();
                for (ObjectNode message : team.messages) {
                    if (state.canSee(team, message, user) && message.get("content").isTextual()
                            && !message.get("status").asText().equals("deleted") && matches(q, message.get("content"))) {
                        found.add(state.messageJson(team, message, user));
                    }
                }
                return result(q, found, "messages");
            }
            case "search_conversations": {
                List<ObjectNode> found = new ArrayList<>();
                for (Group group : state.groupsOf(team)) {
                    if (group.members.contains(user) && matches(q, group.profile.get("name"))) {
                        found.add(state.conversationJson(team, "group", group.id, user));
                    }
                }
                for (long member : team.members.keySet()) {
                    ObjectNode profile = state.userJson(member);
                    if (member != user && matches(q, profile.get("nickname"), profile.get("email"))) {
                        found.add(state.conversationJson(team, "user", member, user));
                    }
                }
                return result(q, found, "conversations");
            }
            case "get_context_messages":
                return context(team, user, q);
            default:
                throw new Fail(State.INVALID_REQUEST);
        }
    }

    private Group member(Team team, JsonNode q, long user) {
        Group group = state.group(team, q.path("group_id").asLong());
        if (!group.members.contains(user)) {
            throw new Fail(State.PERMISSION_DENIED);
        }
        return group;
    }

    /** "join" keeps members, "unjoin" the others; any other value keeps all. */
    private static boolean relation(String relation, boolean member) {
        return relation.equals("join") ? member : !relation.equals("unjoin") || !member;
    }

    private static boolean matches(JsonNode q, JsonNode... fields) {
        String keywords = q.path("keywords").asText("").toLowerCase();
        for (JsonNode field : fields) {
            if (field != null && field.asText("").toLowerCase().contains(keywords)) {
                return true;
            }
        }
        return false;
    }

    /** {total, key: page} of a search, pages counted from 1. */
    private static ObjectNode result(JsonNode q, List<ObjectNode> found, String key) {
        int size = q.path("page_size").asInt(20);
        int from = Math.min(found.size(), Math.max(0, q.path("page_number").asInt(1) - 1) * size);
        ArrayNode page = State.JSON.createArrayNode();
        page.addAll(found.subList(from, Math.min(found.size(), from + size)));
        return obj("total", found.size(), key, page);
    }

    private ObjectNode context(Team team, long user, JsonNode q) {
        ObjectNode anchor = state.findMessage(team, q.path("msg_id").asLong());
        if (anchor == null || !state.canSee(team, anchor, user)) {
            throw new Fail(State.INVALID_REQUEST);
        }
        String type = anchor.get("target_type").asText();
        long target = State.conversationOf(anchor, user);
        List<ObjectNode> conversation = new ArrayList<>();
        for (ObjectNode message : team.messages) {
            if (state.inConversation(message, type, target, user)) {
                conversation.add(message);
            }
        }
        int at = conversation.indexOf(anchor);
        int before = q.path("before_count").asInt(q.path("context_count").asInt(10));
        int after = q.path("after_count").asInt(q.path("context_count").asInt(10));
        List<ObjectNode> picked = new ArrayList<>(conversation.subList(Math.max(0, at - before), at));
        if (q.path("including_msg_id").asBoolean()) {
            picked.add(anchor);
        }
        picked.addAll(conversation.subList(at + 1, Math.min(conversation.size(), at + 1 + after)));
        return obj("messages", state.messagesJson(team, picked, user),
                "leading_msg_id", picked.isEmpty() ? 0 : picked.get(0).get("msg_id").asLong(),
                "trailing_msg_id", picked.isEmpty() ? 0 : picked.get(picked.size() - 1).get("msg_id").asLong());
    }

    // ------------------------------------------------------------------------ group-message

    private ObjectNode message(WsApi.Conn conn, Team team, String command, JsonNode q) {
        long user = conn.user;
        String type = q.path("target_type").asText();
        long target = q.path("target").asLong();
        switch (command) {
            case "wakeup":
                return obj();
            case "send_message": {
                JsonNode message = q.path("message");
                type = message.path("target_type").asText();
                target = message.path("target").asLong();
                checkTarget(team, user, type, target);
                String msgType = message.path("msg_type").asText();
                JsonNode content = message.path("content");
                if (!msgType.matches("msg_text|msg_comment|msg_file") || content.isMissingNode() || content.isNull()
                        || content.isTextual() && content.asText().trim().isEmpty()) {
                    throw new Fail(State.TEXT_EMPTY);
                }
                ObjectNode stored = state.addMessage(team, user, type, target, msgType, content);
                stored.put("client_msg_id", q.path("client_msg_id").asInt());
                if (msgType.equals("msg_comment")) {
                    ObjectNode parent = state.findMessage(team, message.path("parent_msg_id").asLong());
                    if (parent == null || !state.canSee(team, parent, user)) {
                        throw new Fail(State.INVALID_REQUEST);
                    }
                    stored.put("parent_msg_id", parent.get("msg_id").asLong());
                    if (parent.get("content").isObject()) {
                        ObjectNode file = (ObjectNode) parent.get("content");
                        file.put("has_comment", file.path("has_comment").asInt() + 1);
                    }
                }
                pushMessage(team, stored, "evt_create_msg", null);
                return obj("client_msg_id", q.path("client_msg_id").asInt(), "msg_id", stored.get("msg_id"));
            }
            case "get_history_messages":
                return conversationPage(team, user, q, m -> true);
            case "get_file_messages":
                return conversationPage(team, user, q, m -> m.get("msg_type").asText().equals("msg_file"));
            case "get_highlight_messages":
                return conversationPage(team, user, q, m -> m.get("hilighted").asBoolean());
            case "get_starred_messages":
                return conversationPage(team, user, q, m -> starredBy(team, m, user));
            case "get_mention_messages":
                return conversationPage(team, user, q, m -> mentions(m, user));
            case "get_comment_messages": {
                long parent = q.path("parent_msg_id").asLong();
                return page(team, user, m -> m.path("parent_msg_id").asLong() == parent, q);
            }
            case "update_read_status": {
                checkTarget(team, user, type, target);
                long read = q.path("last_read_message").asLong();
                String key = user + ":" + type + ":" + target;
                team.lastRead.put(key, Math.max(read, team.lastRead.getOrDefault(key, 0L)));
                ws.push(Collections.singletonList(user), APP_MESSAGE, team.id, conn, event(team, "evt_read_msg", user)
                        .put("target", target).put("target_type", type).put("last_read_msg_id", read));
                return obj();
            }
            case "star_message":
            case "unstar_message": {
                ObjectNode message = visibleMessage(team, user, q);
                Set<Long> starredBy = team.starredMessages.get(message.get("msg_id").asLong());
                if (starredBy == null) {
                    team.starredMessages.put(message.get("msg_id").asLong(), starredBy = new LinkedHashSet<>());
                }
                if (command.equals("star_message") ? starredBy.add(user) : starredBy.remove(user)) {
                    // Also to the starrer's own connection: the file and image screens show the
                    // new state only on this event.
                    ws.push(Collections.singletonList(user), APP_MESSAGE, team.id, null,
                            event(team, command.equals("star_message") ? "evt_star_msg" : "evt_unstar_msg", user)
                                    .put("target", target).put("target_type", type)
                                    .put("msg_id", message.get("msg_id").asLong()));
                }
                return obj();
            }
            case "highlight_message":
            case "unhighlight_message": {
                ObjectNode message = visibleMessage(team, user, q);
                message.put("hilighted", command.equals("highlight_message"));
                String event = command.equals("highlight_message") ? "evt_highlight_msg" : "evt_unhighlight_msg";
                pushMessage(team, message, event, conn);
                return obj();
            }
            case "delete_message": {
                ObjectNode message = visibleMessage(team, user, q);
                if (message.get("sender").asLong() != user) {
                    throw new Fail(State.PERMISSION_DENIED);
                }
                message.put("status", "deleted");
                // Also to the deleter: the app marks its own row deleted only on this event.
                pushMessage(team, message, "evt_delete_msg", null);
                return obj();
            }
            case "forward_message": {
                checkTarget(team, user, type, target);
                ObjectNode message = forward(team, user, type, target, visibleMessage(team, user, q).get("msg_id").asLong());
                return obj("msg_id", message.get("msg_id"));
            }
            default:
                throw new Fail(State.INVALID_REQUEST);
        }
    }

    private void checkTarget(Team team, long user, String type, long target) {
        boolean member = "group".equals(type)
                ? state.groups.containsKey(target) && state.group(team, target).members.contains(user)
                : "user".equals(type) && team.members.containsKey(target);
        if (!member) {
            throw new Fail(State.TARGET_NOT_IN_TEAM);
        }
    }

    private ObjectNode visibleMessage(Team team, long user, JsonNode q) {
        ObjectNode message = state.findMessage(team, q.path("msg_id").asLong());
        if (message == null || !state.canSee(team, message, user)) {
            throw new Fail(State.INVALID_REQUEST);
        }
        return message;
    }

    private ObjectNode forward(Team team, long user, String type, long target, long msgId) {
        ObjectNode original = state.findMessage(team, msgId);
        if (original == null || !state.canSee(team, original, user)) {
            throw new Fail(State.INVALID_REQUEST);
        }
        String msgType = original.get("msg_type").asText().equals("msg_file") ? "msg_file" : "msg_text";
        ObjectNode message = state.addMessage(team, user, type, target, msgType, original.get("content").deepCopy());
        pushMessage(team, message, "evt_create_msg", null);
        return message;
    }

    private boolean starredBy(Team team, ObjectNode message, long user) {
        Set<Long> users = team.starredMessages.get(message.get("msg_id").asLong());
        return users != null && users.contains(user);
    }

    /** Text mentions are written as <@user|id|name>, or <@group|id|name> for everyone in the group. */
    private static boolean mentions(ObjectNode message, long user) {
        String content = message.get("content").asText("");
        return content.contains("<@user|" + user + "|") || message.get("target_type").asText().equals("group")
                && content.contains("<@group|");
    }

    private ObjectNode conversationPage(Team team, long user, JsonNode q, Predicate<ObjectNode> filter) {
        String type = q.path("target_type").asText();
        long target = q.path("target").asLong();
        return page(team, user, m -> state.inConversation(m, type, target, user) && filter.test(m), q);
    }

    /** The newest "count" visible messages older than last_msg_id (all when it is not positive), ascending. */
    private ObjectNode page(Team team, long user, Predicate<ObjectNode> filter, JsonNode q) {
        long last = q.path("last_msg_id").asLong();
        List<ObjectNode> matched = new ArrayList<>();
        for (ObjectNode message : team.messages) {
            if ((last <= 0 || message.get("msg_id").asLong() < last) && state.canSee(team, message, user)
                    && filter.test(message)) {
                matched.add(message);
            }
        }
        int from = Math.max(0, matched.size() - q.path("count").asInt(20));
        return obj("has_more", from > 0, "messages", state.messagesJson(team, matched.subList(from, matched.size()), user));
    }

    // ------------------------------------------------------------------------------- events

    private ObjectNode event(Team team, String type, long operator) {
        return obj("event_id", ++team.lastEvent, "op_type", type, "operator", operator, "created", State.now());
    }

    /** One event per recipient, whose target is its own conversation id (the peer for a direct message). */
    private void pushMessage(Team team, ObjectNode message, String type, WsApi.Conn except) {
        String targetType = message.get("target_type").asText();
        long sender = message.get("sender").asLong();
        for (long recipient : state.recipients(team, targetType, message.get("target").asLong(), sender)) {
            ObjectNode event = event(team, type, sender)
                    .put("target", State.conversationOf(message, recipient)).put("target_type", targetType)
                    .put("msg_id", message.get("msg_id").asLong());
            event.set("message", state.messageJson(team, message, recipient));
            ws.push(Collections.singletonList(recipient), APP_MESSAGE, team.id, except, event);
        }
    }

    /** A group change: its system message goes to the members, with the event that carries the group. */
    private void groupChanged(Team team, Group group, String type, long operator, String content, WsApi.Conn except) {
        ObjectNode message = state.addMessage(team, operator, "group", group.id, type, TextNode.valueOf(content));
        pushMessage(team, message, "evt_create_msg", except);
        Set<Long> members = new LinkedHashSet<>(group.members);
        for (long member : members) {
            ObjectNode event = event(team, type, operator).put("target", group.id).put("target_type", "group")
                    .put("group_id", group.id);
            event.set("group", state.groupJson(team, group, member));
            ws.push(Collections.singletonList(member), APP_MESSAGE, team.id, except, event);
        }
    }

    // ------------------------------------------------------------------------------ team-file

    private ObjectNode file(Team team, long user, String command, JsonNode q) {
        switch (command) {
            case "upload": {
                String uuid = q.path("uuid").asText("");
                if (uuid.isEmpty()) {
                    throw new Fail(State.INVALID_REQUEST);
                }
                State.StoredFile file = new State.StoredFile();
                file.team = team.id;
                state.files.put(uuid, file);
                String token = State.newToken();
                state.uploadTokens.put(token, uuid);
                return obj("token", token);
            }
            case "download": {
                ObjectNode message = state.findMessage(team, q.path("msg_id").asLong());
                JsonNode content = message == null ? null : message.get("content");
                if (content == null || !state.canSee(team, message, user) || !content.isObject()
                        || !state.files.containsKey(content.path("uuid").asText())) {
                    throw new Fail(State.INVALID_REQUEST);
                }
                String url = fileServer + "/d/f/" + team.id + "/" + content.get("uuid").asText();
                return obj("url", Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8)));
            }
            default:
                throw new Fail(State.INVALID_REQUEST);
        }
    }
}
