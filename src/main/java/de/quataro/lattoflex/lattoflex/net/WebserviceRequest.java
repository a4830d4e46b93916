/*
 * Collects named parameters for one webservice call and turns them into a URL-encoded form body;
 * the type is kept apart, since callers put it into the URL instead.
 */
package de.quataro.lattoflex.lattoflex.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to the content webservice: its type and the parameters sent as form body.
 */
public class WebserviceRequest {

	/**the webservice type (contact, appfunctions, sleeptips, music)*/
	private String type;
	/**parameter names and values, in the order they were added*/
	private List<String[]> parameters = new ArrayList<String[]>();
	
	/**
	 * @param type
	 * 		the webservice type the request is for
	 */
	public WebserviceRequest(String type) {
		this.type = type;
	}
	
	/**
	 * Adds a parameter to the form body.
	 * 
	 * @param name
	 * 		the parameter name
	 * @param value
	 * 		the parameter value
	 */
	public void addParameter(String name, String value) {
		// Duplicate names are kept and sent as separate pairs, in the order they were added.
		parameters.add(new String[] { name, value });
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * @return the parameters as application/x-www-form-urlencoded text (UTF-8), e.g. "a=1&b=x+y"
	 */
	public String getFormBody() {
		StringBuilder body = new StringBuilder();
		try {
			for (String[] parameter : parameters) {
				// The separator goes before every pair except the first, so the body has no
				// leading or trailing '&'.
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(parameter[0], "UTF-8"));
				body.append('=');
				// A null value is sent as empty, for example "name=".
				body.append(URLEncoder.encode(parameter[1] == null ? "" : parameter[1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
		return body.toString();
	}
}
