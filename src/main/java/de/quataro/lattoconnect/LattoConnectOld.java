/*
 * Finds a gateway on the local Wi-Fi with JmDNS, connects to it over a SocketIOClient on port
 * 8080, sends bed, lamp, heating and power-socket commands to aliases, and keeps app settings in
 * SharedPreferences. Discovery runs on an AsyncTask and listener threads, which add resolved
 * services to a shared list; a handler timer ends the search after 25 seconds and gives that list
 * to the delegate. Commands pass through sendCmdToAlias into emitToSocket, which sends only while
 * status is connected. Client callbacks set that status and hand events and acks to the delegate.
 * The preference helpers store and read JSON array strings.
 */
package de.quataro.lattoconnect;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;

import de.quataro.ui.CustomFragment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SocketIOClient calls back into this object, and those callbacks move status between its
 * states, so a command sent before onConnect has run is dropped.
 */
public class LattoConnectOld implements SocketIOClient.Handler {
	
    /**
     * connectToSocketUri sets isConneting and onConnect sets connected; onDisconnect, onError and
     * disconnect (from connected only) set noConnection.
     */
    public enum ConnectingStatus { noConnection, isConneting, connected }
	
	public ConnectingStatus status;
	
	/**
	 * Sets the same start state as the constructor; nothing in this class calls it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		status = ConnectingStatus.noConnection;
	}

	/**
	 * In seconds; searchForGateway multiplies it by 1000 for postDelayed, giving 25000 ms.
	 */
	final int kTimeOutServiceResolveInSec= 25;
	final String kBonjourServiceType=	"_vibradorm._tcp.local.";
	/**
	 * Milliseconds that resentCmd waits before each run of its chain.
	 */
	public static final int kResendDelay = 100;
	/**
	 * Number of times loadInfoFromAlias sends each info request.
	 */
	final int kResentCmdForResponse = 1;
    final int maxEngineStanding = 250;
    final public int kHasLampInt= 6;
    final public int kHasHeadingInt = 49;
    final public int kEngineMemoryToleranze = 10;
    final public int kSendDelay = 350;
    	
	/**
	 * Name of the private preferences file that every save and get method here opens; it is static
	 * so the static Bluetooth helpers can reach it.
	 */
	public static final String prefKey = "LattoflexPref";
	final public String prefKeySocketUri=	"SocketUri";
	final public String prefKeySelectedAliasList=	"SelectedAliasList";
	/**
	 * Each of these keys holds a JSON array stored as a string and is parsed back with new
	 * JSONArray.
	 */
	final public String prefKeyMemory=	"MemoryLattoflex";
	final public String prefKeyStdMemoryCreated=	"MemoryCreatedLattoflex";
    final public String prefKeyUndoPostions="prefKeyUndoPostions";
    final public String prefKeyAListListGID="prefKeyAListListGID";
    public static final String prefKeyisBluetooth = "prefKeyisBluetooth";

	/**
	 * JmDNS listener threads add and remove entries, and the handler thread reads them; every such
	 * access synchronizes on the list. Only the constructor assigns it.
	 */
	ArrayList<Service> services;
	LattoConnectionListenerInterface delegate;
	/**
	 * Created on the background thread in searchForGateway and closed by stopDnsListenerRunable.
	 */
	JmDNS  serviceFinder;
    SocketIOClient soClient;
    WifiInfo wifiInfo;
    WifiManager.MulticastLock lock;

