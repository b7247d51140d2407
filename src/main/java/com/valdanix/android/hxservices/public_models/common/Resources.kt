/*
 * Open holder class whose health_objects list starts out empty.
 */
package com.valdanix.android.hxservices.public_models.common

import java.util.ArrayList

open class Resources {
    var health_objects: List<HealthObject>  = ArrayList<HealthObject>()
}
