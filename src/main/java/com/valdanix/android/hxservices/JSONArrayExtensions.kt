package com.valdanix.android.hxservices

import org.json.JSONArray
import org.json.JSONObject

/**
 * Appends a new one-key object, e.g. ("npi","123") adds {"npi":"123"}.
 */
internal fun JSONArray.putObject(key:String,value:String){
    val obj = JSONObject()
    obj.put(key,value)
    this.put(obj)
}

/**
 * Returns a new array that omits the listed positions. Each element is read with getJSONObject, so
 * non-object elements throw. An empty list returns this same array.
 */
internal fun JSONArray.removeAll(removeList: MutableList<Int>) : JSONArray{
    if(removeList.size == 0) return this
    val newArray = JSONArray();
    val maxIndex: Int = this.length() - 1;

    //loop through all of the indexes
    for (index in 0..maxIndex) {
        var removed = false
        val size = removeList.size
        //loop through each of the indexes that will be removed
        for (position in 0 until size) {
            //when index is in remove list, break out of the inner for loop
            if (index == removeList[position]) {
                // Matched entries are taken out of removeList, so the caller's list is changed.
                removeList.remove(index);
                removed = true
                break;
            }
        }
        //when the value of index has not been found (is not in the remove list), add it to the new JSON Array
        if (!removed) {
            newArray.put(this.getJSONObject(index));
        }

    }
    return newArray;
}
