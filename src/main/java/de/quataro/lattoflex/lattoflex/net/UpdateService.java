/*
 * Each update method builds a WebserviceRequest named by its type and hands it to send(), which
 * posts it through a new WebserviceConnection to the webservice URL with the type appended. The
 * callback checks that the answer is a JSON array, stores it by type through store(), and then
 * tells the listener; any other answer or a failed request only reaches the error method. The type
 * string thus chooses both the content asked for and the InternalStorage setter the answer goes
 * to.
 */
package de.quataro.lattoflex.lattoflex.net;

import android.util.Log;

import de.quataro.lattoflex.lattoflex.data.InternalStorage;

import java.util.Date;

import org.json.JSONArray;

/**
 * Fetches the app functions, sleep tips and music lists from the content webservice and stores
 * them with {@link InternalStorage}. Each answer must be a JSON array in the shape the matching
 * InternalStorage setter reads. The listener is called on the main thread.
 */
public class UpdateService {
	
	private static final String LOG_TAG = "UpdateService";
	
	/**the webservice url, the type is appended*/
	private static final String WEBSERVICE_URL = "http://app.example/index.php?id=1&tx_webservice_pi1[type]=";
	
	private static final String TYPE_APP_FUNCTIONS = "appfunctions";
	private static final String TYPE_SLEEP_TIPS = "sleeptips";
	private static final String TYPE_MUSIC = "music";
	
	/**
	 * Told when an update is done, on the main thread.
	 */
	public interface UpdateServiceListener {
		/**the list was fetched and stored*/
		public void updateServiceFinished();
		/**the request failed or the answer was no JSON array; stored data is unchanged*/
		public void updateServiceFinishedWithError();
	}
	
	private UpdateServiceListener listener;
	
	public UpdateService(UpdateServiceListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Replaces the stored app functions by the fetched ones.
	 * 
	 * @param isNotGerman
	 * 		true asks for the English texts (parameter language=en), false for German (language=de)
	 */
	public void updateAppFunctions(boolean isNotGerman) {
		WebserviceRequest request = new WebserviceRequest(TYPE_APP_FUNCTIONS);
		// The form body becomes language=en or language=de.
		request.addParameter("language", isNotGerman ? "en" : "de");
		send(request);
	}
	
	/**
	 * Stores the fetched sleep tips (a tip with a stored uid replaces it).
	 */
	public void updateSleepTips() {
		send(new WebserviceRequest(TYPE_SLEEP_TIPS));
	}
	
	/**
	 * Stores the fetched albums and songs (songs already stored are kept).
	 */
	public void updateMusic() {
		send(new WebserviceRequest(TYPE_MUSIC));
	}
	
	private void send(final WebserviceRequest request) {
		// A fresh connection per request; the final request is captured so the callback knows
		// which type it answers.
		WebserviceConnection connection = new WebserviceConnection(new WebserviceConnection.WebserviceConnectionListener() {
			@Override
			public void connectionDidLoadResponse(WebserviceResponse result) {
				// A JSON object, which WebserviceConnection does accept, counts as an error here.
				if (!(result.getBodyList() instanceof JSONArray)) {
					Log.e(LOG_TAG, "Answer for " + request.getType() + " is no JSON array");
					listener.updateServiceFinishedWithError();
					return;
				}
				store(request.getType(), (JSONArray) result.getBodyList());
				listener.updateServiceFinished();
			}
			
			@Override
			public void connectionError() {
				Log.e(LOG_TAG, "Update of " + request.getType() + " failed");
				listener.updateServiceFinishedWithError();
			}
		});
		connection.sendReqDataRequest(request, WEBSERVICE_URL + request.getType());
	}
	
	private void store(String type, JSONArray list) {
		Log.d(LOG_TAG, "Storing " + list.length() + " entries of " + type);
		if (TYPE_APP_FUNCTIONS.equals(type)) {
			// App functions are replaced as a whole: the old rows are deleted first, so entries
			// missing from the answer disappear.
			InternalStorage.deleteAppFunctions();
			InternalStorage.setAppFunctions(list);
		} else if (TYPE_SLEEP_TIPS.equals(type)) {
			InternalStorage.setTips(list);
		} else {
			// Every type other than the two above lands here; this class sends only TYPE_MUSIC
			// besides them.
			InternalStorage.setMusic(list);
		}
		// The update time is kept per type and is written only after the list has been stored.
		InternalStorage.setLastUpdate(new Date(), type);
	}
}
