/*
 * Groups annotations, a string list and a string-to-boolean map, each an empty collection by
 * default.
 */
package com.valdanix.ibb.models

data class IbbHealthData(var annotations: List<TheAnnotation> = ArrayList(),
                         var warningUnderstoodList: List<String> = ArrayList(),
                         var hashMap: java.util.HashMap<String, Boolean> = HashMap())
