package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in messaging server: the in-memory state shared by the REST and WebSocket sides (accounts,
 * devices, teams, groups, messages, files) and the JSON views the client reads. Callers hold the
 * lock of this object. User ids count from 1, group ids from 10000, so the two never meet.
 */
final class State {
    static final ObjectMapper JSON = new ObjectMapper();

    // Result codes of common/models/im/MessagingException.
    static final long INVALID_REQUEST = 100002L, PERMISSION_DENIED = 100004L, USER_EXISTS = 110004L,
            BAD_TOKEN = 110008L, EMAIL_NOT_EXIST = 110011L, ACTIVATED = 110013L, INVALID_PASSWORD = 110066L,
            INVALID_DEVICE = 120001L, GROUP_CANNOT_JOIN = 130002L, TEXT_EMPTY = 140001L,
            TARGET_NOT_IN_TEAM = 140003L, TEAM_NOT_EXIST = 151004L, ALREADY_MEMBER = 151009L;

    /** A request the server refuses, with the result code the client shows. */
    static final class Fail extends RuntimeException {
        final long code;

        Fail(long code) {
            super("result " + code);
            this.code = code;
        }
    }

    static final class User {
        long id;
        String email;
        String password;
        String validationToken;
        boolean active;
        ObjectNode profile;
        ObjectNode mailbox;
    }

    static final class Team {
        int id;
        long creator;
        long premier;
        long lastEvent;
        ObjectNode profile;
        final Map<Long, String> members = new LinkedHashMap<>();
        final Set<String> invited = new HashSet<>();
        final List<ObjectNode> messages = new ArrayList<>();
        final Map<Long, Set<Long>> starredMessages = new HashMap<>();
        final Map<Long, Set<String>> starredConversations = new HashMap<>();
        final Map<String, Long> lastRead = new HashMap<>();
    }

    static final class Group {
        long id;
        ObjectNode profile;
        final Set<Long> members = new LinkedHashSet<>();
    }

    static final class Device {
        long tid;
        String token;
        long user;
    }

    static final class StoredFile {
        int team;
        String name;
        String type;
        byte[] data;
    }

    final Map<String, User> usersByEmail = new HashMap<>();
    final Map<Long, User> users = new HashMap<>();
    final Map<Long, Device> devices = new HashMap<>();
    final Map<Integer, Team> teams = new LinkedHashMap<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new HashMap<>();
    final Map<String, String> uploadTokens = new HashMap<>();
    private long nextUser = 1, nextTid = 1000, nextGroup = 10000, nextMessage = 1;
    private int nextTeam = 1;

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static ObjectNode obj(Object... keyValues) {
        ObjectNode node = JSON.createObjectNode();
        for (int i = 0; i < keyValues.length; i += 2) {
            node.set((String) keyValues[i], JSON.valueToTree(keyValues[i + 1]));
        }
        return node;
    }

    // ---------------------------------------------------------------------------------- accounts

    User createUser(String email, String password) {
        if (usersByEmail.containsKey(email)) {
            throw new Fail(USER_EXISTS);
        }
        User user = new User();
        user.id = nextUser++;
        user.email = email;
        user.password = password;
        // Nine characters in capitals, as the app's invite-code form (TokenVerifyFormView) takes them.
        user.validationToken = newToken().substring(0, 9).toUpperCase();
        user.profile = obj("user_id", user.id, "nickname", email.split("@")[0], "email", email, "avatar", "",
                "phone_number", "", "first_name", "", "last_name", "", "job_role", "", "updated", now());
        usersByEmail.put(email, user);
        users.put(user.id, user);
        return user;
    }

    User user(String email) {
        User user = email == null ? null : usersByEmail.get(email);
        if (user == null) {
            throw new Fail(EMAIL_NOT_EXIST);
        }
        return user;
    }

    Device addDevice(User user) {
        Device device = new Device();
        device.tid = nextTid++;
        device.token = newToken();
        device.user = user.id;
        devices.put(device.tid, device);
        return device;
    }