	ServiceListener mDnsServiceListener = new ServiceListener() {
		
	    @Override
	    public void serviceResolved(ServiceEvent ev) {
	        final Service found = fromEvent(ev);
	        // Filtering relies on Service equality, so a service resolved twice is listed once. The
	        // list is shared with the main thread, so it is only touched while locked.
	        synchronized (services) {
	        	if(!services.contains(found)){
	        		services.add(found);
	        	}
	        }
	    }
	
	    @Override
	    public void serviceRemoved(ServiceEvent ev) {
	    	// A removed service comes unresolved, without URLs, so it is matched by name.
	    	synchronized (services) {
	    		for (int i = services.size() - 1; i >= 0; i--) {
	    			if (services.get(i).name.equals(ev.getInfo().getName())) services.remove(i);
	    		}
	    	}
	    }
	
	    @Override
	    public void serviceAdded(ServiceEvent event) {
	    	// At this point only the type and name are known; the request asks JmDNS to resolve
	    	// the service, and the result comes back through serviceResolved.
	    	serviceFinder.requestServiceInfo(event.getType(), event.getName(), 1);
	    }
	};
	
	/**
	 * Created with no Looper argument, so it uses the constructing thread's Looper; the resend
	 * chain and the discovery stop timer both run there.
	 */
	Handler mHandler = new Handler();
	
	public LattoConnectOld(LattoConnectionListenerInterface _delegate){
		delegate = _delegate;
		services = new ArrayList<Service>();
		status = ConnectingStatus.noConnection;
	}
	
