/*
 * Parcelable holder for text, title, subtitle, id, two link texts and two URLs, all empty by
 * default; the internal constructor limits creation to this module.
 */
package com.valdanix.ibb.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class VirusAlertData
internal constructor(val text: String = "",
                     val url: String = "",
                     val title: String = "",
                     val subTitle: String = "",
                     val linkText: String = "",
                     val id: String = "",
                     val linkText2: String = "",
                     val url2 :String = "")
    : Parcelable
