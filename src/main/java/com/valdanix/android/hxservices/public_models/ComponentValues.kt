/*
 * Pairs a Coding with a ValueQuantity, both exposed to Gson, and parcels them for Android. The
 * Coding goes through writeParcelable, which records its class name. The ValueQuantity is written
 * inline by its own writeToParcel, so the reader must restore them in that same order.
 */
package com.valdanix.android.hxservices.public_models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.valdanix.android.hxservices.labs.ValueQuantity
import com.valdanix.ibb.api.models.eob.Coding

open class ComponentValues(code: Coding, valueQuantity: ValueQuantity) : Parcelable {

    @Expose
    var code: Coding = code

    @Expose
    var valueQuantity: ValueQuantity = valueQuantity

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(this.code, flags)
        this.valueQuantity.writeToParcel(parcel, flags)
    }

    companion object CREATOR : Parcelable.Creator<ComponentValues> {
        /**
         * Resolves the Coding class with this class's loader; a null result fails at !!, and the
         * ValueQuantity then reads from the following position.
         */
        override fun createFromParcel(parcel: Parcel) = ComponentValues(parcel.readParcelable(ComponentValues::class.java.classLoader)!!, ValueQuantity.CREATOR.createFromParcel(parcel))

        override fun newArray(size: Int) : Array<ComponentValues?> = arrayOfNulls(size)

    }
}
