/*
 * Callback that receives a file name when a row is clicked.
 */
package com.valdanix.ibb.my_records;

public interface MyRecordsLayoutListener {
    void onRowClicked(String filename);
}
