package de.quataro.lattoflex.lattoflex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one GATT connection and one current device for the app. The connection and the device are
 * static, so every instance shares them. Events go to the delegate, and known devices plus the
 * selected one are stored in the "LattoflexPref" preferences.
 */
public class LattoflexBluetooth
{

    /**
     * Set by every constructor call, so the most recently built instance is the one getInstance
     * returns.
     */
    private static LattoflexBluetooth _bluetooth;

    // constants
    private static final int REQUEST_ENABLE_BT = 1;

    public static String prefKeyConnectedBluetoothDevice = "prefKeyConnectedBluetoothDevice"; //Prefernzes Storage KEY
    public static String prefKeySelectedBluetoothDevice = "prefKeySelectedBluetoothDevice"; //Prefernzes Storage KEY

    // user services
    public UUID BLEServiceUUID_VMAT_BASIC = UUID.fromString("00001525-9f03-0de5-96c5-b8f4f3081186");///< Main Service for controling the bed
    public UUID BLECharacteristicsUUID_COMMAND = UUID.fromString("00001526-9f03-0de5-96c5-b8f4f3081186");
    public UUID BLECharacteristicsUUID_LIGHT = UUID.fromString("00001529-9f03-0de5-96c5-b8f4f3081186");
    public UUID BLECharacteristicsUUID_CBI = UUID.fromString("00001550-9f03-0de5-96c5-b8f4f3081186");///< Write CMD in this UUID
    public UUID BLECharacteristicsUUID_CBI_Response = UUID.fromString("00001551-9f03-0de5-96c5-b8f4f3081186");///< Get Info back from Bed via notifications
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peripheral send notifications.
     */
    public UUID BLECharacteristicsUUID_CBI_Response_Descriptor =  UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");///< Descriptor to enable notifications of the response

    // system services
    public UUID BLEServiceUUID_DEVICE_MANAGEMENT = UUID.fromString("00001527-9f03-0de5-96c5-b8f4f3081186");///< Device management service
    public UUID BLECharacteristicsUUID_FACTORI_RESET = UUID.fromString("00001528-9f03-0de5-96c5-b8f4f3081186");
    public UUID BLECharacteristicsUUID_STATUS = UUID.fromString("00001531-9f03-0de5-96c5-b8f4f3081186");
    public UUID BLECharacteristicsUUID_DIETEMP = UUID.fromString("00001532-9f03-0de5-96c5-b8f4f3081186");
    public UUID BLECharacteristicsUUID_SERVICE = UUID.fromString("00001533-9f03-0de5-96c5-b8f4f3081186");
    public UUID BLECharacteristicsUUID_DEVNAME = UUID.fromString("00001534-9f03-0de5-96c5-b8f4f3081186");///< Write BLEDevice Name

    // scann
    public UUID BLE_SCAN_FOR = UUID.fromString("00001525-9F03-0DE5-96C5-B8F4F3081186");
    public UUID BLE_SCAN_FOR2 = UUID.fromString("00001527-9f03-0de5-96c5-b8f4f3081186");

    private boolean isScanning = false;
    private boolean isConnected = false;

    private String newAliasName = new String();

    /**
     * Action to run once service discovery finishes. A value of -1 means no action, and
     * onServicesDiscovered then reports connectionSuccess instead.
     */
    private final int kMethodLoadInfoFromDevice = 1;
    private int doMethode = -1;
    /**
     * Arguments kept for the pending loadInfoFromDevice call.
     */
    private String methodeAlias;
    private int methodeIntData;

    // Objects
    private BluetoothManager btManager;
    private BluetoothAdapter btAdapter;
    private static BluetoothGatt bluetoothGatt;
    private Handler mHandler;
    private final Activity activity;
    private Context context;
    private static BluetoothDevice device;

    // save the devices we already found for bluetooth connection
    public ArrayList<BluetoothDevice> deviceFoundList = new ArrayList<BluetoothDevice>();
    // save our conencted devices
    public Map<String, String> deviceConnectedList = new HashMap<String, String>();

