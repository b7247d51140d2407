/*
 * Abstract AsyncTask base that keeps the DaoHelper passed to its constructor for subclasses to
 * use.
 */
package com.valdanix.ibb.database;

import android.os.AsyncTask;

public abstract class BaseLoadingTask extends AsyncTask {
    public DaoHelper daoHelper;

    public BaseLoadingTask(DaoHelper dao) {
        daoHelper = dao;
    }

}
