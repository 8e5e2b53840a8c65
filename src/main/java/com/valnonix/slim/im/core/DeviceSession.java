/*
 * Keeps the device-level account state for one host connection: the set of team/user pairs and at
 * most one mailbox profile. Both are refreshed from the wakeup reply on the "device-admin"
 * channel. Requests to join or create teams, add or delete mailboxes and list recommended teams
 * all go through that channel, and their callbacks update the same shared sets. Team sessions are
 * cached by team id and disposed together. Mailbox deletions are broadcast through a subject that
 * completes on dispose.
 */
package com.valnonix.slim.im.core;

import android.util.SparseArray;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valnonix.slim.common.helpers.ApiTransformer;
import com.valnonix.slim.common.models.im.CommandType;
import com.valnonix.slim.common.models.im.RecommendedTeam;
import com.valnonix.slim.common.models.im.TeamProfile;
import com.valnonix.slim.common.models.im.TeamUser;
import com.valnonix.slim.common.models.im.UserProfile;
import com.valnonix.slim.common.models.mail.MailboxEntity;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.im.core.di.ImCore;
import com.valnonix.slim.im.core.protocol.Channel;
import com.valnonix.slim.im.core.protocol.Host;
import com.valnonix.slim.mail.core.MailboxManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.NavigableSet;

import javax.inject.Inject;

