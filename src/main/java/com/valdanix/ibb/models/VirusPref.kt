/*
 * Pairs a userid with a mutable list of Virus entries.
 */
package com.valdanix.ibb.models

open class VirusPref(var userid: String,
                     var viruses: MutableList<Virus>)
