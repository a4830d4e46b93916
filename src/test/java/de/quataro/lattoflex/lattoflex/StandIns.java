/*
 * Keeps a single GatewayStandIn and WebserviceStandIn per JVM, each started lazily on first
 * request, so all test classes share them. The synchronized accessors keep two callers from
 * starting a second server on the same port.
 */
package de.quataro.lattoflex.lattoflex;

import de.quataro.stubs.GatewayStandIn;
import de.quataro.stubs.WebserviceStandIn;

/**
 * The stand-in servers the tests talk to, started once per test run on the ports the app uses: the
 * gateway on 8080 (LattoConnect adds that port to the stored host) and the webservice on 80
 * (app.example reaches it through the JVM hosts file set in the pom).
 */
public class StandIns {

	private static GatewayStandIn gateway;
	private static WebserviceStandIn webservice;

	public static synchronized GatewayStandIn gateway() throws Exception {
		if (gateway == null) {
			gateway = GatewayStandIn.start(8080);
		}
		return gateway;
	}

	public static synchronized WebserviceStandIn webservice() throws Exception {
		if (webservice == null) {
			webservice = WebserviceStandIn.start(80);
		}
		return webservice;
	}

	/** Serves port 80 again after a test stopped the webservice. */
	public static synchronized void restartWebservice() throws Exception {
		// Starts a new instance unconditionally and replaces the field, so call it only after the
		// previous one has stopped.
		webservice = WebserviceStandIn.start(80);
	}
}
