/*
 * Imports a Medicare mock record from a JSON file the user picked. On a background thread it reads
 * the URI through the content resolver, sets the API mock flag, parses the text into MockData with
 * api.gson and stores its user and bundle list in the Medicare manager's data wrapper. It then
 * calls a locally built MedicarePresenter.Listener's onDataRetrieved, which hops to the UI thread
 * to close the progress, clear the mock flag and notify the activity. The mock flag on api is the
 * shared state, so every path after setMock ends in resetMock.
 */
package com.valdanix.ibb.refresh.mock

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.api.models.MockData
import com.valdanix.ibb.common.MedicareActivityHelper
import com.valdanix.ibb.refresh.MedicarePresenter
import com.valdanix.ibb.util.FileUtils
import org.jetbrains.anko.doAsync

class UpdateRecordsMedicareMock(var api: Api, var updateRecordsMock: UpdateRecordsMock) {
    /**
     * Progress is shown on the calling thread. Only the file read, parsing and store run in the
     * doAsync block, and every UI call from that block goes through runOnUiThread.
     */
    fun execute(data: Intent?, contentResolver: ContentResolver) {
        updateRecordsMock.showProgress("Downloading Medicare mock record")
        // With a null intent or no URI nothing more runs, and the progress shown above is closed.
        data?.let { intent ->
            val uri: Uri? = intent.data
            val utils = FileUtils()
            updateRecordsMock.doAsync {
                uri?.let {
                    try {
                        // If readFile yields null, Gson's fromJson returns null, and the
                        // mockData.user access below then throws and lands in the catch.
                        val mockJson: String? = utils.readFile(contentResolver, uri)
                        // The mock flag is set before parsing; this listener's onDataRetrieved
                        // and onFailure, and the catch below, call resetMock.
                        api.setMock()
                        val mockData = api.gson.fromJson(mockJson, MockData::class.java)
                        // Safe calls skip the store when the manager or its wrapper is null, yet
                        // onDataRetrieved below still runs and reports success.
                        api.dataManager.medicareManager?.dataWrapper?.userInfo = mockData.user
                        api.dataManager.medicareManager?.dataWrapper?.bundleList =
                            mockData.bundle

                        // Only onDataRetrieved and onFailure do anything; the other overrides are
                        // empty to satisfy the interface.
                        val listener = object : MedicarePresenter.Listener {
                            override fun showProgress(title: String) {
                            }

                            override fun updateProgress(title: String) {
                            }

                            override fun taskStarted() {
                            }

                            override fun cancelProgress() {
                            }

                            override fun taskCancelled() {
                            }

                            override fun startInAppBilling(listener: MedicareActivityHelper.Listener) {
                            }

                            override fun showProgress() {
                            }

                            override fun launchCmsAuth() {
                            }

                            override fun hasSubscription() {
                            }

                            override fun onDataRetrieved() {
                                // Progress closes first, then the mock flag is cleared before the
                                // activity is notified.
                                updateRecordsMock.runOnUiThread {
                                    updateRecordsMock.cancelProgress()
                                    api.resetMock()
                                    updateRecordsMock.onMedicareDataRetrieved()
                                }
                            }

                            override fun beforeDecember() {
                            }

                            override fun cancelProgress(apiError: ApiError) {
                            }

                            override fun onCmsResponseUserDeniedApp(apiError: ApiError) {
                            }

                            override fun onFailure(apiError: ApiError) {
                                updateRecordsMock.runOnUiThread {
                                    api.resetMock()
                                    updateRecordsMock.onMedicareDataRetrievedError(apiError)
                                }
                            }
                        }
                        // The listener is not handed to a presenter; success is reported by
                        // calling it directly once the data is stored.
                        listener.onDataRetrieved()

                    } catch (e: java.lang.Exception) {
                        // A failure is logged, the progress is closed and the mock flag is
                        // cleared.
                        Log.d("exc", "exception e=${e.message}")
                        // The activity gets no error callback on this path, only the closed
                        // progress.
                        updateRecordsMock.runOnUiThread {
                            updateRecordsMock.cancelProgress()
                            api.resetMock()
                        }
                    }
                } ?: updateRecordsMock.runOnUiThread { updateRecordsMock.cancelProgress() }
            }
        } ?: updateRecordsMock.cancelProgress()
    }
}
