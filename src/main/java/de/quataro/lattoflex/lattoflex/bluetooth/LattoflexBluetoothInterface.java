/*
 * Callbacks that pass scan, connection and notification events on to the app.
 */
package de.quataro.lattoflex.lattoflex.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

import org.json.JSONArray;

public interface LattoflexBluetoothInterface {

    public void deviceFound(ArrayList<BluetoothDevice> devices);
    public void scanHasStarted();
    public void scanHasStoped();
    public void connectionSuccess(String macAdress);
    public void deviceHasDisconnected();
    /**
     * msg holds "Bluetooth", the sender's address and an array of the notified bytes as integers
     * from 0 to 255.
     */
    public void recivedMsg(JSONArray msg);
}
