/*
 * Round-trips data through each of DataStore's encrypted forms: a per-user file, a settings map, a
 * plain file, and a Base64 string. Each test checks that the data reads back unchanged and, for
 * the file and the string, that the plaintext marker does not appear in the output. The last test
 * shows that a second encrypter with another key can encrypt and decrypt alongside the first
 * without changing what the first one reads. Files go to the Robolectric application's files
 * folder.
 */
package com.valdanix.ibb.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.valdanix.ibb.AESEncrypter;
import com.valdanix.ibb.DataStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** DataStore's encrypted files and strings, written and read back with AESEncrypter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncryptedStoreTest {

    /**
     * The name inside serves as the plaintext marker that the tests look for in the encrypted
     * output.
     */
    private static final String JSON = "{\"conditions\":[\"E11.9\",\"I10\"],\"name\":\"Jane\"}";

    private static AESEncrypter encrypter(String key) {
        // The key bytes are the ASCII bytes of the given string.
        return new AESEncrypter(key.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void lengthPrefixedFileRoundTripsAndIsNotPlain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // `saveFileContents` is expected to write `records.enc` inside this user folder, as the
        // next read shows.
        new File(app.getFilesDir(), "user1").mkdirs();
        AESEncrypter aes = encrypter("0123456789abcdefghijklmnopqrstuv");

        // The name and extension are joined into `records.enc` under the user folder.
        DataStore.saveFileContents(aes, "user1", app, "records", ".enc", JSON);
        byte[] raw = Files.readAllBytes(new File(app.getFilesDir(), "user1/records.enc").toPath());
        // ISO-8859-1 maps every byte to one character, so `contains` searches the raw encrypted
        // bytes for the marker.
        assertFalse(new String(raw, StandardCharsets.ISO_8859_1).contains("Jane"));
        assertEquals(JSON, DataStore.loadFileData(aes, app, "user1", "records.enc"));

        HashMap<String, String> settings = new HashMap<>();
        settings.put("scrape_date", "1700000000000");
        // The map is stored under the user and the `va` label, and must read back equal to what
        // was saved.
        DataStore.saveSettings(aes, "user1", app, settings, "va");
        assertEquals(settings, DataStore.loadSettings(aes, app, "user1", "va"));
    }

    @Test
    public void streamFileAndBase64StringRoundTrip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AESEncrypter aes = encrypter("abcdefghijklmnopqrstuvwxyz012345");
        // Written straight into the files folder, with no user folder in between.
        File out = new File(app.getFilesDir(), "health_data.enc");

        DataStore.encrypt(aes, JSON.getBytes(StandardCharsets.UTF_8), out);
        assertEquals(JSON, DataStore.decrypt(aes, out));

        String b64 = DataStore.encryptAndEncodeBase64(aes, JSON);
        // Checks that the Base64 text does not carry the plaintext.
        assertFalse(b64.contains("Jane"));
        assertEquals(JSON, DataStore.decodeBase64AndDecrypt(aes, b64));
    }

    @Test
    public void anotherEncrypterMadeMeanwhileDoesNotChangeWhatThisOneReads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AESEncrypter install = encrypter("installkey-installkey-installkey");
        File out = new File(app.getFilesDir(), "data.enc");
        DataStore.encrypt(install, JSON.getBytes(StandardCharsets.UTF_8), out);

        // e.g. the trace upload builds a date-keyed encrypter
        AESEncrypter dated = encrypter("20240101000000000000000000000000");
        String forSupport = DataStore.encryptAndEncodeBase64(dated, "trace");
        // The file written with `install` still decrypts after the second encrypter was built and
        // used, so each encrypter works with its own key.
        assertEquals(JSON, DataStore.decrypt(install, out));
        assertEquals("trace", DataStore.decodeBase64AndDecrypt(dated, forSupport));
        // The same text encrypted under the two keys gives different Base64 results.
        assertNotEquals(DataStore.encryptAndEncodeBase64(install, "trace"), forSupport);

        // The encrypter's own byte-array encrypt and decrypt also round-trip without DataStore.
        byte[] blob = install.encrypt(JSON.getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(JSON.getBytes(StandardCharsets.UTF_8), install.decrypt(blob));
    }
}
