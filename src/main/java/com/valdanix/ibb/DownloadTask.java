/*
 * Abstract AsyncTask base: Integer parameters, String progress, byte-array result.
 */
package com.valdanix.ibb;

import android.os.AsyncTask;

public abstract class DownloadTask extends AsyncTask<Integer, String, byte[]> {}
