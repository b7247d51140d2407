/*
 * Saves an edited provider record off the main thread and reports back through a callback.
 * saveNpiProvider wraps the caller's listener and starts SaveProviderAsyncTask. The task picks the
 * data manager that matches the provider's model type, hands it the clone and the provider, then
 * stores that manager's data with the app's AES encrypter. Once the background work returns,
 * onSuccess runs on the main thread.
 */
package com.valdanix.ibb.summary.async_tasks;

import android.os.AsyncTask;

import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.models.Provider;

public class ProvidersAsyncTasks
{
	private static final String TAG = "ProvidersAsyncTasks";

	/**
	 * Callback for the outcome of a save; the task in this class calls onSuccess after its
	 * background step returns.
	 */
	public static interface LocalListener
	{
		public void onSuccess();

		public void onFailure();
	}

	public void saveNpiProvider(Api api, Provider provider, Provider clonedProvider, final LocalListener listener)
	{
		// The anonymous listener passes each callback unchanged to the caller's listener.
		new SaveProviderAsyncTask(api, provider, clonedProvider, new LocalListener()
		{
			@Override
			public void onSuccess()
			{
				listener.onSuccess();
			}

			@Override
			public void onFailure()
			{
				listener.onFailure();
			}
		}).execute();
	}

	/**
	 * Static so the task holds no reference to an outer instance; all its inputs come through the
	 * constructor.
	 */
	private static class SaveProviderAsyncTask extends AsyncTask<Void, Void, Void>
	{
		private LocalListener listener;
		private Provider provider;
		private Provider clonedProvider;
		private Api api;

		/**
		 * saveProvider is passed the clone first and then the provider.
		 */
		private SaveProviderAsyncTask(Api api, Provider provider, Provider clonedProvider, LocalListener listener)
		{
			this.listener = listener;
			this.provider = provider;
			this.clonedProvider = clonedProvider;
			this.api = api;
		}

		@Override
		protected void onPostExecute(Void aVoid)
		{
			super.onPostExecute(aVoid);
			// Runs on the main thread after doInBackground, so the listener may update views.
			listener.onSuccess();
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			// Each branch saves first and then calls store, so the saved change is part of what
			// gets persisted. A provider whose type matches none of the six branches is left
			// unsaved, and the task still returns normally.
			if(provider.getType() == Api.ModelType.MEDICARE)
			{
				api.getDataManager().getMedicareManager().saveProvider(clonedProvider, provider);
				api.getDataManager().getMedicareManager().store(api.getAesEncrypter());
			}
			else if(provider.getType() == Api.ModelType.TRICARE)
			{
				api.getDataManager().getTricareDataManager().saveProvider(clonedProvider, provider);
				api.getDataManager().getTricareDataManager().store(api.getAesEncrypter());
			}
			else if(provider.getType() == Api.ModelType.EPIC)
			{
				api.getDataManager().getEpicManager().saveProvider(clonedProvider, provider);
				api.getDataManager().getEpicManager().store(api, api.getAesEncrypter(), null);
			}
			else if(provider.getType() == Api.ModelType.HUMANA)
			{
				api.getDataManager().getHumanaManager().saveProvider(clonedProvider, provider);
				api.getDataManager().getHumanaManager().store(api.getAesEncrypter(), null);
			}
			else if(provider.getType() == Api.ModelType.UNITED_HEALTHCARE)
			{
				api.getDataManager().getUnitedHealthcareDataManager().saveProvider(clonedProvider, provider);
				api.getDataManager().getUnitedHealthcareDataManager().store(api.getAesEncrypter(), null);
			}
			else if(provider.getType() == Api.ModelType.VA)
			{
				api.getDataManager().getVaDataManager().saveProvider(clonedProvider, provider);
				api.getDataManager().getVaDataManager().store(api.getAesEncrypter());
			}

			return null;
		}
	}

}
