/*
 * Pairs an IbbHealthData with a HealthData, each defaulting to a new instance.
 */
package com.valdanix.ibb.models

import com.valdanix.android.hxservices.public_models.common.HealthData

data class Data(
    var ibbHealthData: IbbHealthData = IbbHealthData(),
    var healthData: HealthData = HealthData()
)
