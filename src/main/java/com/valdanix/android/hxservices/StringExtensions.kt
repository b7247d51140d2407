package com.valdanix.android.hxservices

/** Keeps at most the first 10 characters. */
fun String.trimDateStr() = if(this.length > 10) this.substring(0, 10) else this
