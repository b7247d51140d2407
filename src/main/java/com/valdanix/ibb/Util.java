package com.valdanix.ibb;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: a plain copy, and a decrypted copy of a profile file for sharing.
 */
public class Util {

    /**
     * dst is truncated and overwritten; both streams close even when a read or write throws,
     * leaving dst partly written.
     */
    public static void copy(String src, String dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] block = new byte[8192];
            int n;
            while ((n = in.read(block)) != -1) {
                out.write(block, 0, n);
            }
        }
    }

    /**
     * Decrypts filesDir/userid/fileName, in the length-prefixed form that RawViewerActivity shows
     * (DataStore.getRawData), into destPath, making the destination's folders as needed.
     */
    public static void copyEncryptedToCache(AESEncrypter aesEncrypter, String userid, Context context, String fileName, String destPath) throws Exception {
        File source = new File(context.getFilesDir(), userid + "/" + fileName);
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        byte[] data = DataStore.getRawData(aesEncrypter, context, source);
        // Nothing has been written to dest when this throws; only its folders may have been made.
        if (data == null) throw new IOException("cannot decrypt " + fileName);
        try (OutputStream out = new FileOutputStream(dest)) {
            out.write(data);
        }
    }
}
