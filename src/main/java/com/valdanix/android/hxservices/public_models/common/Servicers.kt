/*
 * Parcelable contract, same shape as Servicer, exposing a display name and sort name.
 */
package com.valdanix.android.hxservices.public_models.common

import android.os.Parcelable

interface Servicers : Parcelable {

    val sortName: String

    val name: String

}
