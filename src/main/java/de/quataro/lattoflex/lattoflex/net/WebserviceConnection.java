/*
 * Connects HttpConnection's message-based results to a typed listener. HttpConnection is given a
 * Handler on the main looper and reports back with DID_SUCCEED, carrying the body as a String, or
 * with DID_ERROR; successful bodies are parsed as JSON before the listener is called. One listener
 * serves every request sent through the instance.
 */
package de.quataro.lattoflex.lattoflex.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import de.quataro.lattoflex.lattoflex.net.httpclient.HttpConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Sends {@link WebserviceRequest}s through {@link HttpConnection} and hands the parsed JSON
 * answer to the listener on the main thread.
 */
public class WebserviceConnection {
	
	private static final String LOG_TAG = "WebserviceConnection";
	
	/**
	 * Receives the result of a request, on the main thread.
	 */
	public interface WebserviceConnectionListener {
		/**the server answered with a JSON object or array*/
		public void connectionDidLoadResponse(WebserviceResponse result);
		/**the request failed or the answer was no JSON object or array*/
		public void connectionError();
	}
	
	private WebserviceConnectionListener listener;
	
	/**receives the HttpConnection status on the main thread*/
	private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case HttpConnection.DID_SUCCEED:
					didSucceed((String) msg.obj);
					break;
				case HttpConnection.DID_ERROR:
					Log.e(LOG_TAG, "Request failed: " + msg.obj);
					listener.connectionError();
					break;
			}
			return true;
		}
	});
	
	/**
	 * @param listener
	 * 		the listener to tell the result
	 */
	public WebserviceConnection(WebserviceConnectionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Posts the request's parameters as form body to the url.
	 * 
	 * @param request
	 * 		the request to send
	 * @param url
	 * 		the webservice url; '[' and ']' in it are sent percent-encoded
	 */
	public void sendReqDataRequest(WebserviceRequest request, String url) {
		Log.d(LOG_TAG, "Send request of type " + request.getType());
		// Only the brackets are escaped; for example, "...[type]=music" becomes
		// "...%5Btype%5D=music".
		String encodedUrl = url.replace("[", "%5B").replace("]", "%5D");
		new HttpConnection(handler).post(encodedUrl, request.getFormBody());
	}
	
	private void didSucceed(String body) {
		Object json;
		try {
			// nextValue() reads just the first JSON value, so a bare number or string parses but
			// is rejected below; an empty body throws and goes to connectionError.
			json = new JSONTokener(body).nextValue();
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Response is no JSON: " + body);
			listener.connectionError();
			return;
		}
		if (json instanceof JSONObject || json instanceof JSONArray) {
			listener.connectionDidLoadResponse(new WebserviceResponse(json));
		} else {
			Log.e(LOG_TAG, "Response is no JSON object or array: " + body);
			listener.connectionError();
		}
	}
}
