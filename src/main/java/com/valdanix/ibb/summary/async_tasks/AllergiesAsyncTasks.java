/*
 * Runs allergy save, delete and add work on an AsyncTask background thread and reports back on the
 * main thread. Each public method wraps the caller's LocalListener in one that forwards both
 * callbacks, then starts a task. In doInBackground the task picks the data manager by
 * allergy.getType(), applies the change there, and calls store with the api's AES encrypter so the
 * change is written out. onPostExecute then calls onSuccess. The cloned allergy is passed as the
 * unedited original alongside the edited one.
 */
package com.valdanix.ibb.summary.async_tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.va_lighthouse.VaLighthouseAllergy;
import com.valdanix.ibb.models.Allergy;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.MedicareAllergy;
import com.valdanix.ibb.models.TricareAllergy;
import com.valdanix.ibb.models.VaAllergy;

import java.lang.reflect.Type;
import java.util.List;

public class AllergiesAsyncTasks {
	private static final String TAG = AllergiesAsyncTasks.class.getSimpleName();

	public void saveAllergy(Api api, Allergy allergy, Allergy clonedAllergy, LocalListener localListener) {
		// execute() runs the task on AsyncTask's default serial executor, so tasks started from
		// this class run one after another.
		new SaveAllergyAsyncTask(api, allergy, clonedAllergy, new LocalListener() {
			@Override
			public void onSuccess() {
				localListener.onSuccess();
			}

			@Override
			public void onFailure() {
				localListener.onFailure();
			}
		}).execute();
	}

	/**
	 * Static, so the task keeps no reference to an AllergiesAsyncTasks instance; everything it
	 * needs is passed in.
	 */
	private static class SaveAllergyAsyncTask extends AsyncTask<Void, Void, Void> {
		private LocalListener listener;
		private Allergy allergy;
		private Allergy clonedAllergy;
		private Api api;

		private SaveAllergyAsyncTask(Api api, Allergy allergy, Allergy clonedAllergy, LocalListener localListener) {
			this.listener = localListener;
			this.allergy = allergy;
			this.clonedAllergy = clonedAllergy;
			this.api = api;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			this.listener.onSuccess();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// These are separate ifs rather than else-if, but getType returns a single value, so
			// at most one branch runs. Each cast requires the allergy and its clone to be of the
			// class that matches the type; otherwise a ClassCastException is thrown on the
			// background thread.
			if(allergy.getType() == Api.ModelType.MEDICARE) {
				MedicareAllergy allergy = (MedicareAllergy) this.allergy;
				MedicareAllergy originalAllergy = (MedicareAllergy) this.clonedAllergy;

				// The original comes first and the edited allergy second, the same order used for
				// every source below.
				this.api.getDataManager().getMedicareManager().saveAllergy(originalAllergy, allergy);
				this.api.getDataManager().getMedicareManager().store(this.api.getAesEncrypter());
			}

			if(allergy.getType() == Api.ModelType.SELF_ENTERED) {
				this.api.getDataManager().getSelfEnteredManager().saveAllergy(this.clonedAllergy, this.allergy);
				this.api.getDataManager().getSelfEnteredManager().store(this.api.getAesEncrypter());
			}

			if(allergy.getType() == Api.ModelType.VA) {
				VaAllergy allergy = (VaAllergy) this.allergy;
				VaAllergy originalAllergy = (VaAllergy) this.clonedAllergy;

				api.getDataManager().getVaDataManager().saveAllergy(originalAllergy, allergy);
				api.getDataManager().getVaDataManager().store(api.getAesEncrypter());
			}

			if(allergy.getType() == Api.ModelType.TRICARE) {
				TricareAllergy allergy = (TricareAllergy) this.allergy;
				TricareAllergy originalAllergy = (TricareAllergy) this.clonedAllergy;

				api.getDataManager().getTricareDataManager().saveAllergy(originalAllergy, allergy);
				api.getDataManager().getTricareDataManager().store(api.getAesEncrypter());
			}

			if(allergy.getType() == Api.ModelType.VA_LIGHTHOUSE) {
				VaLighthouseAllergy allergy = (VaLighthouseAllergy) this.allergy;
				VaLighthouseAllergy originalAllergy = (VaLighthouseAllergy) this.clonedAllergy;

				api.getDataManager().getVaLighthouseDataManager().saveAllergy(originalAllergy, allergy);
				// The VA Lighthouse manager's store takes a second argument, which is passed here
				// as null.
				api.getDataManager().getVaLighthouseDataManager().store(api.getAesEncrypter(), null);
			}
			return null;
		}
	}

