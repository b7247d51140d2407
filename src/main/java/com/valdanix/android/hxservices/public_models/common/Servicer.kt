/*
 * Parcelable contract exposing a display name and a separate sort name.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcelable

interface Servicer : Parcelable {

    val sortName: String

    val name: String

}
