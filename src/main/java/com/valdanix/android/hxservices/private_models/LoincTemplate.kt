/*
 * Pairs an id and description with its list of reference ranges.
 */
package com.valdanix.android.hxservices.private_models

import com.valdanix.android.hxservices.public_models.labs.ReferenceRange

data class LoincTemplate(
    val id:String,
    val description:String,
    val ranges:List<ReferenceRange>){
}
