/*
 * Abstract base that pairs a Context with a DaoSession; subclasses decide whether their data is
 * already converted and how to store it.
 */
package com.valdanix.ibb.database;

import android.content.Context;

public abstract class DaoHelper {

    public DaoSession daoSession;
    public Context context;

    public DaoHelper(Context ctx, DaoSession daoSess) {
        context = ctx;
        daoSession = daoSess;
    }

    abstract public boolean alreadyConverted();

    abstract public void store();
}
