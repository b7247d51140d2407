/*
 * Lets a screen fill an address form from a contact the user picks. address_book checks the
 * READ_CONTACTS permission and either launches the contact picker or requests the permission, and
 * onRequestPermissionsResult launches the same picker once it is granted. When the picker returns,
 * the result callback reads the contact, its phone numbers, postal addresses and emails, splits
 * the display name, and passes everything to the abstract address method that subclasses
 * implement.
 */
package com.valdanix.ibb

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.util.Log
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.valdanix.ibb.common.BaseActivity

abstract class AddressActivity : BaseActivity(), LifecycleOwner {

    /**
     * Registered as a property initialiser so the launcher exists before the activity starts, as
     * registerForActivityResult requires. Nothing happens when the result is not RESULT_OK or the
     * returned URI is null.
     */
    val pickContactActivityForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

        if (result.resultCode == Activity.RESULT_OK) {
            val contactData = result.data!!.data
            var phoneNo: String? = null
            var email: String? = null
            var street: String? = null
            var city: String? = null
            var state: String? = null
            var zip: String? = null
            var country: String? = null
            if (contactData != null) {
                val c = contentResolver.query(contactData, null, null, null, null)
                // Only the first row of the picked contact is read, and its _ID is the key for the
                // phone, address and email lookups below.
                c!!.moveToFirst()

                val id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID))
                val fullname = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                val hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))
                // Get all phone numbers.
                if (Integer.parseInt(hasPhone) > 0) {
                    val phones = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
                            null,
                            null
                    )
                    // Each phone row overwrites phoneNo, so the last number returned is the one
                    // passed on.
                    while (phones!!.moveToNext()) {
                        val number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        //TODO check to see if there are multiples of phone numbers.
                        phoneNo = number
                    }
                    phones.close()
                }
                // Get all addresses of the contact
                val cursorAddress = contentResolver.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + id,
                        null, null)
                // Each address row overwrites street, city and country, while state and zip are
                // set only when a street is split, so a later row can keep state and zip from an
                // earlier one.
                while (cursorAddress!!.moveToNext()) {
                    street = cursorAddress.getString(cursorAddress.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET))
                    city = cursorAddress.getString(cursorAddress.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY))
                    country = cursorAddress.getString(cursorAddress.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY))
                    // Splitting happens only when street is present but city or country is
                    // missing. "1 Main St, Springfield, IL, 62701, USA" gives street "1 Main St",
                    // city " Springfield", state " IL", zip " 62701" and country " USA"; the split
                    // is on commas alone, so the leading spaces stay. Parts past the fifth are
                    // ignored.
                    if ((street != null && (city == null || country == null))) {
                        //the entire address may be in one line, so parse it
                        val addressArray: Array<String> = street.split(",".toRegex()).toTypedArray()
                        if (addressArray.isNotEmpty()) {
                            street = addressArray[0]
                        }
                        if (addressArray.size > 1) {
                            city = addressArray[1]
                        }
                        if (addressArray.size > 2) {
                            state = addressArray[2]
                        }
                        if (addressArray.size > 3) {
                            zip = addressArray[3]
                        }
                        if (addressArray.size > 4) {
                            country = addressArray[4]
                        }
                    }
                }
                //get email
                val emails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", arrayOf(id), null)
                while (emails!!.moveToNext()) {
                    email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA))
                }
                emails.close()
                cursorAddress.close()
                c.close()
                var first: String? = fullname
                var last: String? = null
                if (fullname != null) {
                    // A name is split only on single spaces, and only the first and last words are
                    // used. "Mary Ann Smith" gives first "Mary" and last "Smith". A one-word name
                    // stays entirely in first, and last is null.
                    val parts: Array<String> = fullname.split(" ".toRegex()).toTypedArray()
                    if (parts.size > 1) {
                        first = parts[0]
                        last = parts[parts.size - 1]
                    }
                }

                // Any field the contact lacks arrives as null.
                address(first, last, phoneNo, email, street, city, state, zip, country)
            }
        }
    }

    /**
     * Implemented by subclasses to receive the picked contact's fields; every argument may be
     * null.
     */
    abstract fun address(
        first: String?,
        last: String?,
        phoneNumber: String?,
        email: String?,
        street: String?,
        city: String?,
        state: String?,
        zip: String?,
        country: String?
    )

    /**
     * Launches the picker at once when READ_CONTACTS is held; otherwise it asks for the permission
     * and returns, and picking continues in onRequestPermissionsResult.
     */
    fun address_book(v: View) {
        // look up if contact permission is granted
        val hasContactPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)

        if (hasContactPermission != PackageManager.PERMISSION_GRANTED) {
            // read permission has not been granted, must request permission
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                showMessageOKCancel("Access to Contacts is needed to automatically populate contact data", { dialog, which ->
                    Log.w("addressactivity", "requesting permission")

                    ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.READ_CONTACTS),
                            REQUEST_CODE_ASK_PERMISSIONS)
                })
                return
            }
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.READ_CONTACTS),
                    REQUEST_CODE_ASK_PERMISSIONS)
            return
        }
        pickContact()

    }

    private fun pickContact() {
        val intent = Intent(         // pick a contact from the contact list
            Intent.ACTION_PICK,
            ContactsContract.Contacts.CONTENT_URI
        )
        // This launches through pickContactActivityForResult, the same launcher the permission
        // path below uses.
        pickContactActivityForResult.launch(intent)
    }

    /**
     * Acts only on REQUEST_CODE_ASK_PERMISSIONS with at least one result, and checks only the
     * first grant, since READ_CONTACTS is the only permission requested. A denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (permissions.size >= 1 && grantResults.size >= 1 && requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) { //start picking contact
                val intent = Intent(         // pick a contact from the contact list
                    Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI
                )
                pickContactActivityForResult.launch(intent)

            }
        }
    }

    companion object {
        private const val REQUEST_CODE_ASK_PERMISSIONS = 1002
    }
}
