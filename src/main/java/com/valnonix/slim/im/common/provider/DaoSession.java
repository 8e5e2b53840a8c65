/*
 * Builds one AccountDao and one HostAuthDao that share this session's database. Each DAO gets a
 * clone of its DaoConfig from daoConfigMap, so the identity scope that initIdentityScope creates
 * belongs to this session alone; clear empties both of these caches.
 */
package com.valnonix.slim.im.common.provider;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig accountDaoConfig;
    private final DaoConfig hostAuthDaoConfig;

    private final AccountDao accountDao;
    private final HostAuthDao hostAuthDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // daoConfigMap must hold an entry for each DAO class, or get returns null and the clone
        // call throws NullPointerException.
        accountDaoConfig = daoConfigMap.get(AccountDao.class).clone();
        accountDaoConfig.initIdentityScope(type);

        hostAuthDaoConfig = daoConfigMap.get(HostAuthDao.class).clone();
        hostAuthDaoConfig.initIdentityScope(type);

        accountDao = new AccountDao(accountDaoConfig, this);
        hostAuthDao = new HostAuthDao(hostAuthDaoConfig, this);

        // Registering maps each entity class to its DAO, so the session's generic entity methods
        // can find the right one.
        registerDao(Account.class, accountDao);
        registerDao(HostAuth.class, hostAuthDao);
    }
    
    public void clear() {
        accountDaoConfig.getIdentityScope().clear();
        hostAuthDaoConfig.getIdentityScope().clear();
    }

    public AccountDao getAccountDao() {
        return accountDao;
    }

    public HostAuthDao getHostAuthDao() {
        return hostAuthDao;
    }

}