    Device device(long tid, String token) {
        Device device = devices.get(tid);
        if (device == null || !device.token.equals(token)) {
            throw new Fail(INVALID_DEVICE);
        }
        return device;
    }

    // ---------------------------------------------------------------------------- teams, groups

    Team team(long id) {
        Team team = teams.get((int) id);
        if (team == null) {
            throw new Fail(TEAM_NOT_EXIST);
        }
        return team;
    }

    Team createTeam(User creator, String name, String description, String url) {
        Team team = new Team();
        team.id = nextTeam++;
        team.creator = creator.id;
        team.profile = obj("team_id", team.id, "name", name, "description", description, "url", url, "updated", now());
        teams.put(team.id, team);
        team.premier = createGroup(team, creator.id, name, "premier", description).id;
        team.members.put(creator.id, "admin");
        return team;
    }

    /** The reason the user may join the team, or null: an invitation, or the creator's mail domain. */
    String joinReason(Team team, User user) {
        if (team.invited.contains(user.email)) {
            return "invitation";
        }
        String creatorMail = users.get(team.creator).email;
        return domain(creatorMail).equals(domain(user.email)) ? "team_domain" : null;
    }

    private static String domain(String email) {
        return email.substring(email.indexOf('@') + 1).toLowerCase();
    }

    Group createGroup(Team team, long creator, String name, String type, String description) {
        Group group = new Group();
        group.id = nextGroup++;
        group.profile = obj("group_id", group.id, "name", name, "team_id", team.id, "group_type", type,
                "desc", description, "creator", creator, "created", now(), "updated", now());
        group.members.add(creator);
        groups.put(group.id, group);
        return group;
    }

    Group group(Team team, long id) {
        Group group = groups.get(id);
        if (group == null || group.profile.get("team_id").asInt() != team.id) {
            throw new Fail(INVALID_REQUEST);
        }
        return group;
    }