	/**
	 * Keeps the aliases whose gid is 4. Example: [{"alias":"A","gid":4},{"alias":"B","gid":1}]
	 * gives ["A"]. An entry with no gid or alias throws a JSONException, which is printed, and the
	 * loop moves on to the next entry.
	 */
	public JSONArray getPowerSocketsAliasList(CustomFragment frag){
		JSONArray aliasList = getAliasListWithGIDPref(frag);
		JSONArray res = new JSONArray();
		Log.d(this.getClass().toString(), "getPowerSocketsAliasList:"+ aliasList);
		for (int  i = 0; aliasList.length() > i; i++) {
			try {
				if (aliasList.getJSONObject(i).getInt("gid") == 4){
					res.put(aliasList.getJSONObject(i).get("alias"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return res;
	}
	
		/**
		 * Same filter as the fragment overload, for callers that already hold the preferences.
		 */
		public JSONArray getPowerSocketsAliasList(SharedPreferences prefs){
			JSONArray aliasList = getAliasListWithGIDPref(prefs);
			JSONArray res = new JSONArray();
			Log.d(this.getClass().toString(), "getPowerSocketsAliasListPref:"+ aliasList);
			for (int  i = 0; aliasList.length() > i; i++) {
				try {
					if (aliasList.getJSONObject(i).getInt("gid") == 4){
						res.put(aliasList.getJSONObject(i).get("alias"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return res;
		}
	
	/**
	 * Replaces the whole stored list; commit writes synchronously before returning.
	 */
	public void saveAliasListWithGIDToPref(JSONArray jList, CustomFragment frag) {
		SharedPreferences prefs = frag.getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String strList = jList.toString();
		editor.putString(prefKeyAListListGID, strList);
		editor.commit();
	}
	
	/**
	 * When nothing is stored or the text does not parse, the exception is printed and an empty
	 * array is returned, so callers can loop without null checks.
	 */
	public JSONArray getAliasListWithGIDPref(SharedPreferences prefs) {
		String strList =prefs.getString(prefKeyAListListGID, "");

		JSONArray json = new JSONArray();
		
		try {
			json = new JSONArray(strList);
		} catch (JSONException e) {
	
			e.printStackTrace();
		}
		
		return json;
	}
	
	public JSONArray getAliasListWithGIDPref(CustomFragment frag) {
		SharedPreferences prefs = frag.getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		return getAliasListWithGIDPref(prefs);
	}
	
	/**
	 * Records whether the standard memory entries exist yet; getMemoryCreated reads it back with
	 * false as the default.
	 */
	public void saveMemoryCreated(boolean created,  CustomFragment frag) {
		SharedPreferences prefs = frag.getSherlockActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(prefKeyStdMemoryCreated, created);
		editor.commit();
	}

	public boolean getMemoryCreated( CustomFragment frag) {
		SharedPreferences prefs = frag.getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);

		return prefs.getBoolean(prefKeyStdMemoryCreated,false);
	}

    /**
     * Static, so it can be called before any instance exists; getIsBluetooth returns false until
     * it has been saved once.
     */
    public static void saveIsBluetooth(boolean isBluetooth, Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(prefKeyisBluetooth, isBluetooth);
		editor.commit();
	}

    public static boolean getIsBluetooth(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE);

        return prefs.getBoolean(prefKeyisBluetooth,false);
    }

	/**
	 * Overwrites the whole memory list; the SherlockActivity overload writes the same key.
	 */
	public void saveMemoryToPref(JSONArray jList, CustomFragment frag) {
		SharedPreferences prefs = frag.getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String strList = jList.toString();
		editor.putString(prefKeyMemory, strList);
		editor.commit();
	}
	
	public void saveMemoryToPref(JSONArray jList, SherlockActivity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String strList = jList.toString();
		editor.putString(prefKeyMemory, strList);
		editor.commit();
	}

	/**
	 * Falls back to an empty array on missing or unparseable data, like the other readers.
	 */
	public JSONArray getMemoryPref( CustomFragment frag) {
		SharedPreferences prefs = frag.getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		String strList =prefs.getString(prefKeyMemory, "");

		JSONArray json = new JSONArray();
		
		try {
			json = new JSONArray(strList);
		} catch (JSONException e) {
	
			e.printStackTrace();
		}
		
		return json;
	}
	
	public JSONArray getMemoryPref( SherlockActivity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		String strList =prefs.getString(prefKeyMemory, "");

		JSONArray json = new JSONArray();
		
		try {
			json = new JSONArray(strList);
		} catch (JSONException e) {
	
			e.printStackTrace();
		}
		
		return json;
	}
	
    /**
     * Copies the strings into a JSON array in list order, so getPrefSelectedAliasList returns them
     * in the same order.
     */
    public void saveToPrefSelectedAliasList(ArrayList<String> list,  CustomFragment frag) {
    	JSONArray jList = new JSONArray();
    	for (int count = 0; list.size() > count; count++) {
            jList.put(list.get(count));
    	}
    	
		SharedPreferences prefs = frag.getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String strList = jList.toString();
		editor.putString(prefKeySelectedAliasList, strList);
		editor.commit();
	}
	
	public JSONArray getUndoPostions(CustomFragment frag) {
		SharedPreferences prefs = frag.getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);

		return getUndoPostions(prefs);
	}
	
	public JSONArray getUndoPostions(SherlockActivity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE);

		return getUndoPostions(prefs);
	}
	
	public void saveUndoPostions(JSONArray pos ,CustomFragment frag) {
		SharedPreferences prefs = frag.getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		saveUndoPostions(pos, prefs);
	}
	
	public void saveUndoPostions(JSONArray pos ,SherlockActivity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
		saveUndoPostions(pos, prefs);
	}
	
	/**
	 * Writes only a non-null list with at most 7 entries. Example: an 8-entry list writes nothing,
	 * and the previously stored positions stay.
	 */
	private void saveUndoPostions(JSONArray jList, SharedPreferences prefs) {
		if (jList != null && jList.length() <= 7) {

			SharedPreferences.Editor editor = prefs.edit();
			String strList = jList.toString();
			editor.putString(prefKeyUndoPostions, strList);
			editor.commit();
		}
	}
	
	
	/**
	 * Returns an empty array when nothing is stored or the stored text does not parse.
	 */
	private JSONArray getUndoPostions(SharedPreferences prefs) {
		String strList =prefs.getString(prefKeyUndoPostions, "");
		JSONArray json = new JSONArray();
		try {
			json = new JSONArray(strList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public String getSocketUri( CustomFragment frag) {
		SharedPreferences prefs = frag.getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);

		return getSocketUri(prefs);
	}
	
	public String getSocketUri( SherlockActivity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE);

		return getSocketUri(prefs);
	}
	
	/**
	 * Returns the empty default when no URI has been stored.
	 */
	public String getSocketUri(SharedPreferences prefs) {
		return prefs.getString(prefKeySocketUri, "");
	}


		public ArrayList<String> getPrefSelectedAliasList( CustomFragment frag) {
		SharedPreferences prefs = frag.getActivity().getSharedPreferences(prefKey, Context.MODE_PRIVATE);

			return getPrefSelectedAliasList(prefs);
		}

		public ArrayList<String> getPrefSelectedAliasList( SherlockActivity activity) {
			SharedPreferences prefs = activity.getSharedPreferences(prefKey, Context.MODE_PRIVATE);

			return getPrefSelectedAliasList(prefs);
		}
		
		/**
		 * Parses the stored array and copies its elements in order; a parse failure leaves the
		 * list empty.
		 */
		public ArrayList<String> getPrefSelectedAliasList( SharedPreferences prefs) {
		ArrayList<String> list = new ArrayList<String>();
		String strList =prefs.getString(prefKeySelectedAliasList, "");

		JSONArray json = new JSONArray();
		
		try {
			json = new JSONArray(strList);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		for (int i = 0; json.length() > i; i++) {
			try {
				list.add((String) json.get(i));
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		return list;
	}
	
	/**
	 * Index into the discovery list, in the order services were resolved.
	 */
	public Service getService(int i){
		return services.get(i);
	}
	
	/**
	 * Keeps only the first URL the resolved service advertises; equality of the resulting Service
	 * decides duplicates in serviceResolved.
	 */
	private Service fromEvent(ServiceEvent ev) {
	    return new Service(ev.getInfo().getName(), ev.getInfo().getURLs()[0]);
	}

	public void searchForGateway(WifiManager wifi){
		 // The multicast lock lets the device receive mDNS replies; it is still held when this
		 // method returns and is released when the search ends.
		 lock = wifi.createMulticastLock("Lattoflex");
	     lock.setReferenceCounted(true);
	     lock.acquire();
	     // Read on the caller's thread before the task starts, so doInBackground uses the
	     // connection info as of this call.
	     wifiInfo = wifi.getConnectionInfo();
		
		AsyncTask<Void,Void,Void> broadcastTask = new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... params) {
				try{
				int intaddr = wifiInfo.getIpAddress();
				// wifi ip address is little endian
				byte[] byteaddr = new byte[] {
					    (byte) (intaddr & 0xff), 
					    (byte) (intaddr >> 8 & 0xff), 
					    (byte) (intaddr >> 16 & 0xff), 
					    (byte) (intaddr >> 24 & 0xff) 
					};
				InetAddress addr = InetAddress.getByAddress(byteaddr);
				
				// The stop timer is posted before JmDNS.create, so the 25000 ms deadline counts
				// from here and runs on mHandler's thread even though this code runs in the
				// background.
				mHandler.postDelayed(stopDnsListenerRunable, kTimeOutServiceResolveInSec*1000);
				serviceFinder = JmDNS.create(addr);
				// From here on, events for the service type arrive on JmDNS threads through
				// mDnsServiceListener.
				serviceFinder.addServiceListener(kBonjourServiceType, mDnsServiceListener);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				return null;
			}

		};
		// Returns at once; the address conversion and JmDNS setup run off the calling thread.
		broadcastTask.execute();
		
		
	}
	
	private Runnable stopDnsListenerRunable = new Runnable() {

		@Override
		public void run() {
			
			// The search ends here: the discovery is closed and the multicast lock released.
			LattoConnect.closeDiscovery(serviceFinder);
			lock.release();
			// The delegate gets the list itself, not a copy; holding the lock during the callback
			// stops listener threads from changing it while the delegate reads it.
			synchronized (services) {
				delegate.gatewaySearchFinishedWithServices(services);
			}
		}
	};
	
	public 	void connectToSocketUri(String uri){
		status = ConnectingStatus.isConneting;
		soClient = new SocketIOClient(URI.create("http://"+uri+":8080"), this);
		soClient.connect();
		
	}
	
	/**
	 * Acts only when connected; during isConneting nothing is closed and status is left as it is.
	 */
	public void disconnect(){
		if(status == ConnectingStatus.connected){
			try {
				soClient.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			status = ConnectingStatus.noConnection;
		}
	}
	
	public void loadAliasList() {
		JSONArray arguments = new JSONArray();
		// Sent with no arguments and tagged aliasList, the same send type deleteAlias uses.
		emitToSocket("V2G4GetAliasList", arguments, SocketIOClient.SendType.aliasList);
	}
	
	public void loadAliasListAndGID() {
		JSONArray arguments = new JSONArray();
		emitToSocket("V2G4GetAliasListAndGID", arguments, SocketIOClient.SendType.aliasListGID);
	}

	public void deleteAlias(String alias){
		JSONArray arguments = new JSONArray();
		arguments.put(alias);
		emitToSocket("V2G4DeleteAlias", arguments, SocketIOClient.SendType.aliasList);
	}
	
	/**
	 * The payload is one object, {"alias": alias, "master": "1"}, tagged teachin; onAckTeachin
	 * interprets the teach-in acks.
	 */
	public void teachinAlias(String alias) {
		try {
			JSONArray arguments = new JSONArray();
			JSONObject second = new JSONObject();
			second.put("alias", alias);
			second.put("master", "1");
			arguments.put(second);
			emitToSocket("V2G4TeachIn", arguments,SocketIOClient.SendType.teachin);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The only path to the socket. When not connected, the event is dropped with no queue and no
	 * error returned; JSON errors are printed.
	 */
	private void emitToSocket(String event, JSONArray args, SocketIOClient.SendType type){
		if(status == ConnectingStatus.connected){
			try {
				soClient.emitType(event, args, type);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds [alias, cmd in decimal, [data...]]. Example: setLampForAlias("A", 3, 10) sends
	 * ["A","17",["3","10"]]. Null data entries are skipped, and empty data becomes [""].
	 */
	private void sendCmdToAlias(String alias, int cmd, String[] data) {
		JSONArray arguments = new JSONArray();
		arguments.put(alias);
		arguments.put(cmd+"");
		JSONArray second = new JSONArray();
		if(data.length > 0){
			for (int i = 0; i < data.length; i++) {
				if(data[i] != null){
					second.put(data[i]);
				}
			}
		}else{
			second.put("");
		}
		arguments.put(second);		
		emitToSocket("V2G4SendCmd", arguments, SocketIOClient.SendType.normal);
		
	}
	
	/**
	 * Each of these passes an info code as data. loadInfoFromAlias always sends cmd 0x3d, so
	 * loadLampInfoFromAlias("A") sends ["A","61",["17"]] after 100 ms.
	 */
	public void loadBedInfoForAlias(String alias){
		loadInfoFromAlias(alias, 0x3d );
	}
	
	public void loadHeadingInfoFromAlias(String alias) {
		loadInfoFromAlias(alias, 0x35 );
	}
	
	public void loadLampInfoFromAlias(String alias){
		loadInfoFromAlias(alias, 0x11 );
	}
	
	public void loadEngineInfoFromAlias(String alias){
		loadInfoFromAlias(alias, 0x3f );
	}
	
	public void loadPowerSocketInfoFromAlias(String alias){
		// 0x8001 goes out as "32769"; on() hands replies with code 0x01, not 0x8001, to the
		// power-socket callback.
		loadInfoFromAlias(alias, 0x8001 );
	}
	
	private void loadInfoFromAlias(String alias, int data){
		// Each request has its own count: 1 sends the request once, 100 ms later.
		String[] strArray = {data + ""};
		resentCmd(alias, 0x3d, strArray, kResentCmdForResponse);
	}
	
	/**
	 * With count n there are n sends at 100, 200, … ms, and one last run at (n+1)·100 ms that
	 * sends nothing.
	 */
	private void resentCmd( final String alias, final int cmd,  final String[] data, final int count) {
		BedInfoRunnable resentCmdRunnable = new BedInfoRunnable(){

			@Override
			public void run() {
				// While the count is positive each run sends and schedules the next run with one
				// less; with 1, run one sends, run two finds 0 and the chain ends.
				if(count > 0){
					sendCmdToAlias(alias, cmd, data);
					resentCmd(alias, cmd, data, count - 1);
				}
			}
		};
		// run() reads the captured parameters, not these fields; the fields copy the same values
		// onto the runnable object.
		resentCmdRunnable.data = data;
		resentCmdRunnable.alias = alias;
		resentCmdRunnable.cmd = cmd;
		mHandler.postDelayed(resentCmdRunnable, kResendDelay);
		
	}

	/**
	 * Sends the level in decimal as the only data value.
	 */
	public void setPowerSocketForAlias(String alias, int level) {
		String[] data = { level + "" };
		sendCmdToAlias(alias, 0x8001, data);
	}
	
	public void setLampForAlias(String alias, int level, int timer) {
		String[] data = { level + "",  timer + "" };
		sendCmdToAlias(alias, 0x11, data);
		}	
	
	/**
	 * Same [level, timer] layout as the lamp command, on command 0x35.
	 */
	public void setKlimaForAlias(String alias, int level, int timer) {
		String[] data = { level + "",  timer + "" };
		sendCmdToAlias(alias, 0x35, data);
	}
	
	/**
	 * Movement commands carry no data, so the payload becomes [""].
	 */
	private void sendEngineMoveCmdToAlias(String alias, int cmd ) {
		sendCmdToAlias(alias, cmd, new String[0]);
	}
	
	/**
	 * The data is the fixed "1" and "63", then the six values in the order head, back, leg, food,
	 * bed, heart.
	 */
	public void moveAllEngineforAlias(String alias, int head, int back, int leg, int food, int bed, int heart) {
			String[] data = { "1", "63", head + "", back + "", leg + "", food + "", bed + "", heart + ""};
			sendCmdToAlias(alias, 0x0e, data);		
	}
	
	public void initBedWithAlias(String alias) {
			String[] data = { "1" };
			sendCmdToAlias(alias, 0x3e, data);		
	}
	
	/**
	 * Command 0x00 with no data, sent through the same path as the movement commands.
	 */
	public void resetOrInitBedWithAlias(String alias) {
		sendEngineMoveCmdToAlias(alias, 0x00);		
}
	
	/**
	 * In every up/down pair the up code is the down code plus one, e.g. head 0x03/0x02 and back
	 * 0x0b/0x0a.
	 */
	public void headUpForAlias(String alias){
		sendEngineMoveCmdToAlias(alias, 0x03);
	}
	
	public void headDownForAlias(String alias){
		sendEngineMoveCmdToAlias(alias, 0x02);
	}
	
	public void backUpForAlias(String alias){
		sendEngineMoveCmdToAlias(alias, 0x0b);
	}
	
	public void backDownForAlias(String alias){
		sendEngineMoveCmdToAlias(alias, 0x0a);
	}
	
	public void legUpForAlias(String alias){
		sendEngineMoveCmdToAlias(alias, 0x09);
	}
	
	public void legDownForAlias(String alias){
		sendEngineMoveCmdToAlias(alias, 0x08);
	}
	
	public void foodUpForAlias(String alias){
		sendEngineMoveCmdToAlias(alias, 0x05);
	}
	
	public void foodDownForAlias(String alias){
		sendEngineMoveCmdToAlias(alias, 0x04);
	}
	
	public void bedUpForAlias(String alias){
		sendEngineMoveCmdToAlias(alias, 0x07);
	}
	
	public void bedDownForAlias(String alias){
		sendEngineMoveCmdToAlias(alias, 0x06);
	}
	
	//------------------------------------------------------------------
	//Socket IO Handler delegate methodes
	//-------------------------------------------------------------------
	
	@Override
	public void onConnect() {
		// Status is set before the delegate is told, so commands the delegate sends from inside
		// this callback pass the connected check in emitToSocket.
		status = ConnectingStatus.connected;
		delegate.connectionToGatewaySuccess();			
	}

	@Override
	public void on(String event, JSONArray arguments) {
		// Expects arguments[1] to be the alias and arguments[2] an array whose first element is
		// the info code that picks the callback; an event without that array is ignored.
		if(arguments.length() > 0){
			// optJSONArray returns null instead of throwing when index 2 is missing or is not an
			// array.
			JSONArray info = arguments.optJSONArray(2);
			String alias = new String();
			try {
				// If index 1 cannot be read, alias stays as created above and the callback still
				// runs.
				alias = arguments.getString(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(info != null && info.length() > 0){
				int infoCode = 0;
				try {
					// A first element that is not an int leaves infoCode at 0, which matches no
					// case, so the event is ignored. Example: info [61, …] goes to
					// receivedBedInfoForAlias.
					infoCode = info.getInt(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				switch (infoCode) {
				case 0x3d:
					delegate.receivedBedInfoForAlias(alias, info);
					break;
				case 0x35:
					delegate.receivedHeadingInfoForAlias(alias, info);
					break;
				case 0x3f:
					delegate.receivedEngineInfoForAlias(alias, info);
					break;	
				case 0x11:
					delegate.receivedLampInfoForAlias(alias, info);
					break;	
				case 0x01:
					delegate.receivedPowerSocketInfoForAlias(alias, info);
					break;	
				default:
					break;
				}
			}
		}

		
	}

	@Override
	public void onDisconnect(int code, String reason) {
		status = ConnectingStatus.noConnection;
		delegate.connectionToGatewayDisconnect();
		
	}

	@Override
	public void onError(Exception error) {
		Log.e("Lattoconnect.sockeio.hanlder", "Error!!", error);	
		// Any client error, before or after the connection is up, sets noConnection and is
		// reported as a failed connection.
		status = ConnectingStatus.noConnection;
		delegate.connectionToGatewayFailed();
		
	}

	@Override
	public void onAck(String ack) {
		// The ack is parsed, but the result is not used or passed on.
		makeStringArrayFromAck(ack);
		
	}

	@Override
	public void onAckTeachin(String ack) {
		JSONArray res = makeStringArrayFromAck(ack);
		try {
			String str;
			// The status comes either as an object with a "Status" field or as a plain string; an
			// empty ack throws here and counts as failure.
			if (res.get(0).getClass().equals(JSONObject.class)) {
				str = ((JSONObject) res.get(0)).getString("Status");
			}else{
			str =  res.getString(0);
			}
			// The match ignores case but needs this exact phrase; any other status counts as
			// failure.
			if (str.equalsIgnoreCase("teach-in successfull")) {
				delegate.teachinSuccess();
			}else{
				delegate.teachinFailed();			
			}
		} catch (JSONException e) {
			e.printStackTrace();
			delegate.teachinFailed();
		}
		
	}
	
	@Override
	public void onAckAliasList(String ack) {
		JSONArray res = makeStringArrayFromAck(ack);
		// A failed parse still reaches the delegate, as an empty array.
		delegate.receivedAliasList(res);		
	}
	
	@Override
	public void onAckAliasListGID(String ack) {
		JSONArray res = makeStringArrayFromAck(ack);
		Log.d("%%%% Lattoconnect.sockeio.hanlder.onAckAliasListGID", "%%%% res: "+ res);
		delegate.receivedAliasListGID(res);		
	}
	
	// strips the ack framing and null entries so the payload parses as a flat JSON array
	private JSONArray makeStringArrayFromAck(String ack) {
		// Example: 1+[["a","b",null]] loses "1+", then "[[" and "]]" collapse to single brackets,
		// giving ["a","b",null], and ",null" goes, leaving ["a","b"]. Text that still fails to
		// parse gives an empty array.
		String s = ack.replace("1+", "");
		s = s.replace("[[", "[").replace("]]", "]").replace(",null", "").replace("[null]", "").replace("[null,","[");

		JSONArray json = new JSONArray();
		try {
			json = new JSONArray(s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json; 
	}
}
