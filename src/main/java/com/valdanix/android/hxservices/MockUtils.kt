/*
 * Reads a whole asset file at the given path into one string, closing the reader afterward.
 */
package com.valdanix.android.hxservices

import android.content.Context

class MockUtils {
  companion object {
    fun getJson(context: Context, path: String): String {
      return context.getResources().getAssets().open(path).bufferedReader().use {
        it.readText()
      }
    }
  }
}
