package com.valdanix.ibb.medicare;

import com.valdanix.ibb.api.models.ApiError;

import java.util.Map;

/*
 * File Description:
 *   Contract for the Medicare Auth process (Call to the API)
 *
 *
 * */
public interface MedicareAuthContract {

	/**
	 * Callbacks the view implements for the Medicare auth call: denial, data, failure and progress
	 * display.
	 */
	interface View {
		void onCmsResponseUserDeniedApp(ApiError error);
		void onCmsDataRetrieved(Map<String, Object> rsrcMap);
		void onCmsFailure(ApiError error);
		void showProgress();
		void cancelProgress();
	}

}
