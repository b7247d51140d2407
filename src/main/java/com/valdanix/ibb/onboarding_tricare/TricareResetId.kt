/*
 * Shows the stored TRICARE username and password for the user named in the "userid" extra, and
 * writes any edits back on back navigation. onCreate reads the encrypted settings map through
 * DataStore with the Api's encrypter, fills both fields and registers the back callback. The
 * callback reads the same map again, overwrites only the two credential keys and saves it, so any
 * other keys in that map are kept.
 */
package com.valdanix.ibb.onboarding_tricare

import android.os.Bundle
import android.view.MenuItem
import android.widget.EditText
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import com.valdanix.iBlueButton.R
import com.valdanix.ibb.DataStore
import com.valdanix.ibb.HMContext
import com.valdanix.ibb.TheApplication
import com.valdanix.ibb.api.Api
import com.valdanix.ibb.common.BaseActivity

class TricareResetId: BaseActivity(), LifecycleOwner {

    /**
     * This is null when the launching intent has no "userid" extra, and it is passed unchanged to
     * every DataStore and name/picture call.
     */
    private var userid: String? = null
    private lateinit var api: Api

    companion object {
        private const val TAG = "OnboardingSplash"
    }

    override fun onResume() {
        super.onResume()
        onResumeSetNamePicture(userid)
        setupActionBar()
    }

    override fun onCreate(savedInstanceState:Bundle?) {

        super.onCreate(savedInstanceState)

        userid = intent.getStringExtra("userid")

        api = (application as TheApplication).api

        setContentView(R.layout.tricare_reset_id)

        setNamePicture(userid)

        var username:String? = ""
        var password:String? = ""

        // A null map leaves both fields blank, and a missing key gives a null value.
        DataStore.loadSettings( api.aesEncrypter, this, userid, HMContext.TRICARE_ST )?.let {
            username = it[ HMContext.USERNAME ]
            password = it[ HMContext.PASSWORD ]
        }

        val tricare_username = findViewById<EditText>( R.id.tricare_username )
        val tricare_password = findViewById<EditText>( R.id.tricare_password )

        tricare_username.setText(username)
        tricare_password.setText(password)


        // The callback property is built when the activity is constructed, so it already exists
        // here even though it is declared further down.
        onBackPressedDispatcher.addCallback( this, callback)

    }


    private fun setupActionBar() {

        val toolbar = findViewById<Toolbar>( R.id.toolbar )

        setSupportActionBar(toolbar)

        supportActionBar!!.setTitle(R.string.tricare_title)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

    }


    // Saves the entered credentials on back navigation when both fields are filled in
    val callback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {

            var username = findViewById<EditText>( R.id.tricare_username ).text.toString().trim()
            var password = findViewById<EditText>( R.id.tricare_password ).text.toString().trim()

            // Because the input is trimmed, whitespace-only input counts as empty, and the screen
            // closes without changing what is stored.
            if ( username.isEmpty() || password.isEmpty() ) {

                finish()

                return

            }

            // loadSettings takes the activity before userid, while saveSettings takes userid
            // first.
            var settings = DataStore.loadSettings( api.aesEncrypter, this@TricareResetId, userid, HMContext.TRICARE_ST )
            if (settings == null) {
                settings = HashMap()
            }

            settings[ HMContext.USERNAME ] = username
            settings[ HMContext.PASSWORD ] = password

            DataStore.saveSettings( api.aesEncrypter, userid, this@TricareResetId, settings, HMContext.TRICARE_ST )

            finish()

        }

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Calling finish() here does not go through the back dispatcher, so leaving through the Up
        // arrow does not save the fields.
        if (item.itemId == android.R.id.home) {

            finish()

            return super.onOptionsItemSelected(item)

        }

        return super.onOptionsItemSelected(item)

    }

}
