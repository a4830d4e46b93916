/*
 * Scans for Bluetooth devices, lists them and connects to one the user picks under an alias they
 * type in. The scan button toggles between startScanning and stopScanning, which set the button
 * and progress bar through the same scanHasStarted/scanHasStoped callbacks the Bluetooth helper
 * can call. Found devices arrive in deviceFound and reach the adapter on the UI thread. A tapped
 * row's position goes to connectToNewDeviceAtIndex, and connectionSuccess saves the device and
 * opens the main screen five seconds later.
 */
package de.quataro.lattoflex.lattoflex.bluetooth;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.lattoflex.lattoflex.ActivityMain;
import de.quataro.lattoflex.lattoflex.ActivityMainTablet;
import de.quataro.lattoflex.lattoflex.R;
import de.quataro.lattoflex.lattoflex.controlsystem.MotorSystemControls;
import de.quataro.lattoflex.lattoflex.data.Common;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.CustomFragment;
import de.quataro.ui.CustomOnTouchDownActionListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FragmentConnectionBlue extends CustomFragment implements LattoflexBluetoothInterface {

	Button btnScan;
	ListView listView;
	ProgressBar progressBar;

	private MySimpleArrayAdapter adapter;
	private LattoflexBluetooth bluetooth;
	private ArrayList<BluetoothDevice> deviceArrayList = new ArrayList<BluetoothDevice>();
	boolean isScanning = false;
	Handler mHandler;
	private EditText aliasNameInput;
	private Button downTmp;
	private Button upTmp;
	/**
	 * When true, the shared instance from getInstance is used and its connection is closed only on
	 * create and resume; when false, the fragment's own instance is also closed in onPause and
	 * onDestroy.
	 */
	private boolean testStatic=true;


	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
									   Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_connection_blue, container, false);
		// Returning true consumes every touch on the root view, so touches do not fall through to
		// views behind this fragment.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});


		btnScan = (Button) view.findViewById(R.id.btnScan);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		listView = (ListView) view.findViewById(R.id.listView);
		if(testStatic) {
			bluetooth = LattoflexBluetooth.getInstance(getSherlockActivity(),this);
			bluetooth.closeBluetoothConnection();
		} else {
			bluetooth = new LattoflexBluetooth(getSherlockActivity(),this);
		}
		dialogs = new CustomDialogs(getSherlockActivity());
		// Puts the button, progress bar and isScanning into the idle state before any click, and
		// stops any scan the shared instance may still be running.
		stopScanning();

		btnScan.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// isScanning is kept by scanHasStarted and scanHasStoped, so each click flips the
				// scan state.
				if (isScanning)
					stopScanning();
				else
					startScanning();
			}
		});
		initListView();



		//Test
		downTmp = (Button) view.findViewById(R.id.downTmp);
		upTmp = (Button) view.findViewById(R.id.upTmp);

		initTestView();


		return view;
	}

	private void initTestView() {
		upTmp.setOnTouchListener(new CustomOnTouchDownActionListener() {
			@Override protected void execute() {
				Log.d(MotorSystemControls.class.getName(),"up");
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
				Thread thread = new Thread(new Runnable() {
					@Override public void run() {
					}
				});
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.start();
			}

			@Override protected int delay() {
				return 100;
			}

			@Override protected void onTouchStart() {

			}

			@Override protected void onTouchUp() {

			}
		});
		downTmp.setOnTouchListener(new CustomOnTouchDownActionListener() {
			@Override protected void execute() {
				Log.d(MotorSystemControls.class.getName(),"downTmp");
				// Process.setThreadPriority raises the calling thread, and the worker below runs
				// allPartsDown off the UI thread at maximum Java priority.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
				Thread thread = new Thread(new Runnable() {
					@Override public void run() {
						bluetooth.allPartsDown();
					}
				});
				thread.setPriority(Thread.MAX_PRIORITY);
				thread.start();
			}

			@Override protected int delay() {
				return 100;
			}

			@Override protected void onTouchStart() {

			}

			@Override protected void onTouchUp() {

			}
		});
	}

	private void stopScanning() {
		scanHasStoped();
		bluetooth.stopBluetoothDeviceScan();
	}

	/**
	 * The list is emptied and redrawn right away so results from an earlier scan disappear; later
	 * results replace it through deviceFound.
	 */
	private void startScanning() {
		scanHasStarted();
		bluetooth.startBluetoothDeviceScan();
		deviceArrayList = new ArrayList<BluetoothDevice>();
		reloadAllListData();

	}

	/**
	 * Points the helper's delegate back at this fragment so its callbacks reach this screen again,
	 * and closes any open connection each time the screen returns.
	 */
	@Override public void onResume() {
		super.onResume();

		if (bluetooth != null) {
			bluetooth.delegate = this;
			bluetooth.closeBluetoothConnection();
		}
	}

	@Override public void onPause() {
		super.onPause();
		Log.d(getClass().getName(), "OnPause()");
		bluetooth.stopBluetoothDeviceScan();
		if(!testStatic)bluetooth.closeBluetoothConnection();
	}

	@Override public void onDestroy() {
		super.onDestroy();
		Log.d(getClass().getName(), "onDestroy()");
		bluetooth.stopBluetoothDeviceScan();
		if(!testStatic)bluetooth.closeBluetoothConnection();
		// drops the pending switch to the main screen once this screen is gone
		if(mHandler != null)mHandler.removeCallbacksAndMessages(null);
	}

	private void initListView() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									final int position, long id) {

				stopScanning();

				// A new EditText is made for each tap and kept in a field, because the OK listener
				// reads the alias from it after the dialog closes.
				aliasNameInput = new EditText(getSherlockActivity());

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.dialog_alias_input_title)
						.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialogs.showProgressDialog();

								// The row position is passed as the device index, so the adapter
								// rows have to stay in the same order as the helper's device list.
								// The progress dialog is closed by deviceHasDisconnected or by the
								// delayed main-screen task.
								bluetooth.connectToNewDeviceAtIndex(position, aliasNameInput.getText()
										.toString());

							}
						})
						.setNegativeButton(R.string.Abbruch, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
							}
						});
				builder.setView(aliasNameInput);
				builder.show();


			}
		});

		// Starts empty; rows are filled only by reloadAllListData.
		adapter = new MySimpleArrayAdapter(getActivity().getApplicationContext(), new ArrayList<String>());

		listView.setAdapter(adapter);

	}


	/**
	 * Names are collected on the calling thread, which may be a scan callback, and the adapter is
	 * changed only on the UI thread, with the device list the names were taken from.
	 */
	public void reloadAllListData() {
		final ArrayList<String> list = new ArrayList<String>();
		// The local reference keeps names and devices paired even if deviceFound swaps the field
		// before the UI runnable runs.
		final ArrayList<BluetoothDevice> devices = deviceArrayList;
		for (int i = 0; i < devices.size(); ++i) {
			list.add(devices.get(i).getName());
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing first keeps repeated reloads from stacking duplicate rows.
				adapter.clear();
				adapter.addAll(list, devices);
				adapter.notifyDataSetChanged();
				listView.invalidateViews();
				listView.refreshDrawableState();
			}
		});
	}

	@Override
	public void deviceFound(ArrayList<BluetoothDevice> deviceArrayList) {
		Log.d(getClass().getName(), "deviceFound()");
		// The whole list is replaced, not merged, so each call has to carry every device to be
		// shown.
		this.deviceArrayList = deviceArrayList;
		reloadAllListData();
	}

	@Override public void scanHasStarted() {
		btnScan.setText(R.string.stop);
		progressBar.setVisibility(View.VISIBLE);
		isScanning = true;
	}

	@Override public void scanHasStoped() {
		btnScan.setText(R.string.scan);
		progressBar.setVisibility(View.GONE);
		isScanning = false;
	}

	@Override
	public void deviceHasDisconnected() {
		dialogs.closeProgressDialog();
	}

	@Override
	public void connectionSuccess(String address) {
		LattoConnect.saveIsBluetooth(true,getSherlockActivity());
		bluetooth.selectedBluetoothDevice = address;
		bluetooth.saveSelectedBluetoothDevice();

		// new Handler() binds to the looper of the thread that creates it, so it is built inside
		// runOnUiThread and the delayed task later runs on the UI thread.
		getSherlockActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				mHandler = new Handler();
				Runnable openMainScreenRunnable = new Runnable() {
					@Override
					public void run() {
						getSherlockActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialogs.closeProgressDialog();
								// Common.isTablet decides whether the tablet or the phone main
								// activity is started.
								Intent i;if(Common.isTablet(getSherlockActivity())){
									i = new Intent(
											getSherlockActivity().getBaseContext(), ActivityMainTablet.class);
								}else{
									i = new Intent(
											getSherlockActivity().getBaseContext(), ActivityMain.class);
								}

								startActivity(i);
							}
						});
					}
				};


				// The main screen opens 5000 ms after success; onDestroy removes this pending task
				// if the fragment goes away first.
				mHandler.postDelayed(openMainScreenRunnable, 5000);

			}
		});




	}


	@Override public void recivedMsg(JSONArray msg) {

	}


	/**
	 * Holds names (values) and devices as parallel lists: row i shows name i, or the stored alias
	 * for device i, above device i's address.
	 */
	public class MySimpleArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final ArrayList<String> values;
		private List<BluetoothDevice> devices;


		public MySimpleArrayAdapter(Context context, ArrayList<String> values) {
			super(context, -1, values);
			this.context = context;
			this.values = values;
			devices = new ArrayList<BluetoothDevice>();
		}

		public MySimpleArrayAdapter(Context context, ArrayList<String> values, ArrayList<BluetoothDevice> devices) {
			super(context, -1, values);
			this.context = context;
			this.devices = devices;
			this.values = values;
		}


		/**
		 * devices is set before the names are added, so when ArrayAdapter.addAll notifies the
		 * list, both lists already hold matching entries.
		 */
		public void addAll(ArrayList<String> values,ArrayList<BluetoothDevice> devices){
			this.devices = devices;
			addAll(values);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call; convertView is not reused.
			View rowView = inflater.inflate(R.layout.listview_connection_bluetooth_item, parent, false);
			TextView firstLine = (TextView) rowView.findViewById(R.id.firstLine);
			TextView secondLine = (TextView) rowView.findViewById(R.id.secondLine);
			String firstLineText = values.get(position);

			String bleAddr = devices.get(position).getAddress();

			// An entry in deviceConnectedList for this address replaces the scanned name. For
			// example, a device named "X" whose address maps to "Bed" shows "Bed" with its address
			// on the second line.
			if(bluetooth.deviceConnectedList.get(bleAddr) != null) {
				firstLineText = bluetooth.deviceConnectedList.get(bleAddr);

			}

			firstLine.setText(firstLineText);
			secondLine.setText(bleAddr);

			return rowView;
		}
	}

}
