/*
 * Upgrade helper that, unlike DevOpenHelper, keeps existing tables and only creates the
 * NpiProvider table when it is absent.
 */
package com.valdanix.ibb.database;

import android.content.Context;

public class MyOpenHelper extends DaoMaster.DevOpenHelper {

    public MyOpenHelper(Context context, String name) {
        super(context, name);

    }

    @Override
    public void onUpgrade(org.greenrobot.greendao.database.Database db, int oldVersion, int newVersion) {
        // The ifNotExists flag makes each createTable call do nothing once the table exists.
        if (newVersion >= 20) {
            NpiProviderDao.createTable(db, true); //creates the table if it does not exist
        }
        NpiProviderDao.createTable(db, true);
    }
}
