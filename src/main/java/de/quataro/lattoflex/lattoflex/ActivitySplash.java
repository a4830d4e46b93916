/*
 * Shows a full-screen splash layout, waits on a background thread, then opens the next activity
 * and closes itself. The next screen depends on two checks. The first is whether a connection
 * looks available: a stored "SocketUri" with Wi-Fi enabled, or at least one device in the
 * Bluetooth helper's connected list. The second is whether the device is a tablet. A connection
 * object is created with this activity, which implements the listener interface, but every
 * callback here is empty. Key presses are consumed while the splash is visible.
 */
package de.quataro.lattoflex.lattoflex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockActivity;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.lattoconnect.LattoConnectionListenerInterface;
import de.quataro.lattoconnect.Service;
import de.quataro.lattoflex.lattoflex.bluetooth.LattoflexBluetooth;
import de.quataro.lattoflex.lattoflex.data.Common;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * This activity shows a splash screen at the beginning and starts appropriate 
 * activities if finished.
 */
public class ActivitySplash extends com.actionbarsherlock.app.SherlockActivity implements LattoConnectionListenerInterface {
	
	private static final String LOG_TAG = "ActivitySplash";
	/** Time to block splash view. */
	private static int splashDisplayTime = 1000;
	/** Thread handling splash screen timing tasks. */
	private Thread splashThread;
	/** Connection handler. */
	private LattoConnect connection;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide the window title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hide the status bar and other os widgets
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        
        // Sleeps in whole-second steps until at least splashDisplayTime milliseconds have passed,
        // so with 1000 it sleeps once; a value of 1500 would give two sleeps, 2000 ms in all.
        splashThread = new Thread() {
            @Override
            public void run() {
            	try {
            		int waited = 0;
            		// Splash screen pause time
            		while (waited < splashDisplayTime) {
            			sleep(1000);
            			waited += 1000;
            		}
            	} catch (InterruptedException e) {
            		// do nothing
            	} finally {
            		// Placed in finally so the next activity still starts if the sleep is
            		// interrupted; this call runs on the splash thread, not on the UI thread.
            		startSuitableActivity();
            	}
            }
		};

        connection = new LattoConnect(this);
        
        // Hide the action bar
        if (getSupportActionBar() != null) {
        	getSupportActionBar().hide();
        }
        
        setContentView(R.layout.activity_splash);
        // Started only after the content view is set, so the layout is in place before the timer
        // can end.
        splashThread.start();
	}
	
	/**
	 * Determines which activity to start next.
	 */
	private void startSuitableActivity() {
		Log.d(ActivitySplash.class.getName(), "Starting first activity...");
		
		Intent nextActivityIntent;
		// Private preferences file that holds the stored socket address checked below.
		SharedPreferences prefs = getSharedPreferences("LattoflexPref", MODE_PRIVATE);
		// Determine whether there is bluetooth or wifi
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		Log.d("ActivitySplash", "WifiState..." + wifi.getWifiState());
		LattoflexBluetooth blueT = new LattoflexBluetooth(this, null);
		// Goes to the main screen when a non-empty "SocketUri" is stored and the Wi-Fi state is
		// exactly ENABLED, or when the Bluetooth list has any entry. For example, a stored URI
		// while Wi-Fi is still ENABLING, with no Bluetooth device, falls through to the start
		// screen.
		if ((prefs.getString("SocketUri", "").length() > 0 &&
			 wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) || 
			blueT.deviceConnectedList.size() > 0) {
			if (Common.isTablet(this)) {
				Log.d("ActivitySplash", "Starting main activity for tablet");
				nextActivityIntent = new Intent(getBaseContext(), ActivityMainTablet.class);
			}
			else {
				Log.d("ActivitySplash", "Starting main activity for smartphone");
				nextActivityIntent = new Intent(getBaseContext(), ActivityMain.class);
			}
		}
		else {
			if (Common.isTablet(this)) {
				Log.d("ActivitySplash", "Starting start activity for tablet");
				nextActivityIntent = new Intent(getBaseContext(), ActivityStartTablet.class);
			}
			else {
				Log.d("ActivitySplash", "Starting start activity for smartphone");
				nextActivityIntent = new Intent(getBaseContext(), ActivityStart.class);
			}
		}
    	// finish() removes the splash from the back stack, so Back on the next screen does not
    	// return here.
    	startActivityForResult(nextActivityIntent, 0);
	    finish();   
	}
	
	/**
	 * Returns true for every key, Back included, so the user cannot leave or skip the splash.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}

	/**
	 * These empty bodies only satisfy the listener interface; no connection event changes what
	 * this screen does.
	 */
	@Override
	public void gatewaySearchFinishedWithServices(ArrayList<Service> services) {}

	@Override
	public void connectionToGatewayFailed() {}

	@Override
	public void connectionToGatewaySuccess() {}

	@Override
	public void connectionToGatewayDisconnect() {}

	@Override
	public void receivedAliasList(JSONArray resArr) {}

	@Override
	public void teachinSuccess() {}

	@Override
	public void teachinFailed() {}

	@Override
	public void receivedBedInfoForAlias(String alias, JSONArray functionsInfoSet) {}

	@Override
	public void receivedEngineInfoForAlias(String alias, JSONArray stateArray) {}

	@Override
	public void receivedLampInfoForAlias(String alias, JSONArray stateArray) {}

	@Override
	public void receivedHeadingInfoForAlias(String alias, JSONArray stateInfo) {}

	@Override
	public void receivedAliasListGID(JSONArray plainList) {}

	@Override
	public void receivedPowerSocketInfoForAlias(String alias, JSONArray stateInfo) {}
	@Override
	public void receivedInitSuccess() {}
}