    // device we selected to send data to it if we modifiy mutlible
    public String selectedBluetoothDevice = new String();


    // flag to check we already get the UUID's
    private static boolean hasRecivedService = false;
    // delegate that receives the bluetooth events
    public  LattoflexBluetoothInterface delegate;

    // constructor
    public LattoflexBluetooth(Activity activity, LattoflexBluetoothInterface delegate)
    {
        this.delegate = delegate;
        this.context = activity.getApplicationContext();
        this.activity = activity;
        btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        // filter for pairing information (not registered)
        final IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // get settings from local store
        loadConnectedBluetoothDeviceList();
        loadSelectedBluetoothDevice();
        // static reference
        _bluetooth = this;
    }

    /**
     * The argument is used as a map key, and the keys written in onServicesDiscovered are device
     * addresses. Both values are saved and then reloaded so memory matches what is stored.
     */
    public void removeDeviceFromConnectionList(String alias){
        this.deviceConnectedList.remove(alias);
        if(selectedBluetoothDevice.equalsIgnoreCase(alias)){
            selectedBluetoothDevice = new String();
        }
        saveSelectedBluetoothDevice();
        saveConnectedBluetoothDeviceList();
        loadSelectedBluetoothDevice();
        loadConnectedBluetoothDeviceList();
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback()
            {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord)
                {
                    Log.d(getClass().getName(), "Bluetooth Device FOund Address: " + device.getAddress() + " Name: " + device.getName() + " getBluetoothClass(): " + device.getBluetoothClass().getMajorDeviceClass() + " BondState: " + device.getBondState() + " Type: " + device.getType());
                    // Only LE-only devices are listed. Dual-mode devices are dropped.
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE)
                    {
                        Log.d(getClass().getName(), "RISCHTISCH");
                        addDeviceToFoundList(device);
                    }
                }
            };

    // callback method for gatt arrived
    private final BluetoothGattCallback btleGattCallback = new BluetoothGattCallback()
    {
        // Forwards each notification as ["Bluetooth", address, [bytes]]. For example, bytes {0x01,
        // 0xFF} become [1, 255].
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic)
        {
            // this will get called when the device sends a notification
            final byte[] bytes = characteristic.getValue();
            // push received data to bluetooth delegate
            JSONArray msg = new JSONArray();
            msg.put("Bluetooth");
            msg.put(gatt.getDevice().getAddress());
            JSONArray args = new JSONArray();
            for (int i = 0; bytes.length > i; i++) {
                // The mask makes each byte unsigned. Without it, 0xFF would arrive as -1.
                int data = (bytes[i] & 0xff);
                args.put(data);
            }
            msg.put(args);
            Log.d(getClass().getName(), "onCharacteristicChanged:: MSG: " + msg);
            if (LattoflexBluetooth.this.delegate != null) {
                LattoflexBluetooth.this.delegate.recivedMsg(msg);
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                                            final int newState)
        {
            Log.d(getClass().getName(), "onConnectionStateChange(): ");
            // this will get called when a device connects or disconnects
            switch (newState)
            {
                // The status argument is ignored.
                case BluetoothProfile.STATE_CONNECTED:
                    Log.d("gattCallback", "STATE_CONNECTED");
                    // discoverServices leads to onServicesDiscovered, where pending actions and
                    // notifications are handled.
                    gatt.discoverServices();
                    isConnected = true;
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    closeBluetoothConnection();
                    isConnected = false;
                    if(LattoflexBluetooth.this.delegate != null){
                        LattoflexBluetooth.this.delegate.deviceHasDisconnected();
                    }
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }

        }

        // Runs for every discovery whatever the status. The order is: mark services ready, bond,
        // store the alias, run the pending action or report success, then enable notifications.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status)
        {
            Log.d(getClass().getName(), "onServicesDiscovered()");
            // this will get called after the client initiates a BluetoothGatt.discoverServices() call
            LattoflexBluetooth.hasRecivedService = true;
            // Pair only on success discovery of GATT.
            pairDevice(device);

            // If have a name we added then save it
            if(newAliasName != null && newAliasName.length()>0){
                // Only connectToNewDeviceAtIndex sets a name. connectToGatt sets it to null, so
                // reconnecting does not overwrite a stored alias.
                LattoflexBluetooth.this.deviceConnectedList.put(gatt.getDevice().getAddress(), newAliasName);
                LattoflexBluetooth.this.saveConnectedBluetoothDeviceList();
            }

            switch (doMethode){
                case kMethodLoadInfoFromDevice:
                    loadInfoFromDevice(LattoflexBluetooth.this.methodeAlias, LattoflexBluetooth.this.methodeIntData);
                    break;

                default:
                    if(LattoflexBluetooth.this.delegate != null) {
                        LattoflexBluetooth.this.delegate.connectionSuccess(LattoflexBluetooth.device.getAddress());
                    }
                    break;
            }
            initGattNotifications();
        }
    };

    // receiver logging bond state changes
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver()
    {
        // Only logs two transitions: bonding to bonded, and bonded to none.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(getClass().getName(), "BroadcastReceiver() ");
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    Log.d(getClass().getName(), "Paried!: ");
                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED) {
                    Log.d(getClass().getName(), "UnPaired!: ");
                }
            }
        }
    };


    /**
     * Does nothing without an open connection whose discovered services include the main one,
     * because getService returns null otherwise. Both steps are needed for
     * onCharacteristicChanged: the local flag and the descriptor write to the peripheral.
     */
    private void initGattNotifications(){
        if(bluetoothGatt == null || bluetoothGatt.getService(BLEServiceUUID_VMAT_BASIC) == null) {
            return;
        }
        BluetoothGattCharacteristic charDeviceState = bluetoothGatt.getService(BLEServiceUUID_VMAT_BASIC).getCharacteristic(BLECharacteristicsUUID_CBI_Response);
        bluetoothGatt.setCharacteristicNotification(charDeviceState, true);
        BluetoothGattDescriptor descriptorDS = charDeviceState.getDescriptor(BLECharacteristicsUUID_CBI_Response_Descriptor);
        descriptorDS.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptorDS);
    }

    // singelton
    /***
     * @name getInstance()
     * @brief create instance or return the exsisting one
     * @retrun LattoflexBluetooth Object
     */
    public static LattoflexBluetooth getInstance(Activity activity, LattoflexBluetoothInterface delegate){
        // Later calls ignore the activity argument and only swap the delegate, so the first
        // activity is kept.
        if(_bluetooth == null){
            _bluetooth = new LattoflexBluetooth(activity, delegate);
        }
        else{
            _bluetooth.delegate = delegate;
        }
        return _bluetooth;
    }

    // hleper
    public static final byte[] intToByteArray(int value) {
        // Big-endian low 16 bits, and higher bits are dropped. For example, 0x1234 gives {0x12,
        // 0x34} and 0x11170 gives {0x11, 0x70}.
        return new byte[] {

            (byte)(value >>> 8),
            (byte)value};
    }

    /**
     * Encodes the name with the platform default charset. Returns false when there is no
     * connection or no characteristic. True only means the write was queued.
     */
    public boolean changeBluetoothDeviceName(String name){
        boolean repVal = false;
        byte[] data = name.getBytes();
        if(bluetoothGatt != null && bluetoothGatt.getService(BLEServiceUUID_DEVICE_MANAGEMENT) != null) {
            BluetoothGattCharacteristic characteristicSend = bluetoothGatt.getService(BLEServiceUUID_DEVICE_MANAGEMENT).getCharacteristic(BLECharacteristicsUUID_DEVNAME);
            if ( characteristicSend == null ) {
                Log.d(getClass().getName(), "Send characteristic not found");
            }
            else {
                characteristicSend.setValue(data);
                characteristicSend.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_SIGNED);
                repVal = bluetoothGatt.writeCharacteristic(characteristicSend);
            }
        }
        return repVal;
    }

    // add device disvoverd  via scann to list and trigger delegate
    private void addDeviceToFoundList(BluetoothDevice device){
        // Duplicates are detected by address, ignoring case. The delegate receives the live list
        // each time a new device is added.
        boolean onList = false;
        // check if we already added the device to our list of found devices
        for(int i=0; i < this.deviceFoundList.size() && !onList; i++){
            BluetoothDevice d = this.deviceFoundList.get(i);
            if (d.getAddress().equalsIgnoreCase(device.getAddress())){
                onList = true;
            }
        }

        // not added so far so add it
        if(!onList){
            this.deviceFoundList.add(device);
            // fire delegate
            if(this.delegate != null) {
                this.delegate.deviceFound(this.deviceFoundList);
            }
        }
    }

    /*
     * @name startBluetoothDeviceScan()
     * @buref Start Scanning for Bluetooth LE Devices
     */
    public void startBluetoothDeviceScan(){
        // This only asks the user to turn Bluetooth on. The scan below starts without waiting for
        // the answer.
        enableBluetooth();
        if (isScanning) // stop an existing scan
        {
            stopBluetoothDeviceScan();
        }
        // create new list and remove old content
        this.deviceFoundList = new ArrayList<BluetoothDevice>();
        UUID uuids[] = new UUID[]{BLE_SCAN_FOR, BLE_SCAN_FOR2};
        // The scan has no service filter. leScanCallback filters by device type only.
        btAdapter.startLeScan(leScanCallback);
        isScanning = true;
        // send delegate when there is an interface
        if(this.delegate != null) {
            this.delegate.scanHasStarted();
        }
    }

    /***
     * @name stopBluetoothDeviceScan()
     * @brief stops the current scan for bluetooth devices.
     */
    public void stopBluetoothDeviceScan(){
        if(isScanning){
            btAdapter.stopLeScan(leScanCallback);
            isScanning = false;
            if(this.delegate != null) {
                this.delegate.scanHasStoped();
            }
        }
    }

    /***
     * @name enableBluetooth()
     * @brief enable bt if it is disabled
     *
     */
    public void enableBluetooth()
    {
        if (btAdapter != null && !btAdapter.isEnabled())
        {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The result comes back in the activity's onActivityResult with REQUEST_ENABLE_BT.
            activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    /***
     * @name closeBluetoothConnection()
     * @brief Close the currently oponend Gatt Connection
     *
     */
    public void closeBluetoothConnection()
    {
        if (bluetoothGatt != null)
        {
            bluetoothGatt.close();
            bluetoothGatt.disconnect();
            bluetoothGatt = null;
            // Resetting this makes sendDataToDevice refuse writes until the next discovery.
            hasRecivedService = false;
            isConnected = false;
        }

    }

    /**
     * An index outside the found list does nothing. aliasName must not be null. Aliases of 1 to 16
     * characters are kept, and otherwise the device name is used; if that name is null, no alias
     * is saved.
     */
    public void connectToNewDeviceAtIndex(int index, String aliasName){
        Log.d(getClass().getName(),"connectToNewDeviceAtIndex:"+index+", "+aliasName);
        if(index >= 0 && this.deviceFoundList.size() > index){
            stopBluetoothDeviceScan();
            if(isConnected && device != null){
                closeBluetoothConnection();
            }
            device = this.deviceFoundList.get(index);
            // check length of alias
            newAliasName = aliasName;
            if(aliasName.length() <1 || aliasName.length() > 16){
                newAliasName = device.getName();
            }
            // if not connected
            if(!isConnected) {
                // A link still opening is closed before a new one takes its place.
                closeBluetoothConnection();
                hasRecivedService = false;
                // Clears any pending action so the coming discovery reports connectionSuccess.
                doMethode = -1;
                bluetoothGatt = device.connectGatt(context, false, btleGattCallback);
            }
            // ther is already a connection so return
            else{
                if(this.delegate != null) {
                    this.delegate.connectionSuccess(device.getAddress());
                }
            }
        }
    }

    /**
     * @name connectToGatt(String macAddress)
     * @brief connect to gatt and notify interface for connections
     */
    public void connectToGatt(String macAddress){
        Log.d(getClass().getName(),"connectToGatt: "+ macAddress);
        device = btAdapter.getRemoteDevice(macAddress);
        // Null tells onServicesDiscovered not to change the stored alias map.
        newAliasName = null;
        // if there is nor connection or we change device close the connection
        if(isConnected && bluetoothGatt != null && !bluetoothGatt.getDevice().getAddress().equalsIgnoreCase(macAddress)){
            Log.d(getClass().getName(),"connectToGatt: newConnection");
            closeBluetoothConnection();
        }
        // if not connected
        if(!isConnected) {
            // A link still opening is closed before a new one takes its place.
            closeBluetoothConnection();
            hasRecivedService = false;
            bluetoothGatt = device.connectGatt(context, false, btleGattCallback);
            Log.d(getClass().getName(),"connectingToGatt ");
        }
        // ther is already a connection so return
        else{
            if(this.delegate != null) {
                this.delegate.connectionSuccess(device.getAddress());
            }
        }
    }
    /**
     * @name pairDevice(BlueToothDevice device)
     * @brief use hidden methode to bond device if needed
     */
    private void pairDevice(BluetoothDevice device)
    {
        try
        {

            // Calls BluetoothDevice.createBond through reflection on every discovery. Any failure
            // is only printed.
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            // Invokes Device.CreateBond();
            method.invoke(device, (Object[]) null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void saveConnectedBluetoothDeviceList(){
        // Stored as a JSON object from address to alias, for example {"<address>":"<alias>"}.
        // commit writes synchronously.
        JSONObject jList = new JSONObject(deviceConnectedList);
        SharedPreferences prefs = activity.getSharedPreferences("LattoflexPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String strList = jList.toString();
        editor.putString(prefKeyConnectedBluetoothDevice, strList);
        editor.commit();
    }


    private void loadConnectedBluetoothDeviceList(){
        SharedPreferences prefs = activity.getSharedPreferences("LattoflexPref",Context.MODE_PRIVATE);
        // The "" default makes the JSONObject constructor throw. The exception is caught, so the
        // map stays empty on first run.
        String strList = prefs.getString(prefKeyConnectedBluetoothDevice, "");
        JSONObject tempObj = null;
        // reset the map to free the old one
        deviceConnectedList = new HashMap<String, String>();
        try{
            tempObj = new JSONObject(strList);
        }
        catch(JSONException  ex){
            ex.printStackTrace();
        }
        // transfer json to map
        if(tempObj != null && tempObj.length() !=0 ) {
            // optString turns any non-string value into its string form.
            JSONArray keys = tempObj.names();
            for (int i = 0; i < keys.length(); i++) {
                String k = keys.optString(i);
                deviceConnectedList.put(k, tempObj.optString(k));
            }
            Log.d(getClass().getName(),"loadConnectedBluetoothDeviceList Map:"+deviceConnectedList);
        }
    }

    public String loadSelectedBluetoothDevice(){
        SharedPreferences prefs = activity.getSharedPreferences("LattoflexPref",Context.MODE_PRIVATE);
        this.selectedBluetoothDevice = prefs.getString(prefKeySelectedBluetoothDevice, "");
        return this.selectedBluetoothDevice;
    }

    public void saveSelectedBluetoothDevice(){
        SharedPreferences prefs = activity.getSharedPreferences("LattoflexPref",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefKeySelectedBluetoothDevice, this.selectedBluetoothDevice );
        editor.commit();
    }



    /**
     * The alias is compared with the connection's address, so it must be an address. With services
     * ready, the command is sent five times. If connected to this address but services are not
     * discovered yet, the request is only stored. Otherwise it is stored and a connection is
     * started. An empty alias falls back to the selected device; with neither, nothing happens.
     */
    public void loadInfoFromDevice(String alias, int data){
        Log.d(getClass().getName(),"loadInfoFromDevice");
        if(alias==null || alias.length()<1){
            alias = loadSelectedBluetoothDevice();
        }
        if(bluetoothGatt != null && bluetoothGatt.getDevice().getAddress().equalsIgnoreCase(alias)){
            if(!hasRecivedService){
                doMethode = kMethodLoadInfoFromDevice;
                methodeAlias = alias;
                methodeIntData = data;
                Log.d(getClass().getName(),"loadInfoFromDevice: no Service");
            }else{
                doMethode = -1;
                Log.d(getClass().getName(),"loadInfoFromDevice: already Connected");
                // Only the low 8 bits of data are sent. For example, 300 becomes 44.
                final byte[] bData = new byte[]{0, 61, (byte) data};
                // The Handler is created on the UI thread so it binds to the main looper. GATT
                // callback threads have no looper for new Handler() to use.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        mHandler = new Handler();
                        // Every new request restarts the retry count at 5.
                        currentResentCount = kResentCmdForResponse;
                        resentCmd(bData);
                    }
                });
            }
        }
        // with no alias and no selected device there is nothing to connect to
        else if(alias.length()>0){
            doMethode = kMethodLoadInfoFromDevice;
            methodeAlias = alias;
            methodeIntData = data;
            connectToGatt(alias);
        }
    }

    public static final int kResentCmdForResponse = 5;
    int currentResentCount;

    // send the command repeatedly every 100 ms while retries are left
    private void resentCmd(final byte[] data){
        BedInfoRunnable resentCmdRunnable = new BedInfoRunnable(){
            public void run() {
                if (currentResentCount > 0) {
                    sendDataToDevice(this.data);
                    resentCmd(this.data);
                }
                currentResentCount--;
            }
        };
        resentCmdRunnable.data = data;
        mHandler.postDelayed(resentCmdRunnable, 100);
    }

    /**
     * Carries the payload into the anonymous Runnable so each scheduled run resends the same
     * bytes.
     */
    abstract class BedInfoRunnable implements Runnable
    {
        byte[] data;
    }

    // cmds for the bed

    public boolean allPartsUp() {
        byte[] sendValue1 = new byte[] {0x10};
        return  sendDataToDevice(sendValue1);
    }

    public boolean allPartsDown() {
        // Sends the two bytes {0x00, 0x00}.
        byte[] sendValue1 = intToByteArray(0);
        return  sendDataToDevice(sendValue1);
    }

    /**
     * Returns false unless connected, with services discovered and the main service present. The
     * write needs no response, so true only means the stack accepted it.
     */
    public boolean sendDataToDevice(byte[] data){
        boolean repVal = false;
        Log.d(getClass().getName(),"sendDataToDevice(): "+data.length);
        if(bluetoothGatt != null && hasRecivedService && bluetoothGatt.getService(BLEServiceUUID_VMAT_BASIC) != null) {
            BluetoothGattCharacteristic characteristicSend = bluetoothGatt.getService(BLEServiceUUID_VMAT_BASIC).getCharacteristic(BLECharacteristicsUUID_CBI);
            if ( characteristicSend == null ) {
                Log.d(getClass().getName(),"Send characteristic not found");
            }
            else {
                characteristicSend.setValue(data);
                characteristicSend.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                repVal = bluetoothGatt.writeCharacteristic(characteristicSend);
            }
        }
        return repVal;
    }

    public void moveAllEngineToGivenPostions(int head,int back,int leg,int food, int bed, int heart){
        // Each position is cast to byte, so only its low 8 bits are sent. For example, 200 goes
        // out as 0xC8.
        byte[] sendValue1 = new byte[] {0x00,0x0e,0x01,0x3f,(byte)head,(byte)back,(byte)leg,(byte)food,(byte)bed};
        sendDataToDevice(sendValue1);
    }
}
