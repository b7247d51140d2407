/*
 * Imports a My HealtheVet mock record much as the Tricare importer does. On a background thread
 * the picked URI is copied to va_original.xml, parsed by VaXmlParser and encrypted into
 * va_original.enc, and the copy is then deleted. Nested try/finally blocks take the place of
 * callbacks, so no result reaches the activity, and any exception leaves the doAsync block after
 * cleanup.
 */
package com.valdanix.ibb.refresh.mock

import android.content.Intent
import com.valdanix.ibb.DataStore
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.util.FileUtils
import com.valdanix.ibb.xmlparser.VaXmlParser
import java.io.File
import org.jetbrains.anko.doAsync

class UpdateRecordsVaMock(var api: Api, var updateRecordsMock: UpdateRecordsMock) {
    fun execute(data: Intent?) {

        updateRecordsMock.showProgress("Downloading My HealtheVet mock record")

        updateRecordsMock.doAsync {
            // This finally also covers a null intent, a missing URI and a failed copy, so the
            // progress never stays open.
            try {
                data?.let { intent ->
                    intent.data?.let { uri ->
                        val utils = FileUtils()
                        val file = utils.createFileFromUri(
                            updateRecordsMock.contentResolver,
                            uri,
                            File(updateRecordsMock.filesDir.toString() + "/" + api.userid + "/my_records/" + "va_original.xml")
                        )
                        // The plain file is removed and the progress dismissed even if parsing or
                        // encryption throws.
                        file?.let {
                            try {
                                val vaXmlParser = VaXmlParser(api)
                                vaXmlParser.parse(file, { false })
                                // The output keeps the original base name with an .enc extension.
                                val encrypted = File(api.filesDir, api.userid + "/my_records/va_original.enc")
                                DataStore.encrypt(
                                    api.aesEncrypter,
                                    file,
                                    encrypted
                                )
                            } finally {
                                file.delete()
                            }
                        }
                    }
                }
            } finally {
                updateRecordsMock.runOnUiThread {
                    updateRecordsMock.cancelProgress()
                }
            }
        }

    }
}
