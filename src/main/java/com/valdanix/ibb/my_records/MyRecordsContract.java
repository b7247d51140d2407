/*
 * Callbacks the presenter uses to report refreshed records, new camera pictures and failures.
 */
package com.valdanix.ibb.my_records;

import java.io.File;
import java.util.List;

public interface MyRecordsContract {
    interface View {
        void onFailure(int resultCode, String msg);
        void onPictureAction(final File file);
        void onRecordsRefreshed(List<MyRecord> list);
    }

}
