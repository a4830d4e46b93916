/*
 * Connects the app to a gateway, either through a Socket.IO client on port 8080 or through the
 * shared LattoflexBluetooth object, with the transport picked by a boolean kept in
 * SharedPreferences. Gateways are found by an mDNS search: resolved services collect in a shared
 * list, and after a fixed timeout the list goes to the listener, which then passes an address to
 * connectToSocketUri. Outgoing commands all pass through sendCmdToAlias, which packs bytes for
 * Bluetooth or builds a V2G4SendCmd event that emitToSocket sends only while status is connected.
 * Replies arrive through the SocketIOClient.Handler and Bluetooth callbacks, are parsed as JSON
 * and passed to the LattoConnectionListenerInterface delegate. Alias lists, memory, undo positions
 * and the socket URI are stored as JSON text in one private preferences file.
 */
package de.quataro.lattoconnect;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;

import de.quataro.lattoflex.lattoflex.bluetooth.LattoflexBluetooth;
import de.quataro.lattoflex.lattoflex.bluetooth.LattoflexBluetoothInterface;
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
 * Serves as both the Socket.IO handler and the Bluetooth listener, so both transports report
 * through the same onConnect and on methods. It must be built on a thread with a Looper, because
 * the constructors create its Handler.
 */
public class LattoConnect implements SocketIOClient.Handler, LattoflexBluetoothInterface {

    /**
     * Milliseconds between repeated info requests in resentCmd. Together with
     * kResentCmdForResponse, one request spans about 500 ms.
     */
    public static final int kResendDelay = 100;
    /**
     * Number of times loadInfoFromAlias sends each socket info request.
     */
    public static final int kResentCmdForResponse = 5;

    /**
     * Transitions: noConnection to isConneting when a socket connect starts, to connected in
     * onConnect, and back to noConnection in disconnect, onDisconnect or onError. Bluetooth goes
     * straight from noConnection to connected.
     */
    public enum ConnectingStatus {
        noConnection,
        isConneting,
        connected
    }

    /**
     * Multiplied by 1000 for postDelayed, so 25 gives a 25000 ms search.
     */
    final int kTimeOutServiceResolveInSec = 25;
    /**
     * mDNS service type that mDnsServiceListener subscribes to; services of other types are not
     * reported.
     */
    final String kBonjourServiceType = "_vibradorm._tcp.local.";

    public final int kHasLampInt = 6;
    public final int kHasHeadingInt = 49;

    /**
     * Name of the single preferences file, opened with MODE_PRIVATE, that every save and load here
     * uses. It is static so the static transport flag helpers can reach it.
     */
    public static final String prefKey = "LattoflexPref";
    public final String prefKeySocketUri = "SocketUri";
    public final String prefKeySelectedAliasList = "SelectedAliasList";
    public final String prefKeyMemory = "MemoryLattoflex";
    public final String prefKeyStdMemoryCreated = "MemoryCreatedLattoflex";
    public final String prefKeyUndoPostions = "prefKeyUndoPostions";
    public final String prefKeyAListListGID = "prefKeyAListListGID";

    /**
     * The activity constructor copies this flag into isBluetoothConnection. saveIsBluetooth
     * doesn't touch that field, so an existing instance keeps its transport.
     */
    public static final String prefKeyisBluetooth = "prefKeyisBluetooth";
    /**
     * Decides the route in most methods: true sends work to bluetoothConnection, false to the
     * socket and the preferences. Several preference reads return empty results while it is true.
     */
    public boolean isBluetoothConnection = false;

    /**
     * Receives every result and status change. It is called without a null check.
     */
    LattoConnectionListenerInterface delegate;

    /**
     * Written from JmDNS callback threads and read on the handler thread, so each access here
     * holds its monitor.
     */
    ArrayList<Service> services;

    /**
     * Held from the start of searchForGateway until stopDnsListenerRunable releases it.
     */
    WifiManager.MulticastLock lock;

    WifiInfo wifiInfo;
    JmDNS serviceFinder;
    /**
     * Bound to the Looper of the thread that built this object. The resend chain and the search
     * timeout both run there.
     */
    Handler mHandler;

    /**
     * Created anew on each socket connect. emitToSocket and disconnect use it only while status is
     * connected.
     */
    SocketIOClient soClient;
    /**
     * Gates socket traffic: emitToSocket drops events unless this is connected, and disconnect
     * does nothing otherwise.
     */
    public ConnectingStatus status;

    public LattoflexBluetooth bluetoothConnection;

    final int maxEngineStanding = 250;
    public final int kEngineMemoryToleranze = 10;


    public final int kSendDelay = 350;