import org.slf4j.Logger;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class DeviceSession extends SessionBase<DeviceSession> {

    @Inject
    protected ObjectMapper objectMapper;

    @Inject
    protected Logger logger;

    /**
     * Ordered by TeamUser's natural ordering, which must therefore be Comparable; elements that
     * compare equal are dropped. The first element is what the "current" user, team and team-user
     * getters return.
     */
    private final NavigableSet<TeamUser> teamUserProfiles = Sets.newTreeSet();
    /**
     * Holds at most one profile, because resolveMailboxes and addMailbox both clear it before
     * adding.
     */
    private final NavigableSet<MailboxProfile> mailboxProfiles = Sets.newTreeSet();
    /**
     * Keyed by team id. SparseArray keeps its keys in ascending order, so index 0 is the lowest
     * cached id.
     */
    private final SparseArray<TeamSession> cachedTeamSessions = new SparseArray<>(5);

    /**
     * Emits each mailbox profile that deleteMailbox removes while a team session is cached.
     */
    PublishSubject<MailboxProfile> mailboxDeleteSubject = PublishSubject.create();

    /**
     * Shared by joinTeam and createTeam. It reads "team" and "profile" from the reply, stamps the
     * user's id onto the team and adds the pair to teamUserProfiles. Where the new pair lands
     * depends on the set's ordering, so it does not necessarily become the current team.
     */
    private final Func1<JsonNode, TeamProfile> createOrJoinTeamCallback = new Func1<JsonNode, TeamProfile>() {
        @Override
        public TeamProfile call(JsonNode res) {
            TeamProfile newTeam = objectMapper.convertValue(res.get("team"), TeamProfile.class);
            UserProfile newUser = objectMapper.convertValue(res.get("profile"), UserProfile.class);

            TeamUser teamUser = new TeamUser();
            teamUser.team = newTeam;
            teamUser.team.userId = newUser.id;
            teamUser.user = newUser;

            teamUserProfiles.add(teamUser);
            return newTeam;
        }
    };

    private final Channel<JsonNode> channel;

    public DeviceSession(Host host) {

        // Registered with both ids 0, before injection. Only the passed-in host is needed for this
        // step.
        this.channel = host.registerChannel(0, 0, "device-admin");

        // objectMapper and logger stay null until this call, so nothing before it may use them.
        ImCore.Initializer.get().inject(this);
    }

    public boolean hasTeam() {
        return this.teamUserProfiles.size() > 0;
    }

    public boolean hasMailbox() {
        return this.mailboxProfiles.size() > 0;
    }

    /**
     * TreeSet.first() throws NoSuchElementException on an empty set, so check hasTeam() first. The
     * same applies to getCurrentTeam and getCurrentTeamUser.
     */
    public UserProfile getCurrentUser() {
        return this.teamUserProfiles.first().user;
    }

    public TeamProfile getCurrentTeam() {
        return this.teamUserProfiles.first().team;
    }

    /**
     * Returns the greatest element, which is also the only one given how the set is filled.
     * Returns null when the set is empty.
     */
    public MailboxProfile getDefaultMailbox() {
        return hasMailbox() ? mailboxProfiles.last() : null;
    }

    @Override
    protected ImmutableMap<String, Object> createWakeupData() {
        return null;
    }

    @Override
    protected Observable<DeviceSession> createWakeupObservable() {
        return wakeup(channel, new Func1<JsonNode, DeviceSession>() {
            @Override
            public DeviceSession call(JsonNode res) {
                // The channel is opened only once the wakeup reply arrives. Teams are then
                // refreshed before mailboxes.
                channel.open();

                resolveTeams(res);
                resolveMailboxes(res);
                return DeviceSession.this;
            }
        });
    }


    private void resolveMailboxes(JsonNode res) {
        List<MailboxProfile> mailboxProfiles = objectMapper.convertValue(res.get("mailboxes"),
                objectMapper.getTypeFactory().constructCollectionType(List.class, MailboxProfile.class));

        // Clearing before the size check means an empty "mailboxes" list leaves no default
        // mailbox. Only the first listed mailbox is kept.
        this.mailboxProfiles.clear();
        if (mailboxProfiles.size() > 0) {
            this.mailboxProfiles.add(mailboxProfiles.get(0));
        }
    }

    private void resolveTeams(JsonNode res) {
        List<TeamUser> profiles = objectMapper.convertValue(res.get("teams"),
                objectMapper.getTypeFactory().constructCollectionType(List.class, TeamUser.class));

        // Replaces the whole set. Cached team sessions for teams missing from the reply are left
        // in cachedTeamSessions.
        teamUserProfiles.clear();
        teamUserProfiles.addAll(profiles);
    }

    TeamUser getCurrentTeamUser() {
        return teamUserProfiles.first();
    }

    public TeamSession getCurrentTeamSession() {
        // Returns the session with the lowest cached team id, or null when none exists. For
        // example, after caching teams 7 and then 3, this returns team 3's session.
        return cachedTeamSessions.size() > 0 ? cachedTeamSessions.valueAt(0) : null;
    }

    TeamSession createTeamSession(TeamUser teamUserProfile) {
        TeamProfile teamProfile = teamUserProfile.team;
        // Reuses a cached session for the same team id, so repeated calls yield one TeamSession
        // per team. append is fast when the id exceeds every existing key; otherwise it still
        // inserts in sorted position.
        TeamSession teamSession = cachedTeamSessions.get(teamProfile.id);
        if (teamSession == null) {
            teamSession = new TeamSession(teamUserProfile);
            cachedTeamSessions.append(teamProfile.id, teamSession);
        }
        return teamSession;
    }

    public Observable<TeamProfile> joinTeam(TeamProfile team, String reason) {
        // Guava's ImmutableMap.of rejects null values, so a null reason throws
        // NullPointerException before any request is sent.
        ImmutableMap<String, Object> req = ImmutableMap.of("team_id", team.id, "reason", reason);
        return channel.request(CommandType.JoinTeam, req, createOrJoinTeamCallback);
    }

    public Observable<TeamProfile> createTeam(TeamProfile team) {
        // A null name, description or url likewise throws here, before the request is made.
        ImmutableMap<String, Object> req = ImmutableMap.of("team",
                ImmutableMap.of("name", team.name, "desc", team.description, "url", team.url));
        return channel.request(CommandType.CreateTeam, req, createOrJoinTeamCallback);

    }

    public Observable<MailboxProfile> addMailbox(final MailboxProfile mailboxProfile) {
        ImmutableMap<String, Object> req = ImmutableMap.of("mailbox", new MailboxEntity(mailboxProfile));
        return channel.request(CommandType.AddMailbox, req, new Func1<JsonNode, MailboxProfile>() {
            @Override
            public MailboxProfile call(JsonNode res) {
                // The server's "updated" value is converted and stored on the caller's own profile
                // object, which is then kept as the single mailbox.
                mailboxProfile.updatedTime = ApiTransformer.convertTimeInterval(res.get("updated").asLong());

                mailboxProfiles.clear(); // only one mailbox is kept at a time
                mailboxProfiles.add(mailboxProfile);
                return mailboxProfile;
            }
        });
    }

    public Observable<MailboxProfile> deleteMailbox(final String emailAddress) {
        // The lookup runs at subscribe time, not when this method is called. It matches the
        // address case-insensitively and delegates to the profile overload, passing the same
        // subscriber. When nothing matches, the subscriber gets an error instead.
        return Observable.create(new Observable.OnSubscribe<MailboxProfile>() {
            @Override
            public void call(Subscriber<? super MailboxProfile> subscriber) {
                MailboxProfile mailboxToDelete = null;
                for (MailboxProfile profile : mailboxProfiles) {
                    if (profile.address.equalsIgnoreCase(emailAddress)) {
                        mailboxToDelete = profile;
                        break;
                    }
                }

                if (mailboxToDelete != null) {
                    deleteMailbox(mailboxToDelete).subscribe(subscriber);
                } else {
                    subscriber.onError(new Throwable("account " + emailAddress + " not found!"));
                }
            }
        });
    }

    public Observable<MailboxProfile> deleteMailbox(final MailboxProfile mailboxProfile) {
        ImmutableMap<String, Object> req = ImmutableMap.of("mailbox",
                ImmutableMap.of("email_address", mailboxProfile.address));
        return channel.request(CommandType.DeleteMailbox, req, new Func1<JsonNode, MailboxProfile>() {
            @Override
            public MailboxProfile call(JsonNode res) {
                // Removal uses the set's comparison. A false result is only logged, and the
                // cleanup below still runs.
                boolean result = mailboxProfiles.remove(mailboxProfile);
                logger.info("remove mailbox '{}' result: {}", mailboxProfile.address, result);

                // Local mail data is cleared and the deletion announced only when a team session
                // is cached. The mailbox id is read before clear() runs and is narrowed to int for
                // MailboxManager.
                TeamSession teamSession = getCurrentTeamSession();
                if (teamSession != null) {
                    MailboxSession mailboxSession = teamSession.mailSession();
                    int mailBoxId = (int) mailboxSession.getMailboxId();
                    mailboxSession.clear();
                    teamSession.folderSession().clear();
                    MailboxManager.getInstance().deleteMailbox(mailBoxId);
                    mailboxDeleteSubject.onNext(mailboxProfile);
                }
                return mailboxProfile;
            }
        });
    }

    public Observable<List<RecommendedTeam>> getRecommendedTeams() {
        // Sends no payload. The "teams" array is mapped into an ImmutableList of RecommendedTeam.
        return channel.request(CommandType.GetRecommendedTeams,
                new Func1<JsonNode, List<RecommendedTeam>>() {
                    @Override
                    public List<RecommendedTeam> call(JsonNode res) {
                        return objectMapper.convertValue(res.get("teams"),
                                objectMapper.getTypeFactory().constructCollectionType(ImmutableList.class, RecommendedTeam.class));
                    }
                });
    }

    public PublishSubject<MailboxProfile> mailboxDelete() {
        return mailboxDeleteSubject;
    }

    @Override
    public void dispose() {
        super.dispose();

        // Each cached team session is disposed before the cache is emptied. Completing the subject
        // then ends every mailboxDelete() subscription.
        for (int i = 0; i < cachedTeamSessions.size(); i++) {
            TeamSession teamSession = cachedTeamSessions.valueAt(i);
            teamSession.dispose();
        }
        cachedTeamSessions.clear();
        mailboxDeleteSubject.onCompleted();
    }

    @Override
    public void close() {
        super.close();

        // Closes the channel after the base close. Unlike dispose, it leaves cached team sessions
        // alone.
        channel.close();
    }
}
