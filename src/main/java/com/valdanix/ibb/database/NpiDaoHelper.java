package com.valdanix.ibb.database;

import android.content.Context;
import android.support.v4.media.a_2;
import android.support.v4.media.b_2;
import android.util.Log;

import o5.d_2;

import r5.f_2;

public class NpiDaoHelper extends DaoHelper {
	private static final String TAG = "NpiDaoHelper";

	public NpiDaoHelper(Context ctx, DaoSession daoSess) {
		super(ctx, daoSess);
	}

	@Override
	public void store() {
	}

	@Override
	public boolean alreadyConverted() {
		return false;
	}

	/**
	 * The insert runs between begin and end calls, and errors are only logged, so the caller
	 * cannot tell whether it failed.
	 */
	public void addUpdateProvider(NpiProvider npi) {

		DaoSession daoSession = this.daoSession;
		try {
			((d_2) daoSession.getNpiProviderDao().getDatabase()).a();
			daoSession.getNpiProviderDao().insertOrReplaceInTx(npi);
			((d_2) daoSession.getNpiProviderDao().getDatabase()).q();
		} catch (Exception e) {
			Log.i(TAG, "error writing to daoSession. npi provider e=" + e.getMessage());
		} finally {
			// Ends the transaction whenever one is still open, including after an exception.
			if (((d_2) daoSession.getNpiProviderDao().getDatabase()).k()) {
				((d_2) daoSession.getNpiProviderDao().getDatabase()).e();
			}
		}
	}

	/**
	 * Returns null when there is no match or the query throws.
	 */
	public NpiProvider getNpiProvider(String npiCode) {
		NpiProvider np = null;
		f_2<NpiProvider> qb = null;
		try {
			qb = this.daoSession.getNpiProviderDao().queryBuilder();
			qb.b(NpiProviderDao.Properties.NpiCode.a(npiCode));
			np = (NpiProvider) qb.a().b();
		} catch (Exception e) {
			String errorMessage = "exception calling getNpiProvider ";
			a_2.w(e, b_2.o(errorMessage), TAG);
		}
		return np;
	}

}
