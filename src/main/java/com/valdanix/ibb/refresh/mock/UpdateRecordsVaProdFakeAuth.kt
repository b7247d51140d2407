/*
 * Reads a JSON file named by an Intent's data URI, parses it into VaAuthInfo with Gson and passes
 * it, with the api's user id and encrypter, to storeVaAuthInfo; the work runs in the background
 * through Anko doAsync.
 */
package com.valdanix.ibb.refresh.mock

import android.content.ContentResolver
import android.content.Intent

import com.google.gson.Gson
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.va_lighthouse.VaAuthInfo
import com.valdanix.ibb.util.FileUtils

import org.jetbrains.anko.doAsync

class UpdateRecordsVaProdFakeAuth (var api: Api, var updateRecordsMock: UpdateRecordsMock) {

    fun execute(
        data: Intent?,
        contentResolver: ContentResolver
    ) {
        updateRecordsMock.doAsync {
            // A null Intent or a null URI stores nothing.
            if (data != null) {
                val uri = data.data
                if (uri != null) {
                    val vaAuthJson = FileUtils().readFile(contentResolver, uri)
                    val vaAuthInfo: VaAuthInfo = Gson().fromJson(vaAuthJson, VaAuthInfo::class.java)
                    api.sharedPreferencesUtilsKeys.storeVaAuthInfo(api.userid, api.aesEncrypter, vaAuthInfo)
                }
            }
        }
    }
}
