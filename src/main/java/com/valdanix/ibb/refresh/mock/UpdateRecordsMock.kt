/*
 * Base activity for screens that load mock or test health records. Subclasses supply the result
 * callbacks, the file picker and the header views, while this class registers four activity-result
 * launchers as property initializers. Each launcher acts only when the result is RESULT_OK with a
 * non-null intent. It then hands that intent to one importer, passing this activity as the host
 * for progress and callbacks.
 */
package com.valdanix.ibb.refresh.mock

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import com.valdanix.ibb.api.models.ApiError
import com.valdanix.ibb.common.BaseActivity

abstract class UpdateRecordsMock : BaseActivity() {

    abstract fun onMedicareDataRetrieved()
    abstract fun onMedicareDataRetrievedError(apiError: ApiError)

    abstract fun startFilePicker(type: String, resultCode: Int)

    abstract val profileIv: ImageView
    abstract val nameTv: TextView

    /**
     * Registered at construction, since registerForActivityResult must run before the activity
     * reaches STARTED; a cancelled pick does nothing and shows no progress.
     */
    val tricareForResult =

        registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let { intent ->
                    UpdateRecordsTricareMock(api, this).execute(intent)
                }
            }
        }


    val mockVaFilePickerForResult =

        registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let { intent ->
                    UpdateRecordsVaMock(api, this).execute(intent)
                }
            }
        }


    /**
     * Unlike the Tricare and VA mock importers, the Medicare importer takes the content resolver
     * as a parameter.
     */
    val medicareForResult =

        registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let { intent ->
                    UpdateRecordsMedicareMock(api, this).execute(intent, contentResolver)
                }
            }
        }

    /**
     * Hands the picked intent and the content resolver to UpdateRecordsVaProdFakeAuth.
     */
    val vaForResult =

        registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let { intent ->
                    UpdateRecordsVaProdFakeAuth(api, this).execute(intent, contentResolver)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    companion object {
        const val RESULT_MOCK_VA_FILE_PICKER = 75
        const val RESULT_VA_MOCK_PROD = 85
        const val RESULT_MOCK_MEDICARE_FILE_PICKER = 55
        const val RESULT_MOCK_TRICARE_FILE_PICKER = 65
        private const val TAG = "UpdateRecordsMock"
    }
}
