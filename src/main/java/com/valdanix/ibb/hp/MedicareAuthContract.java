package com.valdanix.ibb.hp;

import com.valdanix.ibb.api.models.ApiError;

import java.util.Map;

/**
 * Contract for the Medicare authorization view
 */

public interface MedicareAuthContract {

    /**
     * When data is returned from api, or an error occurs, this view will get a callback
     */
    interface View {

        /**
         * Called when data has been retrieved and ready to display.
         *
         * @param obj the data retrieved
         */
        void onCmsDataRetrieved(Map<String, Object> obj);

        /**
         * Called when retrieving the data fails.
         *
         * @param error the error that occurred
         */
        void onCmsFailure(ApiError error);

        /**
         * Shown while a CMS request is running.
         */
        void showProgress();

        /**
         * Hides the progress shown by showProgress.
         */
        void cancelProgress();

        /**
         * Called when the CMS response says the user denied the app access.
         */
        void onCmsResponseUserDeniedApp(ApiError error);
    }
}
