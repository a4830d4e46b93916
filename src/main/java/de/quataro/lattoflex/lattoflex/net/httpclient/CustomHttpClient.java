/*
 * Adds nothing to DefaultHttpClient; the no-argument constructor keeps all its default parameters
 * and connection handling.
 */
package de.quataro.lattoflex.lattoflex.net.httpclient;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The http client of {@link HttpConnection}: a DefaultHttpClient with its default settings.
 */
public class CustomHttpClient extends DefaultHttpClient {
	
	public CustomHttpClient() {
		super();
	}
}
