/*
 * Drives account setup against the remote AccountService and the local account table through the
 * DAO session, both taken from the AccountManager. Remote calls return Rx Observables.
 * Registration and mailbox-profile creation turn a nonzero result code into a MessagingException
 * error. The createAccount methods store an Account carrying the terminal id, token and
 * FLAG_TOKEN_VERIFIED, first deleting stored rows with the same email address. setPassword loads a
 * stored account by id and marks it with FLAG_HAS_PASSWORD once the server responds.
 */
package com.valnonix.slim.im.viewmodels;

import com.valnonix.slim.common.models.im.MessagingException;
import com.valnonix.slim.common.models.mail.MailboxProfile;
import com.valnonix.slim.im.account.AccountActivateRequest;
import com.valnonix.slim.im.account.AccountCreateRequest;
import com.valnonix.slim.im.account.AccountManager;
import com.valnonix.slim.im.account.AccountRegisterRequest;
import com.valnonix.slim.im.account.AccountService;
import com.valnonix.slim.im.account.ApiResponse;
import com.valnonix.slim.im.account.DeviceResponse;
import com.valnonix.slim.im.account.SetPasswordRequest;
import com.valnonix.slim.im.common.provider.Account;
import com.valnonix.slim.im.common.provider.AccountDao;
import com.valnonix.slim.im.common.provider.DaoSession;

import rx.Observable;
import rx.Subscriber;

public class AccountAdminViewModel extends ReactiveViewModel {

    final AccountService accountService;
    final DaoSession daoService;

    /**
     * The parameter named accountService is the AccountManager; only its service and DAO session
     * are kept.
     */
    public AccountAdminViewModel(AccountManager accountService) {
        this.accountService = accountService.accountService();
        this.daoService = accountService.daoService();
    }

    /**
     * No listeners or subscriptions are held, so both lifecycle hooks are empty.
     */
    @Override
    public void subscribe() {

    }

    @Override
    public void unSubscribe() {

    }

    /**
     * Returns the server's DeviceResponse unchanged; storing the account takes a separate call to
     * createAccount(address, deviceResponse).
     */
    public Observable<DeviceResponse> activateAccount(String address, String activeCode) {
        return accountService.activateAccount(
            new AccountActivateRequest(address, activeCode)
        );
    }

    public Observable<ApiResponse> registerAccount(String address, String password) {
        return accountService.registerAccount(new AccountRegisterRequest(address, password))
            .flatMap(ar -> {
                // A result of 0 passes the response through; any other code ends the stream with a
                // MessagingException carrying that code.
                long result = ar.result;
                if (result == 0)
                    return Observable.just(ar);
                else
                    return Observable.error(new MessagingException(result));
            });
    }

    /**
     * Runs synchronously, so the delete and insert happen on the caller's thread.
     */
    public Account createAccount(String address, DeviceResponse deviceResponse) {
        Account account = new Account();
        account.setEmailAddress(address);
        account.setTid(deviceResponse.terminalId);
        account.setTstoken(deviceResponse.tsToken);
        account.setFlags(Account.FLAG_TOKEN_VERIFIED);

        // Removing rows with the same address first means re-activating an address replaces its
        // row instead of adding a second one; cached entity objects are not detached.
        daoService.getAccountDao()
            .queryBuilder()
            .where(
                AccountDao.Properties.EmailAddress.eq(address)
            )
            .buildDelete()
            .executeDeleteWithoutDetachingEntities();

        daoService.getAccountDao().insert(account);

        return account;
    }

    public Observable<Account> createAccount(MailboxProfile mailboxProfile) {
        return accountService.createAccount(new AccountCreateRequest(mailboxProfile))
            .flatMap(accountResponse -> {
                // The database write sits inside Observable.create, so it happens only on
                // subscription and on the stream's thread; on a nonzero result nothing is written
                // and the error carries the code.
                return Observable.create((Subscriber<? super Account> subscriber) -> {
                    if (accountResponse.result == 0) {
                        Account account = new Account();
                        account.setEmailAddress(mailboxProfile.address);
                        account.setTid(accountResponse.terminalId);
                        account.setTstoken(accountResponse.tsToken);
                        account.setFlags(Account.FLAG_TOKEN_VERIFIED);

                        daoService.getAccountDao()
                            .queryBuilder()
                            .where(
                                AccountDao.Properties.EmailAddress.eq(mailboxProfile.address)
                            )
                            .buildDelete()
                            .executeDeleteWithoutDetachingEntities();

                        daoService.getAccountDao().insert(account);
                        subscriber.onNext(account);
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new MessagingException(accountResponse.result));
                    }
                });
            });
    }

    public Observable<ApiResponse> setPassword(long userAccountId, String password) {
        // The account is loaded when setPassword is called, before anyone subscribes to the
        // returned stream.
        Account account = daoService.getAccountDao().load(userAccountId);
        return accountService.setPassword(
            new SetPasswordRequest(account.getTid(), account.getTstoken(), password)
        ).map(apiResponse -> {
            // The flag is stored only after the server emits a response; an error from the call
            // skips it.
            setAccountFlag(account, Account.FLAG_HAS_PASSWORD);
            return apiResponse;
        });
    }

    public Observable<ApiResponse> resetPassword(String emailAddress) {
        return accountService.resetUserPassword(emailAddress);
    }

    /**
     * ORs the flag into the existing bits, so earlier flags such as FLAG_TOKEN_VERIFIED stay set
     * and repeating the same flag changes nothing.
     */
    private void setAccountFlag(Account account, int flag) {
        AccountDao accountDao = daoService.getAccountDao();
        account.setFlags(account.getFlags() | flag);
        accountDao.update(account);
    }
}
