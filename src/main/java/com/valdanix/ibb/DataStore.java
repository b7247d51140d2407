/*
 * Keeps app data as encrypted files under the context's files directory, and as plain strings in
 * the HMContext.data SharedPreferences. Maps become JSON through Gson and are encrypted whole by
 * AESEncrypter. Each such file is a 4-byte big-endian length followed by that many ciphertext
 * bytes, and the loaders read the length, read exactly those bytes, decrypt and parse. The
 * synchronized methods instead stream headerless ciphertext to files or Base64 strings,
 * re-initializing the encrypter's cipher with its static key and IV first. Most loaders swallow
 * errors and fall back to an empty map or null.
 */
package com.valdanix.ibb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public final class DataStore {

	private static final String TAG = DataStore.class.getSimpleName();

	public static void saveFile(AESEncrypter aEncrypter, String dir, Context context, Map<String, String> preferences, String name, String extension) {
		// The TypeToken fixes the serialized type as HashMap<String, String>, which is the same
		// type the loaders ask Gson to rebuild.
		String preferencesFile = new Gson().toJson(preferences, new TypeToken<HashMap<String, String>>() {}.getType());
		saveFileContents(aEncrypter, dir, context, name, extension, preferencesFile);
	}

	public static void saveFileContents(AESEncrypter aEncrypter, String dir, Context context, String name, String extension, String data) {
		// A null payload writes nothing, so any file already saved under this name stays as it
		// was.
		if (data == null)
			return;
		internalSaveFileContents(aEncrypter, dir, context, name, extension, data);
	}

	private static void internalSaveFileContents(AESEncrypter aEncrypter, String dir, Context context, String name, String ext, String data) {
		DataOutputStream fileOutputStream = null;
		try {
			// The path is filesDir/dir/name+ext, and the dir folder must already exist. Opening
			// the stream truncates an existing file, so a later failure can leave it empty or
			// partly written.
			fileOutputStream = new DataOutputStream(new FileOutputStream(new File(context.getFilesDir(), dir + "/" + name + ext)));
			byte[] encrypted = aEncrypter.encrypt(data.getBytes());
			// The length prefix is what loadFileData, loadSettingsFile, decryptOld and getRawData
			// read back. For example, 48 ciphertext bytes produce a 52-byte file that starts 00 00
			// 00 30.
			fileOutputStream.writeInt(encrypted.length);
			fileOutputStream.write(encrypted);
		}
		catch (Exception e) {
			// Failures are only logged, and the caller gets no signal that the save did not
			// happen.
			Log.w("@@@", "Error reading file:" + name + ext);
		}
		finally {
			try {
				if (fileOutputStream != null)
					fileOutputStream.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized static void encrypt(AESEncrypter aEncrypter, File input, File output) throws Exception {
        // Re-initializing the shared static cipher with the fixed key and IV before every stream
        // operation resets leftover state from an earlier use. Callers take turns on that one
        // instance: the methods that drive it are synchronized.
        aEncrypter.getCypher().init(Cipher.ENCRYPT_MODE, AESEncrypter.secretKey, AESEncrypter.ivParameterSpec);

		CipherOutputStream cipherOutputStream = null;
		FileOutputStream fileOutputStream = null;
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(input);
			fileOutputStream = new FileOutputStream(output);
			cipherOutputStream = new CipherOutputStream(fileOutputStream, aEncrypter.getCypher());
			// Only the i bytes actually read are passed on, so a short final read such as 300
			// bytes of a 1324-byte file is not padded out with stale buffer contents.
			byte[] block = new byte[1024];
			int i;
			while ((i = fileInputStream.read(block)) != -1) {
				cipherOutputStream.write(block, 0, i);
			}
			cipherOutputStream.flush();
		}
		finally {
			// The cipher stream is closed first because its close finishes the cipher and writes
			// the final padded block into the file stream; closing the file stream first would
			// drop those bytes.
			if (cipherOutputStream != null)
				cipherOutputStream.close();
			if (fileOutputStream != null)
				fileOutputStream.close();
			if (fileInputStream != null)
				fileInputStream.close();
		}
	}

	/**
	 * Same headerless cipher-stream format as the File overload, but the whole array is written in
	 * one call.
	 */
	public synchronized static void encrypt(AESEncrypter aEncrypter, byte[] input, File output) throws Exception {
		aEncrypter.getCypher().init(Cipher.ENCRYPT_MODE, AESEncrypter.secretKey, AESEncrypter.ivParameterSpec);

		CipherOutputStream cipherOutputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(output);
			cipherOutputStream = new CipherOutputStream(fileOutputStream, aEncrypter.getCypher());
			cipherOutputStream.write(input);
			cipherOutputStream.flush();
		}
		finally {
			if (cipherOutputStream != null)
				cipherOutputStream.close();
			if (fileOutputStream != null)
				fileOutputStream.close();
		}
	}

	public synchronized static String encryptAndEncodeBase64(AESEncrypter aEncrypter, String input) throws Exception {
		aEncrypter.getCypher().init(Cipher.ENCRYPT_MODE, AESEncrypter.secretKey, AESEncrypter.ivParameterSpec);

		CipherOutputStream cipherOutputStream = null;
		ByteArrayOutputStream answer = null;
		ByteArrayInputStream answerBis = null;
		try {
			// Encrypts the UTF-8 bytes of the string, so the result is independent of the platform
			// charset.
			answerBis = new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8));
			answer = new ByteArrayOutputStream();
			cipherOutputStream = new CipherOutputStream(answer, aEncrypter.getCypher());
			byte[] block = new byte[1024];
			int i;
			while ((i = answerBis.read(block)) != -1) {
				cipherOutputStream.write(block, 0, i);
			}
			cipherOutputStream.flush();
		}
		catch (Exception e) {
			Log.d(TAG, "encrypt.json: " + e.getMessage());
			throw e;
		}
		finally {
			if (cipherOutputStream != null)
				cipherOutputStream.close();
			if (answer != null)
				answer.close();
			if (answerBis != null)
				answerBis.close();
		}

		// answer is read only after the finally block, because the last cipher block reaches it
		// only when cipherOutputStream closes. Closing a ByteArrayOutputStream leaves its bytes
		// readable.
		return new Base64().encodeBytes(answer.toByteArray());
	}

	/**
	 * Reverses encryptAndEncodeBase64: the Base64 text is decoded to ciphertext and read back
	 * through a cipher stream in decrypt mode.
	 */
	public synchronized static String decodeBase64AndDecrypt(AESEncrypter aEncrypter, String input) throws Exception {
		aEncrypter.getCypher().init(Cipher.DECRYPT_MODE, AESEncrypter.secretKey, AESEncrypter.ivParameterSpec);

		CipherInputStream cipherIn = null;
		ByteArrayInputStream byteIn = null;
		ByteArrayOutputStream out = null;
		try {
			byteIn = new ByteArrayInputStream(new Base64().decode(input));
			// The stream reads through the static AESEncrypter.aesCipher field, after the cipher
			// returned by getCypher() was initialized above.
			cipherIn = new CipherInputStream(byteIn, AESEncrypter.aesCipher);
			out = new ByteArrayOutputStream();
			byte[] block = new byte[1024];
			int i;
			while ((i = cipherIn.read(block)) != -1) {
				out.write(block, 0, i);
			}
		}
		catch (Exception e) {
			Log.d(TAG, "encrypt.json: " + e.getMessage());
			throw e;
		}
		finally {
			if (cipherIn != null)
				cipherIn.close();
			if (byteIn != null)
				byteIn.close();
			if (out != null)
				out.close();
		}

		return new String(out.toByteArray());
	}

	/**
	 * Reads the length-prefixed format written by saveFileContents and decrypts it in one call to
	 * aEncrypter.decrypt. Exceptions are printed rather than thrown, so after a failure the output
	 * file may be missing or empty.
	 */
	public synchronized static void decryptOld(AESEncrypter aEncrypter, File input, File output) throws Exception {
		aEncrypter.getCypher().init(Cipher.DECRYPT_MODE, AESEncrypter.secretKey, AESEncrypter.ivParameterSpec);
		FileOutputStream fileOutputStream = null;
		DataInputStream fileInputStream = null;
		try {
			fileInputStream = new DataInputStream(new FileInputStream(input));
			byte[] encrypted = new byte[fileInputStream.readInt()];
			fileInputStream.readFully(encrypted);

			byte[] decrypted = aEncrypter.decrypt(encrypted);

			fileOutputStream = new FileOutputStream(output);
			fileOutputStream.write(decrypted);
			fileOutputStream.flush();
		}
		catch (Exception e) {
            e.printStackTrace();
		}
		finally {
			if (fileInputStream != null)
				fileInputStream.close();
			if (fileOutputStream != null)
				fileOutputStream.close();
		}
	}

    /**
     * Streams headerless ciphertext, as produced by encrypt(File, File), into the output file in
     * 1024-byte chunks.
     */
    public synchronized static void decrypt(AESEncrypter aEncrypter, File input, File output) throws Exception {
        aEncrypter.getCypher().init(Cipher.DECRYPT_MODE, AESEncrypter.secretKey, AESEncrypter.ivParameterSpec);
        FileInputStream fileInputStream = null;
        CipherInputStream cIn = null;
        FileOutputStream out = null;
        try {
            fileInputStream = new FileInputStream(input);
            cIn = new CipherInputStream(fileInputStream, AESEncrypter.aesCipher);
            out = new FileOutputStream(output);
            byte[] block = new byte[1024];
            int i;
            while ((i = cIn.read(block)) != -1) {
                out.write(block, 0, i);
            }
        } finally {
            if (out != null)
                out.close();
            if (cIn != null)
                cIn.close();
            if (fileInputStream != null)
                fileInputStream.close();
        }
    }

	/**
	 * Same as the File-to-File decrypt, but collects the plaintext in memory and returns it as a
	 * String.
	 */
	public synchronized static String decrypt(AESEncrypter aEncrypter, File input) throws Exception {
		aEncrypter.getCypher().init(Cipher.DECRYPT_MODE, AESEncrypter.secretKey, AESEncrypter.ivParameterSpec);
		FileInputStream fileInputStream = null;
		CipherInputStream cIn = null;
		ByteArrayOutputStream out = null;
		try {
			fileInputStream = new FileInputStream(input);
			cIn = new CipherInputStream(fileInputStream, AESEncrypter.aesCipher);
			out = new ByteArrayOutputStream();
			byte[] block = new byte[1024];
			int i;
			while ((i = cIn.read(block)) != -1) {
				out.write(block, 0, i);
			}

			// The String is built inside try, so it is complete before the finally block closes
			// the streams.
			return new String(out.toByteArray());
		} finally {
			if (out != null)
				out.close();
			if (cIn != null)
				cIn.close();
			if (fileInputStream != null)
				fileInputStream.close();
		}
	}

	public static void saveSettings(AESEncrypter aEncrypter, String dir, Context context, HashMap<String, String> preferences, String tag) {
		saveFile(aEncrypter, dir, context, preferences, tag, ".set");
	}

	/**
	 * Goes through loadFileData, which never deletes the file. loadSettingsFile uses
	 * loadSettingsFileData, which deletes a file whose length header is oversized.
	 */
	public static HashMap<String, String> loadSettings(AESEncrypter aEncrypter, Context context, String dir, String tag) {
		return loadFile(aEncrypter, context, dir, tag, ".set");
	}

	public static HashMap<String, String> loadSettingsFile(AESEncrypter aEncrypter, Context context, String dir, String tag) {
		return loadSettingsFile(aEncrypter, context, dir, tag, ".set");
	}

	/**
	 * Returns an empty map, never null, when the file is missing, unreadable, fails to decrypt or
	 * fails to parse.
	 */
	public static HashMap<String, String> loadFile(AESEncrypter aEncrypter, Context context, String dir, String tag, String ext) {
		try {
			String preferencesJson = loadFileData(aEncrypter, context, dir, tag + ext);
			if (preferencesJson != null)
				return new Gson().fromJson(preferencesJson, new TypeToken<HashMap<String, String>>() {}.getType());
		}
		catch (Exception ignore) {
		}
		return new HashMap<>();
	}

	public static HashMap<String, String> loadSettingsFile(AESEncrypter aEncrypter, Context context, String dir, String tag, String ext) {
		try {
			String preferencesJson = loadSettingsFileData(aEncrypter, context, dir, tag + ext);
			if (preferencesJson != null)
				return new Gson().fromJson(preferencesJson, new TypeToken<HashMap<String, String>>() {}.getType());
		}
		catch (Exception ignore) {
		}
		return new HashMap<>();
	}

	public static String loadSettingsFileData(AESEncrypter aEncrypter, Context context, String dir, String path) throws FileNotFoundException, IOException {
		FileInputStream fileInputStream = new FileInputStream(new File(context.getFilesDir(), dir + "/" + path));
		DataInputStream stream = new DataInputStream(fileInputStream);
		byte[] encrypted;
		// readInt reads the 4-byte big-endian prefix written by saveFileContents.
		int iLength = stream.readInt();

		// Oversized length header: re-read it and discard the file if it is still too large
		if (iLength > 10666240) {
			FileInputStream fileInputStream2 = null;
			File fileSettings = new File(context.getFilesDir(), dir + "/" + path);
			try {
				fileInputStream2 = new FileInputStream(fileSettings);
				// Reads the first four bytes through a fresh stream and decodes them with
				// ByteBuffer, which is big-endian by default like writeInt. For example, 00 00 01
				// 00 gives 256.
				byte[] byte1 = new byte[4];
				fileInputStream2.read(byte1, 0, 4);
				iLength = ByteBuffer.wrap(byte1).getInt();
				if (iLength > 10666240) {
					// With the file deleted, the next call fails with FileNotFoundException.
					// loadSettingsFile catches it and returns an empty map.
					fileSettings.delete();
					try {
						stream.close();
					} catch (Exception ex) {
					}
					try {
						fileInputStream.close();
					} catch (Exception ex) {
					}
					return null;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					fileInputStream2.close();
				} catch (Exception ex2) {
				}
			}
		}

		// A negative length header throws NegativeArraySizeException here, and loadSettingsFile
		// turns that into an empty map.
		encrypted = new byte[iLength];
		stream.readFully(encrypted);
		byte[] data = aEncrypter.decrypt(encrypted);
		// A null result from decrypt is passed on as null, which loadSettingsFile also turns into
		// an empty map.
		return data != null ? new String(data) : null;
	}

	public static String loadFileData(AESEncrypter aEncrypter, Context context, String dir, String path) throws FileNotFoundException, IOException {
		DataInputStream stream = new DataInputStream(new FileInputStream(new File(context.getFilesDir(), dir + "/" + path)));
		byte[] encrypted;
		int iLength = stream.readInt();

		// Unlike the settings loader, this path never deletes the file; a length that is still
		// oversized after the re-read yields null.
		if (iLength > 10666240) {
			FileInputStream fileInputStream = null;
			File fileSettings = new File(context.getFilesDir(), dir + "/" + path);
			try {
				fileInputStream = new FileInputStream(fileSettings);
				byte[] byte1 = new byte[4];
				fileInputStream.read(byte1, 0, 4);
				iLength = ByteBuffer.wrap(byte1).getInt();
				if (iLength > 10666240) {
					try {
						stream.close();
					} catch (Exception ex) {
					}
					return null;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fileInputStream != null)
						fileInputStream.close();
				} catch (Exception ex) {
				}
			}
		}

		// If the file holds fewer bytes than the header claims, readFully throws EOFException and
		// loadFile returns an empty map.
		encrypted = new byte[iLength];
		stream.readFully(encrypted);
		byte[] data = aEncrypter.decrypt(encrypted);
		return data != null ? new String(data) : null;
	}

	/**
	 * info.prof is not encrypted. readUTF expects a 2-byte length followed by modified UTF-8 text,
	 * as writeUTF produces. Unlike loadFile, any failure here returns null rather than an empty
	 * map.
	 */
	public static HashMap<String, String> getUserInfo(Context context, String dir) {
		DataInputStream dataInputStream;
		try {
			dataInputStream = new DataInputStream(new FileInputStream(new File(context.getFilesDir(), dir + "/info.prof")));
			String profileJson = dataInputStream.readUTF();
			if (profileJson != null)
				return new Gson().fromJson(new String(profileJson), new TypeToken<HashMap<String, String>>() {}.getType());
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads one length-prefixed block as written by saveFileContents and returns the decrypted
	 * bytes, or null on any error.
	 */
	public static byte[] getRawData(AESEncrypter aEncrypter, File file) {
		DataInputStream stream;
		try {
			stream = new DataInputStream(new FileInputStream(file));
			byte[] encrypted = new byte[stream.readInt()];
			stream.readFully(encrypted);
			return aEncrypter.decrypt(encrypted);
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same format and null-on-error result as the single-file overload.
	 */
	public static byte[] getRawData(AESEncrypter aEncrypter, Context context, File file2) {
		try {
			DataInputStream stream = new DataInputStream(new FileInputStream(file2));
			byte[] encrypted = new byte[stream.readInt()];
			stream.readFully(encrypted);
			return aEncrypter.decrypt(encrypted);
		}
		catch (final Exception e) {
            e.printStackTrace();
		}
		return null;
	}

    @Deprecated
	public static void saveRawData(final Context context, final String filename, final byte[] data) {
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(new File(context.getFilesDir(), filename));
			if (data != null) {
				fileOutputStream.write(data);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (fileOutputStream != null)
				try {
					fileOutputStream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * All entries go through one editor, and commit writes them synchronously before returning. A
	 * null or empty map returns without touching the preferences.
	 */
	synchronized static public void saveData(HashMap<String, String> settings) {
		if (settings == null || settings.size() == 0)
			return;
		SharedPreferences.Editor preferencesEditor = HMContext.data.edit();
		for (String key : settings.keySet()) {
			preferencesEditor.putString(key, settings.get(key));
		}
		preferencesEditor.commit();
	}

	synchronized static public void saveData(String key, String value) {
		SharedPreferences.Editor preferencesEditor = HMContext.data.edit();
		preferencesEditor.putString(key, value);
		preferencesEditor.commit();
	}

	/**
	 * Returns null when the key has never been stored.
	 */
	synchronized static public String getData(String key) {
		return HMContext.data.getString(key, null);
	}

	/**
	 * Tries the keys in list order and returns the first stored value. For example, with keys [a,
	 * b] where only b is stored, it returns b's value; if none is stored it returns null.
	 */
	static public String getData(ArrayList<String> list) {
		for (int i = 0, n = list.size(); i < n; i++) {
			String value = HMContext.data.getString(list.get(i), null);
			if (value != null)
				return value;
		}
		return null;
	}

}