    public Context context;
    public Activity activity;

    /**
     * Reads the saved transport flag, then gets the shared LattoflexBluetooth instance with this
     * object as its listener, so Bluetooth events reach connectionSuccess and recivedMsg.
     */
    public LattoConnect(Activity activity, Context context, LattoConnectionListenerInterface _delegate)
    {
        Log.d(getClass().getName(), "LattoConnect(activity...)");
        constructorForOldVars(_delegate);
        this.context = context;
        this.activity = activity;
        isBluetoothConnection = getIsBluetooth(activity);
        bluetoothConnection = LattoflexBluetooth.getInstance(activity, this);
    }

    /**
     * Leaves activity, context and bluetoothConnection null and forces socket mode. Stored data
     * can then be reached only through the overloads that take a fragment, an activity or prefs.
     */
    public LattoConnect(LattoConnectionListenerInterface _delegate)
    {
        constructorForOldVars(_delegate);
        this.isBluetoothConnection = false;
    }

    /*
        LattoflexBluetoothInterface
     */
    @Override
    public void deviceFound(ArrayList<BluetoothDevice> deviceArrayList) {

    }

    @Override
    public void scanHasStarted() {

    }

    @Override
    public void scanHasStoped() {

    }

    @Override
    public void deviceHasDisconnected() {

    }

    /**
     * A finished Bluetooth connection is handled like a socket connect: status becomes connected
     * and the delegate is told.
     */
    @Override
    public void connectionSuccess(String address) {
        onConnect();
    }

    /**
     * Bluetooth messages are fed into the socket event path, so on() expects the alias at index 1
     * and an array at index 2 whose first element is the info code.
     */
    @Override
    public void recivedMsg(JSONArray msg) {
        this.on("BluetoothMSG", msg);
    }

    /**
     * Acts only in Bluetooth mode and only when an instance already exists. Calling getInstance
     * again registers this object as the listener once more.
     */
    public void setBluetoothDelegate(){
        if(isBluetoothConnection){
            if(bluetoothConnection!=null){
                Log.d(getClass().getName(), "setBluetoothDelegate()");
                bluetoothConnection = LattoflexBluetooth.getInstance(this.activity, this);
            }
        }
    }

