package com.valdanix.ibb.database;

import java.util.Map;

import m5.c_2;

import q5.a_2;

@SuppressWarnings("unused")
public class DaoSession extends c_2 {

	private final CptDao cptDao;
	private final NpiProviderDao npiProviderDao;

	private final q5.a_2 cptDaoConfig;
	private final q5.a_2 npiProviderDaoConfig;

	/**
	 * Copies each registered config so that this session's type setting does not change the shared
	 * map.
	 */
	public DaoSession(o5.a_2 db, p5.c_2 type, Map<Class<? extends m5.a_2<?, ?>>, q5.a_2> daoConfigMap) {
		super(db);

		cptDaoConfig = new q5.a_2(daoConfigMap.get(CptDao.class));
		cptDaoConfig.a(type);

		npiProviderDaoConfig = new q5.a_2(daoConfigMap.get(NpiProviderDao.class));
		npiProviderDaoConfig.a(type);

		cptDao = new CptDao(cptDaoConfig, this);
		npiProviderDao = new NpiProviderDao(npiProviderDaoConfig, this);

		registerDao(Cpt.class, cptDao);
		registerDao(NpiProvider.class, npiProviderDao);
	}

	/**
	 * Clears the per-DAO maps only where they exist; the database itself is untouched.
	 */
	public void clear() {
		if (cptDaoConfig.m != null) {
			cptDaoConfig.m.clear();
		}
		if (npiProviderDaoConfig.m != null) {
			npiProviderDaoConfig.m.clear();
		}
	}

	public CptDao getCptDao() {
		return cptDao;
	}

	public NpiProviderDao getNpiProviderDao() {
		return npiProviderDao;
	}

}