    List<Group> groupsOf(Team team) {
        List<Group> result = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.profile.get("team_id").asInt() == team.id) {
                result.add(group);
            }
        }
        return result;
    }

    static boolean isPublic(Group group) {
        return !"private".equals(group.profile.get("group_type").asText());
    }

    /** Private groups are seen by their members only. */
    static boolean visible(Group group, long user) {
        return isPublic(group) || group.members.contains(user);
    }

    // ------------------------------------------------------------------------------ JSON views

    ObjectNode userJson(long id) {
        return users.get(id).profile.deepCopy();
    }

    ObjectNode teamJson(Team team, long user) {
        return team.profile.deepCopy().put("user_id", user).put("role", team.members.get(user));
    }

    ObjectNode groupJson(Team team, Group group, long user) {
        return group.profile.deepCopy().put("is_member", group.members.contains(user))
                .put("n_members", group.members.size())
                .put("starred", isStarred(team, user, "group", group.id));
    }

    ObjectNode profileJson(Team team, String type, long target, long user) {
        return "group".equals(type) ? groupJson(team, group(team, target), user) : userJson(target);
    }

    boolean isStarred(Team team, long user, String type, long target) {
        Set<String> starred = team.starredConversations.get(user);
        return starred != null && starred.contains(type + ":" + target);
    }

    /** The message as one user sees it: its own star, and a comment's parent. */
    ObjectNode messageJson(Team team, ObjectNode message, long user) {
        ObjectNode view = message.deepCopy();
        Set<Long> starredBy = team.starredMessages.get(message.get("msg_id").asLong());
        view.put("starred", starredBy != null && starredBy.contains(user));
        if (message.has("parent_msg_id")) {
            ObjectNode parent = findMessage(team, message.get("parent_msg_id").asLong());
            if (parent != null) {
                view.set("parent_msg", messageJson(team, parent, user));
            }
        }
        return view;
    }

    ArrayNode messagesJson(Team team, List<ObjectNode> messages, long user) {
        ArrayNode array = JSON.createArrayNode();
        for (ObjectNode message : messages) {
            array.add(messageJson(team, message, user));
        }
        return array;
    }

    // ------------------------------------------------------------------------ messages, reading

    ObjectNode addMessage(Team team, long sender, String type, long target, String msgType, JsonNode content) {
        ObjectNode message = obj("msg_id", nextMessage++, "msg_type", msgType, "sender", sender, "target", target,
                "target_type", type, "created", now(), "status", "normal", "hilighted", false);
        message.set("content", content);
        team.messages.add(message);
        return message;
    }

    ObjectNode findMessage(Team team, long id) {
        for (ObjectNode message : team.messages) {
            if (message.get("msg_id").asLong() == id) {
                return message;
            }
        }
        return null;
    }

    /** The conversation id of a message for one user: the group, or for a direct message the peer. */
    static long conversationOf(ObjectNode message, long user) {
        long target = message.get("target").asLong();
        long sender = message.get("sender").asLong();
        return "user".equals(message.get("target_type").asText()) && target == user ? sender : target;
    }

    boolean canSee(Team team, ObjectNode message, long user) {
        long target = message.get("target").asLong();
        if ("group".equals(message.get("target_type").asText())) {
            Group group = groups.get(target);
            return group != null && group.members.contains(user);
        }
        return target == user || message.get("sender").asLong() == user;
    }

    boolean inConversation(ObjectNode message, String type, long target, long user) {
        return message.get("target_type").asText().equals(type) && conversationOf(message, user) == target
                && ("group".equals(type) || message.get("target").asLong() == user
                    || message.get("sender").asLong() == user);
    }

    /** The users a message of this conversation goes to. */
    Set<Long> recipients(Team team, String type, long target, long sender) {
        if ("group".equals(type)) {
            return new LinkedHashSet<>(group(team, target).members);
        }
        Set<Long> result = new LinkedHashSet<>();
        result.add(sender);
        result.add(target);
        return result;
    }

    ObjectNode lastMessage(Team team, String type, long target, long user) {
        for (int i = team.messages.size() - 1; i >= 0; i--) {
            ObjectNode message = team.messages.get(i);
            if (inConversation(message, type, target, user)) {
                return message;
            }
        }
        return null;
    }

    /** {profile, message, unread_msg_count, last_read_msg_id} of one conversation for one user. */
    ObjectNode conversationJson(Team team, String type, long target, long user) {
        long lastRead = team.lastRead.getOrDefault(user + ":" + type + ":" + target, 0L);
        int unread = 0;
        for (ObjectNode message : team.messages) {
            if (inConversation(message, type, target, user) && message.get("msg_id").asLong() > lastRead
                    && message.get("sender").asLong() != user) {
                unread++;
            }
        }
        ObjectNode info = obj("profile", profileJson(team, type, target, user),
                "unread_msg_count", unread, "last_read_msg_id", lastRead);
        ObjectNode last = lastMessage(team, type, target, user);
        if (last != null) {
            info.set("message", messageJson(team, last, user));
        }
        return info;
    }

    /** The user's conversations, newest last message first: joined groups and direct-message peers. */
    List<ObjectNode> conversations(Team team, long user) {
        Map<String, ObjectNode> latest = new LinkedHashMap<>();
        for (int i = team.messages.size() - 1; i >= 0; i--) {
            ObjectNode message = team.messages.get(i);
            if (canSee(team, message, user)) {
                String key = message.get("target_type").asText() + ":" + conversationOf(message, user);
                if (!latest.containsKey(key)) {
                    latest.put(key, message);
                }
            }
        }
        List<ObjectNode> result = new ArrayList<>();
        for (String key : latest.keySet()) {
            String[] parts = key.split(":");
            result.add(conversationJson(team, parts[0], Long.parseLong(parts[1]), user));
        }
        return result;
    }
}
