package de.quataro.lattoconnect;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Callbacks from LattoConnect and LattoConnectOld; the alias-based ones receive the reply's alias and its payload
 * array, whose first element is the info code.
 */
public interface LattoConnectionListenerInterface {
	public void connectionToGatewaySuccess();
	public void connectionToGatewayFailed();
	public void connectionToGatewayDisconnect();
	public void gatewaySearchFinishedWithServices(ArrayList<Service> s);
	public void receivedInitSuccess();
	public void receivedPowerSocketInfoForAlias(String alias,
			JSONArray data);
	public void receivedLampInfoForAlias(String alias, JSONArray data);
	public void receivedHeadingInfoForAlias(String alias, JSONArray data);
	public void receivedEngineInfoForAlias(String alias, JSONArray data);
	public void receivedBedInfoForAlias(String alias, JSONArray data);
	public void receivedAliasListGID(JSONArray res);
	public void teachinSuccess();
	public void teachinFailed();
	public void receivedAliasList(JSONArray jsonArray);
	

}
