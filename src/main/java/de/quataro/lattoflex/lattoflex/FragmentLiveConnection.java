/*
 * Shows the live state of the saved bed selection and lets the user change it, backed by a
 * LattoConnect instance that calls back into this fragment through
 * LattoConnectionListenerInterface. The view and preferences are set up on create, and on resume
 * the fragment reconnects and schedules a bed-info request. Connecting leads to loadAliasList,
 * receivedAliasList enables the selection dialog and asks for the alias/GID list, and
 * receivedBedInfoForAlias fills the light and heating indicators. The selectedList field is shared
 * by the dialogs, the preference store and the callbacks, and its first entry is the bed that gets
 * info requests, deletion and init commands. Delayed requests run through Handlers, and a shared
 * flag stops duplicate bed-info loads.
 */
package de.quataro.lattoflex.lattoflex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.lattoconnect.LattoConnectionListenerInterface;
import de.quataro.lattoconnect.Service;
import de.quataro.lattoflex.lattoflex.bluetooth.FragmentConnectionBlue;
import de.quataro.lattoflex.lattoflex.bluetooth.FragmentConnectionSelector;
import de.quataro.lattoflex.lattoflex.controlsystem.MotorSystemControls;
import de.quataro.lattoflex.lattoflex.data.Common;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.CustomFragment;
import de.quataro.ui.CustomOnTouchDownActionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentLiveConnection extends CustomFragment implements
		LattoConnectionListenerInterface {
	/**
	 * True while a delayed bed-info request is scheduled or awaiting its reply;
	 * setSelectAliasButtonTitle schedules a new request only while this is false.
	 */
	private boolean isLoadingBedInfo;
	private JSONArray aliasList;
	private ImageButton imageButtonInit;
	private LattoConnect connection;
	private Button buttonSelectSystem;
	private Button buttonSelectGateway;
	private ImageView headingIndicator;
	private ImageView lightIndicator;
	private RelativeLayout layoutRemove;
	private RelativeLayout layoutLight;
	private RelativeLayout layoutClima;
	private RelativeLayout layoutAddBed;
	private String socketUri;
	private RelativeLayout initLayout;
	/**
	 * Aliases chosen by the user, loaded from and saved to preferences through connection; index 0
	 * is the bed all per-bed actions target.
	 */
	private ArrayList<String> selectedList;
	private JSONArray bedInfoArray;
	private Button btnInitSystem;
	private boolean isShowingInitDialog = false;
	/**
	 * Counts receivedInitSuccess callbacks so the confirmation alert appears only after several
	 * replies, and is reset once that alert has been up for a while.
	 */
	int initCount = 0;

	@Override
	public void onResume() {
		super.onResume();

		// Each resume builds a fresh connection that replaces the one made in onCreateView, so the
		// listener wiring and Bluetooth delegate are redone on every return to the fragment.
		connection = new LattoConnect(getSherlockActivity(),
				getSherlockActivity().getApplicationContext(), this);
		Log.d(getClass().getName(),
				"onResume isBLue:" + connection.isBluetoothConnection);
		if (!connection.isBluetoothConnection) {

		}

		// Reconnects only from the idle state, using the URI read from preferences in
		// onCreateView.
		if (connection.status == LattoConnect.ConnectingStatus.noConnection) {
			connection.connectToSocketUri(socketUri);
			Log.d(FragmentLiveConnection.class.getName(),
					"!!!!! ON RESUME2 !!!!");
		}
		// Cleared before the title refresh so that setSelectAliasButtonTitle posts a new bed-info
		// request for the saved selection.
		isLoadingBedInfo = false;
		connection.setBluetoothDelegate();
		setSelectAliasButtonTitle();
	}

	@Override
	public void onPause() {
		Log.d(getClass().getName(), "onPause");
		super.onPause();
		// Disconnects only when a connection exists or is being set up; the same check guards
		// onDestroy.
		if (connection.status != LattoConnect.ConnectingStatus.noConnection) {
			connection.disconnect();
		}
	}

	@Override
	public void onDestroy() {
		Log.d(getClass().getName(), "onDestroy");
		super.onDestroy();

		if (connection.status != LattoConnect.ConnectingStatus.noConnection) {
			connection.disconnect();
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_live_connection,
				container, false);

		Log.d(FragmentLiveConnection.class.getName(),
				"onCreateViewFragmentLiveConnection");

		connection = new LattoConnect(getSherlockActivity(),
				getSherlockActivity().getApplicationContext(), this);

		SharedPreferences preferencesSettings = getActivity()
				.getSharedPreferences("LattoflexPref",
						Context.MODE_PRIVATE);
		// The URI defaults to an empty string when no gateway has been saved.
		socketUri = preferencesSettings.getString("SocketUri",
				"");
		selectedList = connection.getPrefSelectedAliasList(this);

		layoutRemove = (RelativeLayout) view.findViewById(R.id.layoutRemove);
		layoutLight = (RelativeLayout) view.findViewById(R.id.layoutLight);
		layoutClima = (RelativeLayout) view.findViewById(R.id.layoutClima);
		layoutAddBed = (RelativeLayout) view.findViewById(R.id.layoutAddBed);
		buttonSelectSystem = (Button) view
				.findViewById(R.id.buttonSelectSystem);
		buttonSelectGateway = (Button) view
				.findViewById(R.id.buttonSelectGateway);
		headingIndicator = (ImageView) view
				.findViewById(R.id.indicatorHeating);
		lightIndicator = (ImageView) view.findViewById(R.id.indicatorLight);

		initLayout = (RelativeLayout) view
				.findViewById(R.id.initLayout);
		imageButtonInit = (ImageButton) view
				.findViewById(R.id.imageButtonInit);
		btnInitSystem = (Button) view.findViewById(R.id.btnInitSystem);
		// The init controls stay hidden until bed info for the selected bed arrives in
		// setInfoForSelectedBeds.
		initLayout.setVisibility(View.GONE);

		layoutRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With nothing selected the tap does nothing; otherwise the user confirms before
				// the first selected alias is deleted.
				if (selectedList.size() > 0) {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setMessage(R.string.dialog_de_alias_msg)
							.setTitle(R.string.dialog_de_alias_title)
							.setPositiveButton(R.string.Weiter,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Deletes the alias on the device first, then drops it
											// locally. Saving the shortened list refreshes the
											// title and persists it, so a restart does not bring
											// the removed bed back.
											connection.deleteAlias(selectedList
													.get(0));
											selectedList.remove(0);
											setSelectAliasButtonTitle();
											initLayout
													.setVisibility(View.GONE);
											saveSelectedListToPref();
										}
									})
							.setNegativeButton(R.string.Abbruch,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {

										}
									});

					AlertDialog dialog = builder.create();
					dialog.show();
				}

			}
		});

		layoutAddBed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In Bluetooth mode the live connection is closed before the Bluetooth setup
				// screen opens. Otherwise the returned FragmentConnection is flagged so it adds a
				// bed rather than replacing the setup.
				if (LattoConnect.getIsBluetooth(getSherlockActivity())) {
					connection.disconnect();
					startFragment(FragmentConnectionBlue.class
							.getName());
				} else {
					FragmentConnection fragmentConnection = (FragmentConnection) startFragment(FragmentConnection.class
							.getName());
					fragmentConnection.addBed = true;
				}
			}
		});

		buttonSelectGateway.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current connection is dropped before the selector opens, and the flag tells
				// the selector it is changing an existing gateway.
				connection.disconnect();

				FragmentConnectionSelector selector = (FragmentConnectionSelector) startFragment(FragmentConnectionSelector.class
						.getName());
				selector.changeGateway = true;
			}
		});

		buttonSelectSystem.setOnClickListener(new View.OnClickListener() {
			// Wird in receivedAliasList gesetzt und mit JSON Auswahlliste gefüllt
			@Override
			public void onClick(View v) {

			}
		});

		ImageButton buttonAdd = (ImageButton) view
				.findViewById(R.id.buttonAdd);
		buttonAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		ImageButton buttonRemove = (ImageButton) view
				.findViewById(R.id.buttonRemove);
		buttonRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialogs.showDialogWithPositiveButton(
						getSherlockActivity().getString(R.string.loeschen),
						getSherlockActivity().getString(R.string.loeschen_msg),
						new CustomDialogs.CustomDialogsClickListener() {

							@Override
							public void onClick(int click) {
							}
						});
			}
		});
		initBtnForSystemInit();
		// A Bluetooth connection can ask for aliases at once; in socket mode the request waits for
		// connectionToGatewaySuccess.
		if (connection.isBluetoothConnection) {
			connection.loadAliasList();
		}

		return view;
	}

	private void initBtnForSystemInit() {

		// The info button only opens a help popup with the init text; it sends nothing to the bed.
		imageButtonInit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(this.getClass().getName(), "imageButtonBlue clicked");
				openPopupWindow(R.drawable.icon_transparent,
						R.string.init_system_txt);
			}
		});

		btnInitSystem.setOnTouchListener(new CustomOnTouchDownActionListener() {

			@Override
			protected void onTouchUp() {
			}

			@Override
			protected void onTouchStart() {
			}

			// Sends the init command for the first selected alias on a new max-priority thread, so
			// the network call stays off the UI thread. The button lives in initLayout, which is
			// shown only by setInfoForSelectedBeds and is hidden whenever the selection is removed
			// or reset.
			@Override
			protected void execute() {

				Log.d(MotorSystemControls.class.getName(), "downTmp");
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						connection
								.initBedWithAlias(selectedList.get(0));
					
					}
				});
				t.setPriority(Thread.MAX_PRIORITY);
				t.start();
			}

			@Override
			protected int delay() {
				return 100;
			}
		});

	}

	@Override
	public void gatewaySearchFinishedWithServices(ArrayList<Service> arrayList) {
	}

	@Override
	public void connectionToGatewayFailed() {

	}

	@Override
	public void connectionToGatewaySuccess() {
		// Once the socket gateway accepts the connection, the alias list is requested, and its
		// reply arrives in receivedAliasList.
		connection.loadAliasList();
	}

	@Override
	public void connectionToGatewayDisconnect() {

	}

	/**
	 * Resets the title and panels from selectedList and, if no request is pending, schedules a
	 * bed-info load 350 ms later. For example, ["A","B"] shows the multi-bed text followed by " A"
	 * and keeps the delete panel hidden. ["A"] shows A's Bluetooth display name when one exists
	 * and is non-empty, otherwise "A", and reveals the delete panel. The light and clima panels
	 * stay hidden until bed info arrives.
	 */
	private void setSelectAliasButtonTitle() {
		layoutRemove.setVisibility(View.INVISIBLE);
		layoutLight.setVisibility(View.INVISIBLE);
		layoutClima.setVisibility(View.INVISIBLE);

		if (selectedList.size() > 0) {
			if (selectedList.size() > 1) {
				buttonSelectSystem.setText(R.string.more_than_one_bed);
				buttonSelectSystem.setText(buttonSelectSystem.getText() + " "
						+ selectedList.get(0));
			} else {
				String title = selectedList.get(0);
				if (connection.isBluetoothConnection) {
					Map<String, String> deviceNameList = connection.bluetoothConnection.deviceConnectedList;

					if (deviceNameList.get(title) != null
							&& deviceNameList.get(title).length() >= 1) {
						title = deviceNameList.get(title);
					}
				}
				buttonSelectSystem.setText(title);
				layoutRemove.setVisibility(View.VISIBLE);
			}
			if (isLoadingBedInfo == false) {
				// The Handler binds to the calling thread's looper, and the callers here run on
				// the UI thread, so the request is posted to the main loop.
				Handler mHandler = new Handler();

				Runnable startLoadBedInfoRunnable = new Runnable() {
					public void run() {

						// The selection is checked again when the runnable fires because it may
						// have been emptied during the 350 ms wait.
						if (selectedList.size() > 0) {
							connection.loadBedInfoForAlias(selectedList.get(0));
						}
					}
				};
				mHandler.postDelayed(startLoadBedInfoRunnable,
						350L);
				isLoadingBedInfo = true;
			}

		} else {
			buttonSelectSystem.setText(R.string.choose_bed);
		}
	}

	/**
	 * Persists the selection and refreshes the title, so every save can also schedule a bed-info
	 * load.
	 */
	public void saveSelectedListToPref() {
		connection.saveToPrefSelectedAliasList(selectedList, this);
		setSelectAliasButtonTitle();
	}

	@Override
	public void receivedAliasList(JSONArray list) {

		// A null list is ignored, which leaves the system button's empty placeholder listener in
		// place.
		if (list != null) {
			aliasList = list;
			isLoadingBedInfo = false;
			// The dialog is built on each tap from the stored aliasList, so a later alias-list
			// reply changes its contents.
			buttonSelectSystem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In Bluetooth mode the link is closed before the chooser opens, so a new bed
					// can be picked.
					if (connection.isBluetoothConnection) {
						connection.disconnect();
						connection.bluetoothConnection
								.closeBluetoothConnection();
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					// checkedItems is sized like the alias list but only marks matches; the dialog
					// itself uses the single checkedItem index.
					boolean[] checkedItems = new boolean[aliasList.length()];
					int checkedItem = -1;
					String itemName = "";
					List<String> listItems = new ArrayList<String>();
					int selectedCount = 0;

					for (int i = 0; aliasList.length() > i; i++) {
						try {
							itemName = aliasList.getString(i);
							if (connection.isBluetoothConnection) {
								Map<String, String> deviceNameList = connection.bluetoothConnection.deviceConnectedList;
								if (deviceNameList.get(itemName) != null
										&& deviceNameList.get(itemName).length() >= 1) {
									itemName = deviceNameList.get(itemName);
								}
							}
							listItems.add(itemName);
							// Matches on the raw alias, not on the Bluetooth display name shown in
							// the list. checkedItem ends as the last match, or -1 for no
							// preselection.
							if (selectedList.indexOf(aliasList.getString(i)) > -1) {
								checkedItems[i] = true;
								selectedCount++;
								checkedItem = i;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// If any saved alias is missing from the received list, the selection is
					// cleared, with no entry preselected, the title reset and the init buttons
					// hidden. Prefs keep the old list until a new choice is saved.
					if (selectedList.size() != selectedCount) {
						selectedList = new ArrayList<String>();
						checkedItems = new boolean[aliasList.length()];
						checkedItem = -1;
						setSelectAliasButtonTitle();
						initLayout.setVisibility(View.GONE);
					}
					CharSequence[] cs = listItems.toArray(new CharSequence[listItems
							.size()]);

					builder.setTitle(R.string.dialog_searchGateway_title)
							.setSingleChoiceItems(cs, checkedItem,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which, boolean isChecked) {
										}

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// If the entry cannot be read, an empty alias is
											// stored as the selection.
											String selected = "";
											try {
												selected = aliasList
														.getString(which);
											} catch (JSONException e) {
												e.printStackTrace();
											}
											selectedList = new ArrayList<String>();
											selectedList.add(selected);
											// The new list holds one alias, so the flag is
											// cleared, and the save below refreshes the title and
											// schedules a bed-info load for it.
											if (selectedList.size() == 1) {
												isLoadingBedInfo = false;
											} else {
												isLoadingBedInfo = true;
											}
											saveSelectedListToPref();
										}
									})
							.setPositiveButton(R.string.Ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											
											// OK schedules its own bed-info load 350 ms later,
											// apart from any load the choice has already started.
											Handler mHandler = new Handler();

											Runnable startLoadBedInfoRunnable = new Runnable() {
												public void run() {
													if(selectedList.size()>0){
														connection.loadBedInfoForAlias(selectedList
																.get(0));
													
													}
												}
											};
											mHandler.postDelayed(
													startLoadBedInfoRunnable,
													350L);
										}
									});

					AlertDialog dialog = builder.create();
					dialog.show();

				}
			});

			// After the alias list is handled, the combined alias/GID list is requested 350 ms
			// later, and its reply is saved in receivedAliasListGID.
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					loadAliasListGIDWithDelay();
				}
			});
			// runOnUiThread only calls run() on the UI thread and never starts this Thread, so the
			// Handler inside loadAliasListGIDWithDelay is bound to the main looper.
			getSherlockActivity().runOnUiThread(t);
		}
	}
	/**
	 * Must run on a thread with a looper, because the Handler binds to the current thread;
	 * receivedAliasList meets this by running it on the UI thread.
	 */
	private void loadAliasListGIDWithDelay() {
		Handler handler = new Handler();

		Runnable startLoadAliasListGIDRunnable = new Runnable() {
			public void run() {
				connection.loadAliasListAndGID();
			}
		};
		handler.postDelayed(startLoadAliasListGIDRunnable,
				350L);
	}

	@Override
	public void receivedAliasListGID(JSONArray list) {
		// Only persists the alias/GID list; nothing on this screen reads it back.
		connection.saveAliasListWithGIDToPref(list, this);
	}

	@Override
	public void teachinSuccess() {
	}

	@Override
	public void teachinFailed() {
	}

	/**
	 * Shows the init, light and clima panels and sets both indicators to the "nein" image before
	 * checking the bed-info values. Index 2 holds the lamp value and index 3 the heating value. If
	 * reading fails, the value stays 0, so that indicator stays off.
	 */
	public void setInfoForSelectedBeds() {

		initLayout.setVisibility(View.VISIBLE);
		layoutLight.setVisibility(View.VISIBLE);
		layoutClima.setVisibility(View.VISIBLE);

		headingIndicator.setImageResource(R.drawable.button_indicator_nein);
		lightIndicator.setImageResource(R.drawable.button_indicator_nein);
		int lampe = 0;
		int heizung = 0;
		try {
			lampe = bedInfoArray.getInt(2);
			heizung = bedInfoArray.getInt(3);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 6: lamp in automatic mode
		if (lampe == 6) {
			lightIndicator.setImageResource(R.drawable.button_indicator_ja);
		}

		// 49: heating in automatic mode
		if (heizung == 49) {
			headingIndicator.setImageResource(R.drawable.button_indicator_ja);
		}

	}

	@Override
	public void receivedBedInfoForAlias(String alias, JSONArray array) {
		// Replies for any alias other than the first selected one, or that arrive when no bed is
		// selected, are dropped, but they still clear the loading flag.
		if (selectedList.size() > 0 && alias.equals(selectedList.get(0))) {
			// The reply is stored in the field and drawn on the UI thread, since this callback may
			// arrive on another thread.
			bedInfoArray = array;
			getSherlockActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					setInfoForSelectedBeds();
				}
			});
		}
		// Cleared for every reply, so a later title refresh can schedule a new request.
		isLoadingBedInfo = false;
	}

	@Override
	public void receivedEngineInfoForAlias(String alias, JSONArray array) {

	}

	@Override
	public void receivedLampInfoForAlias(String alias, JSONArray array) {

	}

	@Override
	public void receivedHeadingInfoForAlias(String alias, JSONArray array) {

	}

	@Override
	public void receivedPowerSocketInfoForAlias(String alias, JSONArray array) {

	}

	@Override
	public void receivedInitSuccess() {
		// Worked example: with a fresh count, calls 1–5 see initCount 0–4 and only increment it.
		// Call 6 sees 5, shows the alert and sets the flag. Later calls keep counting but skip the
		// alert until, 8000 ms on, the flag is cleared and the count returns to 0, which starts
		// the cycle again.
		if(!isShowingInitDialog){
			if(initCount>4){
				isShowingInitDialog = true;
				getSherlockActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Replaces the inherited dialogs helper so the alert is tied to the
						// current activity.
						dialogs = new CustomDialogs(getSherlockActivity());
						dialogs.showAlert(
								getResources().getString(
										R.string.btn_init_system_text),
										getResources().getString(
										R.string.init_system_msg));
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								isShowingInitDialog = false;
								initCount = 0;
								
							}
						}, 8000);
					}
				});
				
			}
		}
		initCount++;
	}

	private void openPopupWindow(int img, int msg) {
		final Activity context = getActivity();

		// The popup is fixed at 250×200 dp, converted to pixels for this device.
		int popupWidth = (int) Common.convertDpToPixel(250, context);
		int popupHeight = (int) Common.convertDpToPixel(200, context);

		// Inflate the popup_layout.xml
		LinearLayout viewGroup = (LinearLayout) context
				.findViewById(R.id.popup);
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = layoutInflater.inflate(R.layout.popup_layout,
				viewGroup);

		// Creating the PopupWindow
		final PopupWindow popup = new PopupWindow(context);
		popup.setContentView(layout);
		popup.setWidth(popupWidth);
		popup.setHeight(popupHeight);
		popup.setFocusable(true);

		// Clear the default translucent background
		popup.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.icon_transparent));

		int[] location = new int[2];
		btnInitSystem.getLocationOnScreen(location);
		Point p = new Point();
		p.x = (location[0]);
		p.y = (location[1]);

		// The popup is centred horizontally against the window that holds the inflated layout,
		// with no offset.
		popup.showAtLocation(layout, Gravity.CENTER_HORIZONTAL, 0, 0);
		// Getting a reference to Close button, and close the popup when
		// clicked.
		ImageButton close = (ImageButton) layout.findViewById(R.id.close);
		ImageView imgView = (ImageView) layout.findViewById(R.id.imgView);
		// The image is hidden, so only the message text shows, though the image resource is still
		// applied as its background.
		imgView.setVisibility(View.GONE);
		TextView txtView = (TextView) layout.findViewById(R.id.textView1);
		txtView.setText(msg);
		imgView.setBackgroundResource(img);
		// The close button is the popup's own way out; it dismisses the window it belongs to.
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
	}

}
