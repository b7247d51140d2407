/*
 * Stores and looks up NpiProvider rows through the session's NpiProviderDao; store does nothing
 * and alreadyConverted always reports false. Errors are logged instead of thrown, so a failed
 * write gives the caller no signal and a failed read returns null.
 */
package com.valdanix.ibb.database;

import android.content.Context;
import android.util.Log;

import org.greenrobot.greendao.query.QueryBuilder;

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

	public void addUpdateProvider(NpiProvider npi) {

		try {
			// The write is committed only if setTransactionSuccessful is reached; an exception
			// skips that call, so endTransaction rolls the write back.
			daoSession.getNpiProviderDao().getDatabase().beginTransaction();
			daoSession.getNpiProviderDao().insertOrReplaceInTx(npi);
			daoSession.getNpiProviderDao().getDatabase().setTransactionSuccessful();
		} catch (Exception e) {
			Log.i(TAG, "error writing to daoSession. npi provider e=" + e.getMessage());
		} finally {
			// The transaction is ended only while one is open, so a failure inside
			// beginTransaction does not lead to an unmatched end.
			if (daoSession.getNpiProviderDao().getDatabase().inTransaction()) {
				daoSession.getNpiProviderDao().getDatabase().endTransaction();
			}
		}
	}

	public NpiProvider getNpiProvider(String npiCode) {
		NpiProvider np = null;
		QueryBuilder<NpiProvider> qb = null;
		try {
			qb = this.daoSession.getNpiProviderDao().queryBuilder();
			qb.where(NpiProviderDao.Properties.NpiCode.eq(npiCode));
			// Returns null when no provider has this code, or when the query throws, for example
			// on more than one match.
			np = qb.build().unique();
		} catch (Exception e) {
			String errorMessage = "exception calling getNpiProvider ";
			Log.w(TAG, errorMessage + e.getMessage());
		}
		return np;
	}

}
