/*
 * Walks the medications map of an XmlData and, for each entry, builds a MedicareMedication from
 * the entry's Keys.Source value and logs the entry key.
 */
package com.valdanix.ibb.api.myhealthevet;

import android.util.Log;

import com.valdanix.ibb.Keys;
import com.valdanix.ibb.api.models.myhealthevet.VaDataWrapper;
import com.valdanix.ibb.models.MedicareMedication;
import com.valdanix.ibb.xmlparser.XmlData;

import java.util.Map;

class MyHealtheVetDataWrapperXmlData {

    private static final String TAG = MyHealtheVetDataWrapperXmlData.class.getSimpleName();
    private VaDataWrapper dataWrapper;
    private XmlData xmlData;

    public MyHealtheVetDataWrapperXmlData(VaDataWrapper dataWrapper, XmlData xmlData) {
        this.xmlData = xmlData;
        this.dataWrapper = dataWrapper;
    }

    public void convert() {

        Log.d(TAG, "xmlData starting medications");
        for (Map.Entry entry : xmlData.medications.entrySet()) {

            // This is an unchecked cast: a value that is not a Map throws ClassCastException here,
            // and a non-String value throws at the assignment below.
            Map<String, String> map = (Map<String, String>) entry.getValue();

            MedicareMedication medicareMedication = new MedicareMedication();
            // An entry without a Source key gives a null source.
            String value = map.get(Keys.Source);
            medicareMedication.setSource(value);

            Log.d(TAG, "key=" + entry.getKey());
        }
    }

}
