/*
 * Holds one DAO per entity for a single session, each built on its own copy of the master's
 * DaoConfig. Because the configs are copied, sessions do not share identity scopes. Entity classes
 * are registered with their DAOs so the base session can route generic calls by entity type.
 */
package com.valdanix.ibb.database;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

@SuppressWarnings("unused")
public class DaoSession extends AbstractDaoSession {

	private final CptDao cptDao;
	private final NpiProviderDao npiProviderDao;

	private final DaoConfig cptDaoConfig;
	private final DaoConfig npiProviderDaoConfig;

	public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
		super(db);

		// The config is copied before initIdentityScope so the scope type chosen for this session
		// does not alter the master's template config.
		cptDaoConfig = new DaoConfig(daoConfigMap.get(CptDao.class));
		cptDaoConfig.initIdentityScope(type);

		npiProviderDaoConfig = new DaoConfig(daoConfigMap.get(NpiProviderDao.class));
		npiProviderDaoConfig.initIdentityScope(type);

		cptDao = new CptDao(cptDaoConfig, this);
		npiProviderDao = new NpiProviderDao(npiProviderDaoConfig, this);

		registerDao(Cpt.class, cptDao);
		registerDao(NpiProvider.class, npiProviderDao);
	}

	/**
	 * Empties the cached entities; a scope is null when the session was built with
	 * IdentityScopeType.None, which is why each is checked first.
	 */
	public void clear() {
		if (cptDaoConfig.getIdentityScope() != null) {
			cptDaoConfig.getIdentityScope().clear();
		}
		if (npiProviderDaoConfig.getIdentityScope() != null) {
			npiProviderDaoConfig.getIdentityScope().clear();
		}
	}

	public CptDao getCptDao() {
		return cptDao;
	}

	public NpiProviderDao getNpiProviderDao() {
		return npiProviderDao;
	}

}