	public void deleteAllergy(Api api, Allergy allergy, Allergy clonedAllergy, LocalListener localListener) {
		new DeleteAllergyAsyncTask(api, allergy, clonedAllergy, new LocalListener() {
			@Override
			public void onSuccess() {
				localListener.onSuccess();
			}

			@Override
			public void onFailure() {
				localListener.onFailure();
			}
		}).execute();
	}

	private static class DeleteAllergyAsyncTask extends AsyncTask<Void, Void, Void> {
		private LocalListener listener;
		private Allergy allergy;
		private Allergy clonedAllergy;
		private Api api;

		private DeleteAllergyAsyncTask(Api api, Allergy allergy, Allergy clonedAllergy, LocalListener localListener) {
			this.listener = localListener;
			this.allergy = allergy;
			this.clonedAllergy = clonedAllergy;
			this.api = api;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			this.listener.onSuccess();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Self-entered and Medicare allergies have their own branch. Any other type deletes
			// nothing and still reports success.
			if(this.allergy.getType() == Api.ModelType.SELF_ENTERED) {
				// Self-entered deletion needs only the allergy; Medicare deletion also receives
				// the unedited clone.
				this.api.getDataManager().getSelfEnteredManager().deleteAllergy(this.allergy);
				this.api.getDataManager().getSelfEnteredManager().store(this.api.getAesEncrypter());
			} else if(this.allergy.getType() == Api.ModelType.MEDICARE) {
				MedicareAllergy allergy = (MedicareAllergy)this.allergy;
				MedicareAllergy originalAllergy = (MedicareAllergy) this.clonedAllergy;

				this.api.getDataManager().getMedicareManager().deleteAllergy(originalAllergy, allergy);
				this.api.getDataManager().getMedicareManager().store(this.api.getAesEncrypter());
			}
			return null;
		}
	}

	public void addAllergy(Api api, ConditionsProcedures conditionsProcedures, Allergy allergy, LocalListener localListener) {
		new AddAllergyAsyncTask(api, conditionsProcedures, allergy, new LocalListener() {
			@Override
			public void onSuccess() {
				localListener.onSuccess();
			}

			@Override
			public void onFailure() {
				localListener.onFailure();
			}
		}).execute();
	}

	private static class AddAllergyAsyncTask extends AsyncTask<Void, Void, Void> {
		private LocalListener listener;
		private Allergy allergy;
		private Api api;
		private ConditionsProcedures conditionsProcedures;

		private AddAllergyAsyncTask(Api api, ConditionsProcedures conditionsProcedures, Allergy allergy, LocalListener localListener) {
			this.listener = localListener;
			this.allergy = allergy;
			this.api = api;
			this.conditionsProcedures = conditionsProcedures;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			this.listener.onSuccess();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try{
				// The new condition entry is appended to the in-memory list first, and then the
				// whole list is serialised and saved through the conditions API.
				this.api.getDataManager().getConditionsProcedures().add(conditionsProcedures);
				// TypeToken keeps the List element type, which erasure would otherwise hide from
				// Gson.
				Type type = new TypeToken<List<ConditionsProcedures>>() {}.getType();
				String conditionsProceduresJson = this.api.getGson().toJson(this.api.getDataManager().getConditionsProcedures(), type);
				this.api.getConditionsApi().saveConditionsProcedures(conditionsProceduresJson);

				if(this.allergy.getType() == Api.ModelType.SELF_ENTERED) {
					this.api.getDataManager().getSelfEnteredManager().addAllergy(this.allergy);
					this.api.getDataManager().getSelfEnteredManager().store(this.api.getAesEncrypter());
				} else {
					// Any allergy that is not self-entered is treated as Medicare; another
					// concrete class fails this cast and lands in the catch below.
					MedicareAllergy allergy = (MedicareAllergy)this.allergy;

					this.api.getDataManager().getMedicareManager().addAllergy(allergy);
					this.api.getDataManager().getMedicareManager().store(this.api.getAesEncrypter());
				}

			}catch(Exception e){
				// Any exception is logged at debug level with its message. Work finished before
				// it, such as the appended condition entry, stays in place.
				Log.d(TAG, "error saving allergy "+e.getMessage());
			}
			return null;
		}
	}

	/**
	 * Callback pair handed to each public method; the tasks here call onSuccess from onPostExecute
	 * on the main thread.
	 */
	public interface LocalListener {
		void onSuccess();

		void onFailure();
	}
}
