/*
 * Wraps the parsed answer as a plain Object, so callers use instanceof to tell a JSONObject from a
 * JSONArray.
 */
package de.quataro.lattoflex.lattoflex.net;

/**
 * The parsed answer of the content webservice.
 */
public class WebserviceResponse {

	/**the parsed JSON body: a JSONObject or a JSONArray*/
	private Object bodyList;
	
	public WebserviceResponse(Object bodyList) {
		this.bodyList = bodyList;
	}
	
	/**
	 * @return the parsed JSON body, a {@link org.json.JSONObject} or a {@link org.json.JSONArray}
	 */
	public Object getBodyList() {
		return bodyList;
	}
}