    /**
     * Keeps the aliases of the stored entries whose gid is 4. For example,
     * [{"alias":"A","gid":4},{"alias":"B","gid":1}] gives ["A"]. In Bluetooth mode the result is
     * always empty.
     */
    public JSONArray getPowerSocketsAliasList(CustomFragment frag){
        JSONArray aliasList;
        JSONArray res;
        if(isBluetoothConnection){
            res = new JSONArray();
        } else {
            aliasList = getAliasListWithGIDPref(frag);
            res = new JSONArray();
            Log.d(getClass().toString(), "getPowerSocketsAliasList:"+aliasList);
            // An entry without gid or alias throws inside the try and is logged and skipped, so
            // the other entries are still checked.
            for(int i=0; aliasList.length() > i; i++){
                try {
                    if(aliasList.getJSONObject(i).getInt("gid")== 4){
                        res.put(aliasList.getJSONObject(i).get("alias"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Same gid 4 filter as the fragment overload, but reads from the given preferences.
     */
    public JSONArray getPowerSocketsAliasList(SharedPreferences prefs){
        JSONArray aliasList;
        JSONArray res;
        if(isBluetoothConnection){
            res = new JSONArray();
        } else {
            aliasList = getAliasListWithGIDPref(prefs);
            res = new JSONArray();
            Log.d(getClass().toString(), "getPowerSocketsAliasListPref:" + aliasList);
            for(int i=0; aliasList.length() > i; i++){
                try {
                    if(aliasList.getJSONObject(i).getInt("gid")== 4){
                        res.put(aliasList.getJSONObject(i).get("alias"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Stores the list as JSON text under prefKeyAListListGID. In Bluetooth mode nothing is
     * written.
     */
    public void saveAliasListWithGIDToPref(JSONArray jList, CustomFragment frag){
        if(!isBluetoothConnection) {
            SharedPreferences prefs = frag.getActivity().getSharedPreferences(
                    prefKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String strList = jList.toString();
            editor.putString(prefKeyAListListGID, strList);
            editor.commit();
        }
    }

    /**
     * When nothing is stored or the text isn't a JSON array, the parse throws and the empty array
     * made just before is returned.
     */
    public JSONArray getAliasListWithGIDPref(SharedPreferences prefs){
        String strList;
        JSONArray json;
        if(isBluetoothConnection){
            json = new JSONArray();
        } else {
            strList = prefs.getString(prefKeyAListListGID, "");
            json = new JSONArray();
            try {
                json = new JSONArray(strList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }


    public JSONArray getAliasListWithGIDPref(CustomFragment frag){
        SharedPreferences prefs = frag.getActivity().getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);
        return getAliasListWithGIDPref(prefs);
    }


    /**
     * Uses the same preferences file as getMemoryCreated, which defaults to false when nothing was
     * saved.
     */
    public void saveMemoryCreated(boolean created, CustomFragment frag) {
        SharedPreferences prefs = frag.getSherlockActivity().getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefKeyStdMemoryCreated, created);
        editor.commit();
    }

    public boolean getMemoryCreated(CustomFragment frag) {
        SharedPreferences prefs = frag.getActivity().getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);
        return prefs.getBoolean(prefKeyStdMemoryCreated, false);
    }

    /**
     * Static, so the transport can be chosen before any instance exists. commit writes
     * synchronously.
     */
    public static void saveIsBluetooth(boolean isBluetooth, Activity activity){
        SharedPreferences prefs = activity.getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefKeyisBluetooth, isBluetooth);
        editor.commit();
    }

    public static boolean getIsBluetooth(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);
        return prefs.getBoolean(prefKeyisBluetooth, false);
    }

    /**
     * Both saveMemoryToPref overloads write the same key and differ only in where the preferences
     * come from.
     */
    public void saveMemoryToPref(JSONArray jList, CustomFragment frag){
        SharedPreferences prefs = frag.getActivity().getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String strList = jList.toString();
        editor.putString(prefKeyMemory, strList);
        editor.commit();
    }

    public void saveMemoryToPref(JSONArray jList, SherlockActivity activity){
        SharedPreferences prefs = activity.getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String strList = jList.toString();
        editor.putString(prefKeyMemory, strList);
        editor.commit();
    }

    /**
     * Returns an empty array when nothing is stored or the text can't be parsed.
     */
    public JSONArray getMemoryPref(CustomFragment frag){
        SharedPreferences prefs = frag.getActivity().getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);
        String strList = prefs.getString(prefKeyMemory, "");
        JSONArray json = new JSONArray();
        try {
            json = new JSONArray(strList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public JSONArray getMemoryPref(SherlockActivity activity){
        SharedPreferences prefs = activity.getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);
        String strList = prefs.getString(prefKeyMemory, "");
        JSONArray json = new JSONArray();
        try {
            json = new JSONArray(strList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }


    /**
     * In Bluetooth mode only the first entry is kept, as the selected device address, and a null
     * or empty list leaves the saved device unchanged. In socket mode the whole list is written as
     * a JSON array of strings.
     */
    public void saveToPrefSelectedAliasList(ArrayList<String> list, CustomFragment frag){
        if(isBluetoothConnection){
            if(list != null && list.size()> 0){
                bluetoothConnection.selectedBluetoothDevice = list.get(0);
                bluetoothConnection.saveSelectedBluetoothDevice();
            }
        }else{
            JSONArray jList = new JSONArray();
            for(int i=0; list.size()> i; i++){
                jList.put(list.get(i));
            }
            SharedPreferences prefs = frag.getActivity().getSharedPreferences(
                    prefKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String strList = jList.toString();
            editor.putString(prefKeySelectedAliasList, strList);
            editor.commit();
        }
    }

    /**
     * The public undo overloads only find the preferences and hand off to the private pair below.
     */
    public JSONArray getUndoPostions(CustomFragment frag){
        SharedPreferences prefs = frag.getActivity().getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);

        return getUndoPostions(prefs);
    }

    public JSONArray getUndoPostions(SherlockActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);
        return getUndoPostions(prefs);
    }

    public void saveUndoPostions(JSONArray pos, CustomFragment frag){
        SharedPreferences prefs = frag.getActivity().getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);
        saveUndoPostions(pos, prefs);
    }

    public void saveUndoPostions(JSONArray pos, SherlockActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);
        saveUndoPostions(pos, prefs);
    }

    /**
     * commit writes synchronously, so the value is stored when this returns.
     */
    private void saveUndoPostions(JSONArray jList, SharedPreferences prefs){
        // Null lists and lists with more than 8 entries (63, 1 and six positions) are ignored
        // without notice, and the stored value is kept.
        if(jList != null && jList.length() <= 8){
            SharedPreferences.Editor editor = prefs.edit();
            String strList = jList.toString();
            editor.putString(prefKeyUndoPostions, strList);
            editor.commit();
        }
    }

    /**
     * Returns an empty array when nothing is stored or the text can't be parsed.
     */
    private JSONArray getUndoPostions(SharedPreferences prefs){
        String strList = prefs.getString(prefKeyUndoPostions, "");

        JSONArray json = new JSONArray();
        try {
            json = new JSONArray(strList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Unlike the activity overload, this one and the prefs overload don't check the transport, so
     * they return the stored URI even in Bluetooth mode.
     */
    public String getSocketUri(CustomFragment frag){
        SharedPreferences prefs = frag.getActivity().getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);
        return getSocketUri(prefs);
    }

    public String getSocketUri(SherlockActivity activity) {
        if(isBluetoothConnection) return "bluetooth";
        SharedPreferences prefs = activity.getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);
        return getSocketUri(prefs);
    }

    /**
     * Returns an empty string when no URI has been saved.
     */
    public String getSocketUri(SharedPreferences prefs) {
        return prefs.getString(prefKeySocketUri, "");
    }

    public ArrayList<String> getPrefSelectedAliasList(CustomFragment frag){
        SharedPreferences prefs = frag.getActivity().getSharedPreferences(
                prefKey, Context.MODE_PRIVATE);

        return getPrefSelectedAliasList(prefs);
    }

    public ArrayList<String> getPrefSelectedAliasList(SherlockActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(
            prefKey, Context.MODE_PRIVATE);
        return getPrefSelectedAliasList(prefs);
    }

    /**
     * In Bluetooth mode the result holds at most one entry: the saved device address, and only if
     * it is longer than one character.
     */
    public ArrayList<String> getPrefSelectedAliasList(SharedPreferences prefs){
        String strList;
        ArrayList<String> list = new ArrayList<String>();
        if(isBluetoothConnection){
            String bleDeviceAddress = bluetoothConnection.loadSelectedBluetoothDevice();
            if(bleDeviceAddress!= null && bleDeviceAddress.length()>1){
                list.add(bleDeviceAddress);
            }
        }else{
            strList = prefs.getString(prefKeySelectedAliasList, "");
            JSONArray json = new JSONArray();
            try {
                json = new JSONArray(strList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Each element is cast to String. A JSONException from get is logged and that element
            // is skipped.
            for(int i=0; json.length() > i; i++){
                try {
                    list.add((String)json.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }


    /**
     * Shared by both constructors. new Handler() binds to the current thread's Looper, which sets
     * where delayed work runs.
     */
    private void constructorForOldVars(LattoConnectionListenerInterface _delegate){
        mHandler = new Handler();
        delegate = _delegate;
        services = new ArrayList<Service>();
        status = ConnectingStatus.noConnection;
    }


    /**
     * Reads the shared list directly, so i must be below its current size.
     */
    public Service getService(int i) {
        return services.get(i);
    }

    protected void onCreate(Bundle savedInstanceState) {
        status = ConnectingStatus.noConnection;

    }

    /**
     * Callbacks run on JmDNS threads. An added event carries only a name, so serviceAdded asks for
     * details, which arrive later through serviceResolved.
     */
    ServiceListener mDnsServiceListener = new ServiceListener() {
        @Override
        public void serviceResolved(ServiceEvent ev) {
            Service found = fromEvent(ev);

            // Duplicate detection relies on Service equality. Only the first URL of the service is
            // used. The list is shared with the main thread, so it is only touched while locked.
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
                // Walks backwards so that a removal doesn't skip the element that moves into the
                // freed index. Every entry with the matching name is removed, not just the first.
                for(int i = services.size() - 1; i >= 0; i--){
                    if(services.get(i).name.equals(ev.getInfo().getName())) services.remove(i);
                }
            }
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            // Request the service details so that serviceResolved gets called
            serviceFinder.requestServiceInfo(event.getType(), event.getName(), 1);
        }
    };

    /**
     * Pairs the service name with its first URL. The name is also what serviceRemoved matches on.
     */
    private Service fromEvent(ServiceEvent ev) {
        return new Service(ev.getInfo().getName(), ev.getInfo().getURLs()[0]);
    }

    /**
     * Starts an asynchronous search. Its only result is the delegate callback after the timeout.
     * Entries found by earlier searches stay in services, because the list is never cleared.
     */
    public void searchForGateway(WifiManager wifi) {
        // Android drops multicast packets unless a multicast lock is held, and mDNS discovery
        // depends on them. The lock is released when the search ends.
        lock = wifi.createMulticastLock("Lattoflex");
        // With reference counting, each acquire needs its own release. stopDnsListenerRunable
        // releases once per search.
        lock.setReferenceCounted(true);
        lock.acquire();

        // Try to get the device address
        wifiInfo = wifi.getConnectionInfo();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The int holds the address low byte first. For example, 0x0101A8C0 becomes
                    // the bytes C0 A8 01 01, which is 192.168.1.1.
                    int intaddr = wifiInfo.getIpAddress();

                    byte[] byteaddr = new byte[]{
                            (byte) (intaddr & 0xff),
                            (byte) (intaddr >> 8 & 0xff),
                            (byte) (intaddr >> 16 & 0xff),
                            (byte) (intaddr >> 24 & 0xff)};

                    // Get device address
                    InetAddress addr = InetAddress.getByAddress(byteaddr);
                    // Posted before JmDNS.create, so the 25 s window includes creation time. It
                    // runs on mHandler's thread, not this background thread. When it fires, it
                    // ends the search and reports the list gathered so far.
                    mHandler.postDelayed(stopDnsListenerRunable, 1000*kTimeOutServiceResolveInSec );

                    // Binds discovery to the Wi-Fi address so that queries go out on that
                    // interface. If creation throws, serviceFinder is not set here and the timeout
                    // posted above still fires.
                    serviceFinder = JmDNS.create(addr);
                    serviceFinder.addServiceListener(kBonjourServiceType, mDnsServiceListener);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();



    }
    /**
     * In Bluetooth mode this connects to the saved device when its address is longer than two
     * characters. Otherwise it calls onConnect at once, so the caller proceeds as connected
     * without a device.
     */
    public void connectToSocketUri(String uri){
        if(isBluetoothConnection) {
            Log.d(getClass().getName(), "connectToSocketUri:Bluetooth");
            String address = bluetoothConnection.loadSelectedBluetoothDevice();
            if(address!= null && address.length()>2){
                bluetoothConnection.connectToGatt(address);
            }else{
                onConnect();
            }
        }else {
            status = ConnectingStatus.isConneting;
            soClient = new SocketIOClient(URI.create("http://"+uri+":8080"), this);
            soClient.connect();

        }
    }

    /**
     * Acts only when status is connected. In Bluetooth mode it only resets the status, and in
     * socket mode it also closes soClient.
     */
    public void disconnect(){
        Log.d(getClass().getName(), "disconnect()");
        if(bluetoothConnection!= null){
            Log.d(getClass().getName(), "disconnect() bluetooth");
        }
        if(status == ConnectingStatus.connected){
            if(!isBluetoothConnection) {
                try {
                    soClient.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            status = ConnectingStatus.noConnection;
        }
    }

    /**
     * Bluetooth mode answers at once with the keys of deviceConnectedList. Socket mode sends a
     * request whose answer arrives later as an ack.
     */
    public void loadAliasList(){
        Log.d("Lattoconnect.loadAliasList", "loadAliasList!");

        if(isBluetoothConnection){

           // names() returns null for an object without keys, hence the replacement with an empty
           // array.
           JSONObject jList = new JSONObject(bluetoothConnection.deviceConnectedList);
           JSONArray res = jList.names();
           if(res == null){
               res = new JSONArray();
           }
           delegate.receivedAliasList(res);

        }else{
            JSONArray arguments = new JSONArray();
            emitToSocket("V2G4GetAliasList", arguments, SocketIOClient.SendType.aliasList);
        }
    }

    /**
     * In Bluetooth mode the delegate gets plain key names here, not objects with a gid, so the gid
     * 4 filter later finds nothing in them.
     */
    public void loadAliasListAndGID() {

        if(isBluetoothConnection){
            JSONObject jList = new JSONObject(bluetoothConnection.deviceConnectedList);
            JSONArray res = jList.names();
            if(res == null){
                res = new JSONArray();
            }
            delegate.receivedAliasListGID(res);
        }else {
            JSONArray arguments = new JSONArray();
            emitToSocket("V2G4GetAliasListAndGID", arguments, SocketIOClient.SendType.aliasListGID);
        }
    }

    /**
     * In Bluetooth mode this closes the link, removes the device and reports the remaining keys.
     * The socket request uses SendType.aliasList, the same type as loadAliasList.
     */
    public void deleteAlias(String alias){
        Log.d("Lattoconnect.deleteAlias","del");
        if(isBluetoothConnection){
            bluetoothConnection.closeBluetoothConnection();
            bluetoothConnection.removeDeviceFromConnectionList(alias);
            JSONObject jList = new JSONObject(bluetoothConnection.deviceConnectedList);
            JSONArray array = jList.names();
            if(array == null){
                array = new JSONArray();
            }
            delegate.receivedAliasList(array);
        } else {

            Log.d("Lattoconnect.deleteAlias","WLAN: "+alias);
            JSONArray arguments = new JSONArray();
            arguments.put(alias);
            emitToSocket("V2G4DeleteAlias", arguments, SocketIOClient.SendType.aliasList);
        }
    }

    /**
     * Always goes through emitToSocket, whatever the transport. The arguments are
     * [{"alias":alias,"master":"1"}], sent with SendType.teachin.
     */
    public void teachinAlias(String alias){
        JSONArray arguments = new JSONArray();
        try {
            JSONObject second = new JSONObject();
            second.put("alias",alias);
            second.put("master","1");
            arguments.put(second);

            emitToSocket("V2G4TeachIn", arguments, SocketIOClient.SendType.teachin);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * The single exit for socket events. While status isn't connected, the event is dropped with
     * no error and no retry.
     */
    private void emitToSocket(String event, JSONArray args, SocketIOClient.SendType type){
        Log.d("Lattoconnect.emitToSocket", "emitToSocket");
        if(status == ConnectingStatus.connected ){
            Log.d("Lattoconnect.emitToSocket", "Connencted");
            try {
                soClient.emitType(event, args, type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Command 17 with level and timer. In Bluetooth mode, level 3 and timer 10 give the bytes {0,
     * 17, 3, 10}.
     */
    public void setLampForAlias(String alias, int level, int timer) {

        String[] data = {""+level, "" +timer};
        sendCmdToAlias(alias, 17, data);
    }

    /**
     * Bluetooth frame: a zero byte, the command, then each data string parsed to a byte. Socket
     * form: [alias, "cmd", [data...]]. For example, setKlimaForAlias(a, 2, 30) gives [a, "53",
     * ["2","30"]].
     */
    private void sendCmdToAlias(String alias, int cmd, String[] data){
        if(isBluetoothConnection){
            byte[] bData = new byte[data.length + 2];
            bData[0] = 0;
            bData[1] = (byte) cmd;
            for(int i = 2; bData.length > i; i++){
                String str = data[i-2];
                Log.d(getClass().getName(), "sendCmdToAlias:"+str);
                // The cast keeps only the low 8 bits, so "200" becomes -56 and a command such as
                // 0x8001 becomes 1.
                bData[i] = (byte)Integer.parseInt(str);
            }
            bluetoothConnection.sendDataToDevice(bData);
        }else {
            JSONArray arguments = new JSONArray();
            arguments.put(alias);
            arguments.put(""+cmd);
            JSONArray second = new JSONArray();
            // Commands with no data still carry a one-element array. For example,
            // headUpForAlias(a) gives [a, "3", [""]].
            if(data.length>0){
                for(int i = 0; i< data.length; i++){
                    if(data[i] != null) second.put(data[i]);
                }
            }else{
                second.put("");
            }
            arguments.put(second);
            emitToSocket("V2G4SendCmd", arguments, SocketIOClient.SendType.normal);
        }
    }

    /**
     * 0x3d is 61, the code on() routes to receivedBedInfoForAlias.
     */
    public void loadBedInfoForAlias(String alias)
    {
        loadInfoFromAlias(alias, 0x3d);
    }

    /**
     * 0x35 is 53 and 0x3f is 63, the codes on() routes to heading and engine info.
     */
    public void loadHeadingInfoFromAlias(String alias){
        loadInfoFromAlias(alias, 0x35);
    }

    public void loadLampInfoFromAlias(String alias){
        loadInfoFromAlias(alias, 17);
    }

    public void loadEngineInfoFromAlias(String alias){
        loadInfoFromAlias(alias,0x3f);
    }

    /**
     * The request is sent only in socket mode. In Bluetooth mode the call does nothing.
     */
    public void loadPowerSocketInfoFromAlias(String alias){
        if(!isBluetoothConnection) {
            int powerSocket = 0x8001;
            loadInfoFromAlias(alias,powerSocket);
        }
    }


    /**
     * Bluetooth asks the device once. Socket mode always sends command 0x3d with the wanted code
     * as its data, repeated by resentCmd. For example, loadLampInfoFromAlias(a) sends [a, "61",
     * ["17"]] five times.
     */
    private void loadInfoFromAlias(String alias, int data){
        if(isBluetoothConnection) bluetoothConnection.loadInfoFromDevice(alias, data);
        else {
            String[] strArray = {data +""};
            resentCmd(alias, 0x3d, strArray, kResentCmdForResponse);
        }
    }

    /**
     * Re-posts itself every kResendDelay ms while its count is above zero, sending once per run.
     * With the count set to 5, sends go out at about 100, 200, 300, 400 and 500 ms. The sixth run
     * finds 0, sends nothing and ends the chain. Each request has its own count, so requests sent
     * back to back each get all their sends.
     */
    private void resentCmd(String alias, int cmd, String[] data, int count){
        // The fields are filled for BedInfoRunnable, but run() reads the captured parameters.
        BedInfoRunnable resentCmdRunnable = new BedInfoRunnable() {
            @Override
            public void run() {
                if(count > 0) {
                    sendCmdToAlias(alias, cmd, data);
                    resentCmd(alias, cmd, data, count - 1);
                }
            }
        };
        resentCmdRunnable.data = data;
        resentCmdRunnable.alias = alias;
        resentCmdRunnable.cmd = cmd;

        // Every run, the first included, waits kResendDelay on mHandler, so this call never sends
        // anything itself.
        mHandler.postDelayed(resentCmdRunnable, kResendDelay);
    }


    /**
     * 0x8001 is 32769. Socket mode sends [alias, "32769", ["level"]], because the unset second
     * entry is skipped when null.
     */
    public void setPowerSocketForAlias(String alias, int level) {
        String[] data = new String[2];
        data[0] = "" +level;
        int powerSorceInt = 0x8001;
        sendCmdToAlias(alias, powerSorceInt, data);
    }

    public void setKlimaForAlias(String alias, int level, int timer) {

        String[] data = {""+level, "" +timer};
        sendCmdToAlias(alias, 53, data);
    }

    /**
     * Direction commands carry no data, so they take the empty-data branch of sendCmdToAlias.
     */
    private void sendEngineMoveCmdToAlias(String alias, int cmd  ) {
        sendCmdToAlias(alias, cmd, new String[0]);
    }

    /**
     * Socket mode sends command 14 with eight strings: "1", "63", then the six positions.
     * Bluetooth mode passes the positions straight on and ignores alias.
     */
    public void moveAllEngineforAlias(String alias, int head, int back, int leg, int food, int bed, int heart)
    {
        String[] data = {"1",""+0x3f, "" +head, ""+back, ""+leg, ""+food, ""+bed, ""+heart};
        if(isBluetoothConnection){
            bluetoothConnection.moveAllEngineToGivenPostions(head, back, leg, food,bed,heart);
        } else {
            sendCmdToAlias(alias, 14, data);
        }
    }

    /**
     * Command 0x3e (62) with data "1". on() reports receivedInitSuccess when info code 239
     * arrives.
     */
    public void initBedWithAlias(String alias)
    {
        int initCmd = 0x3e;
        String[] data = {"1"};
        sendCmdToAlias(alias, initCmd, data);
    }

    /**
     * Command 0 with no data, sent through the same path as the direction commands.
     */
    public void resetOrInitBedWithAlias(String alias)
    {
        sendEngineMoveCmdToAlias(alias, 0);
    }

    /**
     * In each pair the up command is one more than its down command: head 3/2, back 11/10, leg
     * 9/8, food 5/4, bed 7/6.
     */
    public void headUpForAlias(String alias)
    {
        sendEngineMoveCmdToAlias(alias, 3);
    }


    public void headDownForAlias(String alias)
    {
        sendEngineMoveCmdToAlias(alias, 2);
    }


    public void backUpForAlias(String alias)
    {
        sendEngineMoveCmdToAlias(alias, 11);
    }


    public void backDownForAlias(String alias)
    {
        sendEngineMoveCmdToAlias(alias, 10);
    }


    public void legUpForAlias(String alias)
    {
        sendEngineMoveCmdToAlias(alias, 9);
    }


    public void legDownForAlias(String alias)
    {
        sendEngineMoveCmdToAlias(alias, 8);
    }


    public void foodUpForAlias(String alias)
    {
        sendEngineMoveCmdToAlias(alias, 5);
    }


    public void foodDownForAlias(String alias)
    {
        sendEngineMoveCmdToAlias(alias, 4);
    }


    public void bedUpForAlias(String alias)
    {
        sendEngineMoveCmdToAlias(alias, 7);
    }


    public void bedDownForAlias(String alias)
    {
        sendEngineMoveCmdToAlias(alias, 6);
    }


    private Runnable stopDnsListenerRunable = new Runnable()
    {
        public void run()
        {
            // The search ends here: the discovery is closed and the multicast lock released.
            closeDiscovery(serviceFinder);
            // Released once, matching the single acquire in searchForGateway.
            lock.release();
            // The delegate gets the live list, not a copy. The monitor is held only for the
            // duration of this call.
            synchronized (services) {
                delegate.gatewaySearchFinishedWithServices(services);
            }
        }
    };

    /** Closes an mDNS discovery, if any. Closing takes seconds, so it runs on a thread of its own. */
    static void closeDiscovery(final JmDNS finder)
    {
        // finder is null when JmDNS.create failed or had not run yet.
        if(finder != null){
            new Thread(new Runnable() {
                public void run() {
                    try {
                        finder.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


    /**
     * Shared by the socket and Bluetooth paths. After this, emitToSocket starts sending.
     */
    @Override
    public void onConnect()
    {
        status = ConnectingStatus.connected;
        delegate.connectionToGatewaySuccess();
    }

    /**
     * Expects the alias at index 1 and an info array at index 2 whose first element picks the
     * delegate callback. Other codes are ignored.
     */
    @Override
    public void on(String event, JSONArray arguments)
    {
        Log.d("#### Lattoconnect.sockeio.hanlder", String.format("#### Got event %s: %s", event, arguments.toString()));

        if (arguments.length() > 0)
        {
            // optJSONArray returns null when index 2 is missing or isn't an array, and then
            // nothing is dispatched.
            JSONArray info = arguments.optJSONArray(2);
            String alias = new String();
            try {
                // If index 1 is missing, the exception is logged and alias stays empty.
                alias = arguments.getString(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(info != null && info.length() > 0){
                int infoCode = 0;
                try {
                    // If the first element isn't an int, infoCode stays 0, which matches no case.
                    infoCode = info.getInt(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                switch (infoCode)
                {
                    case 61: //bedinf
                    {
                        delegate.receivedBedInfoForAlias(alias, info);
                        break;
                    }
                    case 63:
                    {
                        delegate.receivedEngineInfoForAlias(alias, info);
                        break;
                    }
                    case 53:
                    {
                        delegate.receivedHeadingInfoForAlias(alias,info);
                        break;
                    }
                    case 17:
                    {
                        delegate.receivedLampInfoForAlias(alias,info);
                        break;
                    }
                    case 1:
                    {
                        delegate.receivedPowerSocketInfoForAlias(alias, info);
                        break;
                    }

                    //ack after init is done
                    case 239:
                    {
                        delegate.receivedInitSuccess();
                        break;
                    }

                    default: break;
                }
            }
        }
    }

    /**
     * Resets status before telling the delegate, so a reconnect started from the callback isn't
     * blocked by emitToSocket's status check.
     */
    @Override
    public void onDisconnect(int code, String reason)
    {
        status = ConnectingStatus.noConnection;

        delegate.connectionToGatewayDisconnect();
    }

    /**
     * Any socket error counts as a lost connection: later sends are dropped until onConnect runs
     * again.
     */
    @Override
    public void onError(Exception error)
    {
        Log.e("Lattoconnect.sockeio.hanlder", "Error!!", error);
        status = ConnectingStatus.noConnection;
        delegate.connectionToGatewayFailed();
    }

    /**
     * The parsed reply is discarded. Plain acks only get logged by the parser on failure.
     */
    @Override
    public void onAck(String ack)
    {
        makeStringArrayFromAck(ack);
    }

    /**
     * The first element is either an object with a Status field or a plain string. Either one is
     * compared to the success text.
     */
    @Override
    public void onAckTeachin(String ack) {
        JSONArray res = makeStringArrayFromAck(ack);
        try {
            String str;
            if(res.get(0).getClass().equals(JSONObject.class)) {
                str = ((JSONObject) res.get(0)).getString("Status");
            }else{
                str = res.getString(0);
            }
            // The comparison ignores case but needs the whole phrase. Any other text calls
            // teachinFailed.
            if (str.equalsIgnoreCase("teach-in successfull")) {
                delegate.teachinSuccess();
            } else {
                delegate.teachinFailed();
            }
        } catch (JSONException e) {
            // An empty or unreadable ack carries no success, so it counts as failure.
            e.printStackTrace();
            delegate.teachinFailed();
        }
    }

    /**
     * Parse failures reach the delegate as an empty array, not as an error.
     */
    @Override
    public void onAckAliasList(String ack) {
        JSONArray res = makeStringArrayFromAck(ack);
        delegate.receivedAliasList(res);
    }


    @Override
    public void onAckAliasListGID(String ack) {
        JSONArray res = makeStringArrayFromAck(ack);
        Log.d("%%%% Lattoconnect.sockeio.hanlder.onAckAliasListGID","%%%% res: "+res);
        delegate.receivedAliasListGID(res);
    }

    /**
     * Every "1+" is removed, double brackets are collapsed and nulls are dropped before parsing.
     * For example, 1+[["a",null]] becomes ["a"]. Text that still fails to parse gives an empty
     * array.
     */
    private JSONArray makeStringArrayFromAck(String ack){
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
