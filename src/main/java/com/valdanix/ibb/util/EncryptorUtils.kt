/*
 * Reads an encrypted asset, derives an AES key from the current local date and logs either the
 * decrypted text or the error message; nothing is returned. getJson supplies the asset text, which
 * decrypt passes with an AESEncrypter to DataStore.decodeBase64AndDecrypt.
 */
package com.valdanix.ibb.util

import android.content.Context
import android.util.Log
import com.valdanix.ibb.AESEncrypter
import com.valdanix.ibb.DataStore
import org.joda.time.DateTime

fun getJson(context: Context, path: String): String {
    val inputStream = context.resources.assets.open(path)
    return inputStream.bufferedReader().use { it.readText() }

}

fun decrypt(context: Context) {

    val value: String?

    Log.d("crypto", "encrypt")
    val encrypteddata = getJson(context, "encrypt.json")


    // Subtracting zero days leaves the current date, so the key changes every day.
    val dateTime = DateTime.now().minusDays(0)
    val year = dateTime.year().get()
    val month = dateTime.monthOfYear().get()
    val day = dateTime.dayOfMonth().get()


    // Key is today's date, zero-padded and cut to 32 characters
    value = ("" + year + month + day + "00000000000000000000000000000000000").substring(0, 32)

    // Year, month and day are joined without their own padding, so the trailing zeros fill
    // whatever remains of the 32 characters.
    val stringAsBytes = value.toByteArray()

    val aesEncrypter = AESEncrypter(stringAsBytes)
    try {
        val decodeBase64AndDecrypt = DataStore.decodeBase64AndDecrypt(aesEncrypter,  encrypteddata)
        Log.d("decrypt", "decryptedString=" + decodeBase64AndDecrypt)
    } catch (ex: Exception) {
        Log.d("decrypt", "error=" + ex.message)
    }

}
