/*
 * A mutable data holder that pairs one Link with one Entry.
 */
package com.valdanix.android.hxservices.unitedhealthcare.rest

import com.valdanix.ibb.api.models.eob.Entry
import com.valdanix.ibb.api.models.eob.Link

data class MedicationEntries
    (var link: Link, var entry: Entry)
