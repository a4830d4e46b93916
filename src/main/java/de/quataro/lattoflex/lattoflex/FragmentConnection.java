/*
 * Runs the first-time setup of a network gateway and a bed system, then moves on to the main
 * screen. A LattoConnect created in onCreateView reports back to this fragment through the
 * listener methods. The gateway search shows a list of found services, and picking one connects to
 * that host, which then loads the alias list. A non-empty alias list finishes setup at once. An
 * empty one leaves the user on the system step, where teach-in of a typed alias has to succeed
 * first. The addBed and changeGateway flags decide whether setup ends in a main activity or in
 * FragmentLiveConnection.
 */
package de.quataro.lattoflex.lattoflex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.lattoconnect.LattoConnectionListenerInterface;
import de.quataro.lattoconnect.Service;
import de.quataro.lattoflex.lattoflex.data.Common;
import de.quataro.ui.CustomFragment;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FragmentConnection extends CustomFragment implements LattoConnectionListenerInterface, DialogInterface.OnClickListener {

	private EditText aliasNameInput;
	private LattoConnect connection;
	/**
	 * Set after the first alias list has been handled, so that a later list cannot finish setup a
	 * second time; onCreateView clears it for each new view.
	 */
	private boolean hasHandledAliasList;

	/**
	 * Public flags read by onCreateView, onResume, finishSetupForKnownSystem and
	 * startMainActivity; if either is set, a finished setup goes to FragmentLiveConnection instead
	 * of a main activity.
	 */
	public boolean addBed;
	public boolean changeGateway;

	private Button buttonFindGateway;
	private Button buttonFindSystem;
	private ProgressBar progressBar;
	private TextView headerView;
	private TextView lineView;
	private TextView actionTextView;
	// The host of the gateway picked in the list; it is stored once setup has succeeded.
	private String gatewayHost;

	public void onResume() {
		super.onResume();
		WifiManager wifi = (WifiManager) getSherlockActivity().getSystemService(Context.WIFI_SERVICE);
		
		Log.d(getClass().toString(), "WifiState......................................."+wifi.getWifiState());
		// Without Wi-Fi every step is hidden behind a hint; the next onResume with Wi-Fi enabled
		// brings the controls back.
		if (wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			setViewNoWifiInfo();
		} else {
			// Wi-Fi came back after setViewNoWifiInfo hid the controls: the step shows again.
			if (lineView.getVisibility() != android.view.View.VISIBLE) {
				lineView.setVisibility(android.view.View.VISIBLE);
				headerView.setText(R.string.connection_gateway_info);
				buttonFindGateway.setVisibility(android.view.View.VISIBLE);
				if (addBed)
					connectedNetworkGateway();
			}
			SharedPreferences pref = getActivity()
					.getSharedPreferences("LattoflexPref", Context.MODE_PRIVATE);
			// A stored gateway host means setup was finished earlier, so the screen is skipped,
			// but only when neither flag is set; startMainActivity therefore always takes its main
			// activity branch from here.
			if (pref.getString("SocketUri", "").length() > 0 && !changeGateway && !addBed ) {
				Log.d(getClass().toString(),"IS CONNCETED");
				startMainActivity();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_connection, container,
				false);
		// Don't pass View events down to the Fragment below it.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});
		
		hasHandledAliasList=false;
		headerView = (TextView) view.findViewById(R.id.connection_view_title);
		lineView = (TextView) view.findViewById(R.id.connection_view_line);
		actionTextView = (TextView) view.findViewById(R.id.actionTextView);

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
		actionTextView.setVisibility(-1);
		this.connection = new LattoConnect(this.getSherlockActivity(),
				this.getSherlockActivity().getApplicationContext(), this);

		buttonFindGateway = (Button) view.findViewById(R.id.buttonFindGateway);
		buttonFindGateway.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("searchGatewayClick()", "searchGatewayClick");
				progressBar.setVisibility(1);
				actionTextView.setVisibility(1);
				buttonFindGateway.setVisibility(-1);
				// The old socket is closed before a new search, so a gateway picked from the next
				// result list starts from no connection.
				connection.disconnect();
				WifiManager wifi = (WifiManager) getSherlockActivity().getSystemService(Context.WIFI_SERVICE);	
				connection.searchForGateway(wifi);

			}
		});

		buttonFindSystem = (Button) view.findViewById(R.id.buttonFindSystem);
		buttonFindSystem.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(FragmentConnection.class.getName(), "Button clicked");
				showDialogAliasInput();
			}
		});
		// Setup here is network-only, so any open Bluetooth link is closed as soon as the view
		// exists.
		connection.bluetoothConnection.closeBluetoothConnection();

		// When adding a bed, the gateway stored in the preferences is reused and the screen jumps
		// straight to the system step, with no gateway search.
		if( addBed ) 
		{
			connection.connectToSocketUri(connection.getSocketUri(this));
			connectedNetworkGateway();
		}
		return view;
	}

	/**
	 * The connection made in onCreateView is closed with its view, also when setup was left
	 * unfinished.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		connection.disconnect();
	}

	private void setViewNoWifiInfo() {
		String title = getSherlockActivity().getString(R.string.connection_no_wifi_info);
		headerView.setText(title);
		actionTextView.setVisibility(android.view.View.INVISIBLE);
		progressBar.setVisibility(android.view.View.INVISIBLE);
		buttonFindGateway.setVisibility(android.view.View.INVISIBLE);
		buttonFindSystem.setVisibility(android.view.View.INVISIBLE);
		lineView.setVisibility(android.view.View.INVISIBLE);
	}

	private void connectedNetworkGateway() {
		Log.d(FragmentConnection.class.getName(),
				"Connection to network gateway established");
		// Choosing a network gateway clears the stored Bluetooth mode and device, so that later
		// screens do not fall back to a Bluetooth link.
		LattoConnect.saveIsBluetooth(false, getSherlockActivity());
		
		connection.bluetoothConnection.selectedBluetoothDevice=null;
	    connection.bluetoothConnection.saveSelectedBluetoothDevice();
		
		String title = getSherlockActivity().getString(
				R.string.connection_system_title_info);
		headerView.setText(title);

		String line = getSherlockActivity().getString(
				R.string.connection_system_line_text);
		lineView.setText(line);

		actionTextView.setVisibility(android.view.View.INVISIBLE);
		progressBar.setVisibility(android.view.View.INVISIBLE);
		buttonFindGateway.setVisibility(android.view.View.INVISIBLE);
		buttonFindSystem.setVisibility(android.view.View.VISIBLE);
	}

	/**
	 * Each screen creates its own LattoConnect, so this one is closed before leaving. A gateway
	 * picked in the list is stored only here, once setup has succeeded.
	 */
	private void connectedLattoflexSystem() {
		Log.d(FragmentConnection.class.getName(),
				"Connection to Lattoflex system established");
		LattoConnect.saveIsBluetooth(false, getSherlockActivity());
		// gatewayHost is only set by picking from the gateway list; on the addBed path it stays
		// null and the stored SocketUri is kept.
		if (gatewayHost != null) {
			SharedPreferences.Editor editor = getActivity().getSharedPreferences("LattoflexPref", Context.MODE_PRIVATE).edit();
			editor.putString("SocketUri", gatewayHost);
			editor.commit();
		}
		connection.disconnect();
		startMainActivity();
	}

	private void startMainActivity() {
	// With neither flag set, the main activity is chosen by device class, the tablet layout or the
	// phone layout, and the start activity is finished so Back does not return to setup.
	if( !addBed && !changeGateway)
	{
			Intent newIntent;
			if(Common.isTablet(getSherlockActivity()))
				newIntent = new Intent(getSherlockActivity().getBaseContext(),ActivityMainTablet.class);
			else
				newIntent = new Intent(getSherlockActivity().getBaseContext(), ActivityMain.class);
			startActivity(newIntent);
			ActivityStart.instance.finish();
		}
		else
		{
			startFragment(FragmentLiveConnection.class.getName());
		}
	}

	@Override
	public void gatewaySearchFinishedWithServices(ArrayList<Service> services) {
		Log.d(getClass().toString(), "Gateways:" + services.size());
		progressBar.setVisibility(-1);
		actionTextView.setVisibility(-1);
		buttonFindGateway.setVisibility(1);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		List<String> listItems = new ArrayList<String>();
		// Names are added in the order of the services list; onClick maps the tapped position back
		// with connection.getService(which).
		for (Service s : services) {
			listItems.add(s.name);
		}
		CharSequence[] items = listItems.toArray(new CharSequence[listItems
				.size()]);

		// This fragment is the item listener, so a tap lands in onClick(DialogInterface, int) at
		// the end of the class.
		builder.setTitle(R.string.dialog_searchGateway_title).setItems(items,
				this);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void connectionToGatewayFailed() {
	}

	@Override
	public void connectionToGatewaySuccess() {
		// A working gateway socket is checked for known systems next; the answer arrives in
		// receivedAliasList.
		connection.loadAliasList();
	}

	@Override
	public void connectionToGatewayDisconnect() {
	}

	@Override
	public void receivedAliasList(JSONArray list) {
		// View changes are posted with runOnUiThread, so views are only touched on the main
		// thread; the system step is shown first, and then, for a known system, setup is finished.
		this.getSherlockActivity().runOnUiThread(new Runnable() {
			public void run() {
				connectedNetworkGateway();
			}
		});
		
		// An empty or null list means no system is known yet, so the user stays on the system step
		// to teach one in.
		if (list != null && list.length() > 0) 
		{
			this.getSherlockActivity().runOnUiThread(new Runnable() {
				public void run() {
					finishSetupForKnownSystem();
				}
			});
		}
	}

	@Override
	public void receivedAliasListGID(JSONArray list) {
	   // The GID alias list is only stored in the preferences; it does not change this screen.
	   connection.saveAliasListWithGIDToPref(list, this);
	}
	
	private void finishSetupForKnownSystem() {
		// The addBed path only records that the list was handled, because there the user is
		// expected to teach in a new system.
		if( !hasHandledAliasList && !addBed )
			connectedLattoflexSystem();
		hasHandledAliasList=true;
	}

	@Override
	public void teachinSuccess() {
		// aliasNameInput is the field of the last alias dialog, so the name shown is the one
		// teach-in was started with.
		Log.d(getClass().toString(), "TEACHIN SUCCESS:"+aliasNameInput.getText().toString());
		this.getSherlockActivity().runOnUiThread(new Runnable() {
			public void run() {
				showDialogTeachinSuccessForAlias(aliasNameInput.getText().toString());
			}
		});
	}

	@Override
	public void teachinFailed() {
		Log.d(getClass().toString(), "TEACHIN FAILED:"+aliasNameInput.getText().toString());
		this.getSherlockActivity().runOnUiThread(new Runnable() {
			public void run() {
				showDialogTeachinFailedForAlias(aliasNameInput.getText().toString());
			}
		});

	}

	@Override
	public void receivedLampInfoForAlias(String alias, JSONArray args) {
	}

	@Override
	public void receivedHeadingInfoForAlias(String alias, JSONArray args) {
	}

	@Override
	public void receivedBedInfoForAlias(String alias, JSONArray args) {
	}

	@Override
	public void receivedEngineInfoForAlias(String alias, JSONArray args) {
	}

	@Override
	public void receivedPowerSocketInfoForAlias(String alias, JSONArray args) {
	}

	@Override
	public void receivedInitSuccess() {
	}

	private void showDialogTeachinSuccessForAlias(String alias) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Puts the screen back on step 2 with the system button visible, so another system can
		// still be taught in.
		buttonFindSystem.setVisibility(android.view.View.VISIBLE);
		actionTextView.setVisibility(android.view.View.INVISIBLE);
		progressBar.setVisibility(android.view.View.INVISIBLE);
		lineView.setText("2.");
		builder.setTitle(R.string.dialog_lattoflex_found_title).setPositiveButton(R.string.Ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					connectedLattoflexSystem();
				}
			});
		AlertDialog dialog = builder.create();
		// The taught-in alias is stored as the only selected alias before the dialog appears;
		// pressing OK then stores the gateway and leaves the screen.
		ArrayList<String> selectedList = new ArrayList<String>();
		selectedList.add(alias);
		connection.saveToPrefSelectedAliasList(selectedList, this);
		dialog.show();
	}

	private void showDialogTeachinFailedForAlias(String alias) {
		
		buttonFindSystem.setVisibility(android.view.View.VISIBLE);
		actionTextView.setVisibility(android.view.View.INVISIBLE);
		progressBar.setVisibility(android.view.View.INVISIBLE);
		// On failure the screen goes back to step 2 and the dialog only closes, so the user can
		// enter a name and try again.
		lineView.setText("2.");
		actionTextView.setText(R.string.teachin_text_button);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.dialog_lattoflex_not_found_title).setPositiveButton(R.string.Okay,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void startTeachin() {
		Log.d(getClass().toString(), "StartTeachin:" + aliasNameInput.getText().toString());
		// An empty name does not start teach-in; the input dialog opens again instead.
		if (aliasNameInput.getText().length() > 0) {
			lineView.setText("3.");
			buttonFindSystem.setVisibility(android.view.View.INVISIBLE);
			actionTextView.setVisibility(android.view.View.VISIBLE);
			progressBar.setVisibility(android.view.View.VISIBLE);
			actionTextView.setText(R.string.teachin_text_button);
			connection.teachinAlias(aliasNameInput.getText().toString());
		} else {
			showDialogAliasInput();
		}
	}

	private void showDialogAliasInput() {

		// A new EditText for each dialog replaces the field, so the teach-in callbacks always read
		// the most recent input.
		aliasNameInput = new EditText(getSherlockActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.dialog_alias_input_title).setPositiveButton(R.string.Ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startTeachin();
				}
			}).setNegativeButton(R.string.Abbruch,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		builder.setView(aliasNameInput);
		builder.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// which is the position tapped in the gateway dialog; only the host part of the service
		// URL is used, and port and path are dropped.
		Service s = connection.getService(which);
		URL uri = null;
		try {
			uri = new URL(s.url);
			Log.d("onClick2 listener()", "onClick " + s + " "+ uri.getHost()+" "+which);
			// The host is kept so connectedLattoflexSystem can store it once setup succeeds; a
			// malformed URL only logs, leaving the stored host and the buttons unchanged.
			gatewayHost = uri.getHost();
			connection.connectToSocketUri(uri.getHost());
			progressBar.setVisibility(1);
			actionTextView.setVisibility(1);
			buttonFindGateway.setVisibility(-1);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

}
