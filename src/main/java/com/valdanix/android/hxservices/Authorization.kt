/*
 * Builds HMAC-SHA256 request signatures for a client. createHeaderInfo forms a colon-joined string
 * from the client id, HTTP method, endpoint and the current UTC date. It then passes that string
 * and the client secret to createSha256Hmac, which returns the MAC as lowercase hex.
 */
package com.valdanix.android.hxservices

import android.util.Log

import com.valdanix.android.hxservices.public_models.valdanix.ValdanixClientInfo

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Handles authorization through hmac-sha256
 */
class Authorization(var api: Api)
{
    var TAG: String? = "Authorization"

    @Throws(NoSuchAlgorithmException::class, InvalidKeyException::class)
    fun createSha256Hmac(dataToHash:String, clientSecret:String?): String
    {
        val sha256_HMAC = Mac.getInstance("HmacSHA256")
        // Under the JCE contract, SecretKeySpec throws IllegalArgumentException for a null or
        // empty key, so a null clientSecret fails here.
        val secret_key = SecretKeySpec(clientSecret?.toByteArray(), "HmacSHA256")
        sha256_HMAC.init(secret_key)

        val hash = sha256_HMAC.doFinal(dataToHash.toByteArray())

        val builder = StringBuffer()
        for (b in hash)
        {
            // For a Byte, %02x formats the value as unsigned, so -1 becomes "ff" and 5 becomes
            // "05".
            builder.append(String.format("%02x", b) )
        }
        return builder.toString()
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun createHeaderInfo(clientInfo: ValdanixClientInfo, methodType: String, endpoint: String): String
    {
        Log.d(TAG, "getting auth signature")
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.time = Date()

        Log.d(TAG, "c${c}")

        val year = c.get(Calendar.YEAR)
        // Calendar months start at zero, hence the +1.
        val month = c.get(Calendar.MONTH) + 1
        val day = c.get(Calendar.DAY_OF_MONTH)

        var day_str = day.toString()
        var month_str = month.toString()

        if (day < 10)
        {
            day_str = "0$day"
        }

        if (month < 10)
        {
            month_str = "0$month"
        }

        // Month 3 and day 7 give the suffix "0307" after the year. Because the date is taken in
        // UTC, the signature changes at UTC midnight.
        val stringToSign = "${clientInfo.clientId}:$methodType:$endpoint:${year}${month_str}${day_str}"

        Log.d(TAG, "string to sign=" + stringToSign)

        val sig = createSha256Hmac(stringToSign, clientInfo.clientSecret)

        return sig
    }
}
