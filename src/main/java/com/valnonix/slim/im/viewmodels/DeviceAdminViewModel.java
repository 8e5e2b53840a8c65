/*
 * Backs device-level account setup: fetching recommended teams, creating or joining a team and
 * registering a mailbox, each by delegating to the DeviceSession given at construction. Join and
 * finish actions from the UI are pushed into PublishSubjects as one-item Observables and flattened
 * with switchOnNext. A screen must therefore subscribe to actionTeamJoin or
 * actionTeamFinishCreation before the action fires, because a PublishSubject does not replay
 * earlier items. unSubscribe completes all five subjects, after which pushed actions are no longer
 * delivered.
 */
package com.valnonix.slim.im.viewmodels;

import com.valnonix.slim.common.models.im.RecommendedTeam;
import com.valnonix.slim.common.models.im.TeamProfile;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.im.common.provider.HostAuth;
import com.valnonix.slim.im.core.DeviceSession;
import com.valnonix.slim.mail.core.Mailbox;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

public class DeviceAdminViewModel extends ReactiveViewModel {

    private final PublishSubject<Observable<?>> actionCreateTeamSubject = PublishSubject.create();

    private final PublishSubject<Observable<?>> createTeamSubject = PublishSubject.create();

    private final PublishSubject<Observable<?>> joinTeamSubject = PublishSubject.create();

    private final PublishSubject<Observable<RecommendedTeam>> actionJoinTeamSubject = PublishSubject.create();

    private final PublishSubject<Observable<TeamProfile>> actionTeamFinishSubject = PublishSubject.create();

    private final DeviceSession deviceSession;


    /**
     * Pairs the recommended teams with whether any of them was recommended because of the domain.
     */
    public interface RecommendedTeamResult {
        List<RecommendedTeam> recommendedTeams();
        boolean hasDomainTeam();
    }

    public DeviceAdminViewModel(DeviceSession deviceSession) {
        super();
        this.deviceSession = deviceSession;
    }

    public Observable<RecommendedTeamResult> getRecommendedTeams() {
        return deviceSession.getRecommendedTeams().map(teams ->
                new RecommendedTeamResult() {
                    @Override
                    public List<RecommendedTeam> recommendedTeams() {
                        return teams;
                    }

                    @Override
                    public boolean hasDomainTeam() {
                        // Recomputed on each call by scanning for the first reason equal to
                        // "team_domain": for reasons ["invited", "team_domain"] the loop stops at
                        // the second entry and returns true, and an empty list returns false.
                        boolean hasDomainTeam = false;
                        for(RecommendedTeam team : teams) {
                            if (team.reason.equals("team_domain")) {
                                hasDomainTeam = true;
                                break;
                            }
                        }
                        return hasDomainTeam;
                    }
                }
        );
    }

    public Observable<TeamProfile> createTeam(TeamProfile team) { return deviceSession.createTeam(team); }

    /**
     * Copies the address, display name, protocol enum name and both server settings into a
     * MailboxProfile. The value emitted is the caller's own Mailbox, not what the session returns,
     * and it is delivered on the Android main thread.
     */
    public Observable<Mailbox> addMailbox(Mailbox mailbox, String provider) {
        MailboxProfile mail = new MailboxProfile();
        mail.address = mailbox.getMailbox();
        mail.displayName = mailbox.getName();
        mail.protocol = mailbox.getType().name();
        mail.provider = provider;
        HostAuth recvAuth = new HostAuth();
        recvAuth.setAddress(mailbox.getReceiveServer());
        recvAuth.setPort(mailbox.getReceivePort());
        recvAuth.setFlags(getFlagFromConnectionType(mailbox.getReceiveConnectionType()));
        mail.setRecvAuth(recvAuth);
        HostAuth sendAuth = new HostAuth();
        sendAuth.setAddress(mailbox.getSendServer());
        sendAuth.setPort(mailbox.getSendPort());
        sendAuth.setFlags(getFlagFromConnectionType(mailbox.getSendConnectionType()));
        mail.setSendAuth(sendAuth);
        return deviceSession.addMailbox(mail).map(m -> mailbox).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Maps Ssl, Tls and StartTls to their HostAuth flag; any other connection type falls through
     * to FLAG_NONE.
     */
    private int getFlagFromConnectionType(Mailbox.ConnectionType type) {
        int flag = HostAuth.FLAG_NONE;
        switch (type) {
            case Ssl:
                flag = HostAuth.FLAG_SSL;
                break;
            case Tls:
                flag = HostAuth.FLAG_TLS;
                break;
            case StartTls:
                flag = HostAuth.FLAG_STARTTLS;
                break;
            default:
                break;
        }
        return flag;
    }

    public void actionJoinTeam(RecommendedTeam recommendedTeam)
    {
        // Wrapped in a one-item Observable so actionTeamJoin can flatten it with switchOnNext;
        // once unSubscribe has completed the subject, this push reaches no one.
        actionJoinTeamSubject.onNext(Observable.just(recommendedTeam));
    }

    public Observable<RecommendedTeam> actionTeamJoin() {
        return Observable.switchOnNext(actionJoinTeamSubject);
    }

    /**
     * Sends the recommendation's team together with its reason; no observeOn is applied here,
     * unlike addMailbox.
     */
    public Observable<TeamProfile> joinTeam(RecommendedTeam team) {
        return deviceSession.joinTeam(team.team, team.reason);
    }

    public void actionTeamFinish(TeamProfile team)
    {
        actionTeamFinishSubject.onNext(Observable.just(team));
    }

    public Observable<TeamProfile> actionTeamFinishCreation() {
        return Observable.switchOnNext(actionTeamFinishSubject);
    }

    @Override
    public void subscribe() {
    }

    @Override
    public void unSubscribe() {
        // Completing the outer subjects lets each switchOnNext stream complete, since every inner
        // Observable.just has already completed.
        actionCreateTeamSubject.onCompleted();
        joinTeamSubject.onCompleted();
        actionTeamFinishSubject.onCompleted();
        createTeamSubject.onCompleted();
        actionJoinTeamSubject.onCompleted();
    }
}
