/*
 * A package-private helper that keeps the SharedPreferences passed to its constructor in a private
 * field.
 */
package com.valdanix.ibb.util;

import android.content.SharedPreferences;

class EncryptorUtils {

    private SharedPreferences usersSharedPrefs;

    public EncryptorUtils(SharedPreferences usersSharedPrefs) {
        this.usersSharedPrefs = usersSharedPrefs;
    }

    public void initEncrypter() {

    }

    public void email() {

    }
}
