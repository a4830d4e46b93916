/*
 * Drives the moving parts of a bed from one screen: a display view shows part angles, a control
 * view's arrow buttons pick and move parts, and a gateway connection sends moves and reports
 * engine data back. Until the gateway answers, the fragment runs in demo mode, where button
 * presses change a locally built engine array clamped to 0..250 and feed it through the same
 * receive path as gateway data. onStart reconnects after a delay and installs the button
 * listeners, while onPause disconnects and removes them. The undo point is the engine array
 * captured at each touch start and stored in preferences through the connection. The callbacks for
 * a successful connection and for bed info leave demo mode and request engine info after 410 ms
 * delays.
 */
package de.quataro.lattoflex.lattoflex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.lattoconnect.LattoConnectionListenerInterface;
import de.quataro.lattoconnect.Service;
import de.quataro.lattoflex.lattoflex.controlsystem.MotorSystemControls;
import de.quataro.lattoflex.lattoflex.controlsystem.MotorSystemDisplay;
import de.quataro.lattoflex.lattoflex.controlsystem.SystemStatus;
import de.quataro.lattoflex.lattoflex.controlsystem.TouchableMotorSystemDisplay;
import de.quataro.lattoflex.lattoflex.data.Common;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.CustomFragment;
import de.quataro.ui.CustomOnTouchDownActionListener;
import de.quataro.ui.CustomOrientationChangeListener;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Steuerkreuz und Anzeige des Bettes
 */
public class FragmentControlMotor extends CustomFragment implements LattoConnectionListenerInterface {
	/**
	 * Created in onCreateView, which the fragment lifecycle runs before onStart and onResume, both
	 * of which use it.
	 */
	protected LattoConnect connection;
	protected ImageButton memoryBtn;
	protected EditText memoryNameInput;
	/**
	 * Current engine array. It comes either from setEngineForDemoMode or from the args accepted by
	 * receivedEngineInfoForAlias, and demo stepping, saveMemory and the undo capture all read it.
	 */
	protected JSONArray jArrayEngineInfo;
	protected Button buttonReset, buttonUndo;
	protected MotorSystemDisplay systemDisplayView;
	protected MotorSystemControls systemControlsView;
	/**
	 * moveParts gates whether accepted engine data rotates the display parts. calcBedParts flips
	 * on each accepted engine array and is forced true on touch up. onPause is true from view
	 * creation and after a pause, and onStart connects only while it is true.
	 */
	protected boolean moveParts = true, isDemoMode, calcBedParts, onPause;
	protected SystemStatus systemStatus;
	public CustomDialogs dialog;
	final String LOG_TAG = "FragmentControlMotor";
	/**
	 * Bit mask taken from index 1 of the bed info. In setEnginesActive, bits 1, 2, 4, 8 and 16 map
	 * to parts 0, 1, 3, 4 and 5.
	 */
	protected int avabileEngines;
	protected CustomOrientationChangeListener orientationListener;
	/**
	 * Aliases selected in preferences. Only data for the first alias is shown, but reset, undo,
	 * apply and reload go to every alias.
	 */
	protected ArrayList<String> selectedList;
	/**
	 * True from touch start to touch up on the up, down and apply buttons.
	 */
	protected boolean isPressed;
	protected ResetBedAsncTask loadAsncEvents;

	// undo
	protected JSONArray savedPositions;

	/**
	 * onStart's delayed runnable is the only caller shown. It connects to the URI the connection
	 * derives for this fragment and then sets the Bluetooth delegate.
	 */
	protected void connect() {
		connection.connectToSocketUri(connection.getSocketUri(FragmentControlMotor.this));
		connection.setBluetoothDelegate();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "Fragment created");
	}

	/**
	 * Schaltet den Demo Modus Ein oder Aus
	 * 
	 * @param demo
	 *            true wird Demo Modus actviert, false deaktiviert
	 */
	protected void setDemoMode(boolean demo) {
		// Set before the runnable is posted, so the runnable and the view flags below all see the
		// new mode.
		isDemoMode = demo;
		// The Thread is handed to runOnUiThread as a plain Runnable, so its run method executes on
		// the UI thread, where view visibility may be changed.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (isDemoMode) {
					buttonUndo.setVisibility(View.GONE);
					memoryBtn.setVisibility(View.GONE);
				} else {
					buttonUndo.setVisibility(View.VISIBLE);
					memoryBtn.setVisibility(View.VISIBLE);
				}
				if (isDemoMode) {
					// The demo path forces the engine mask to 31 inside setEnginesActive, so every
					// part is enabled.
					setEnginesActive();
				}
				// The engine array is zeroed in both modes. After leaving demo mode, it stays at
				// zero until gateway engine data replaces it.
				setEngineForDemoMode(0, 0, 0, 0, 0);
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		getSherlockActivity().runOnUiThread(thread);
		systemControlsView.isDemoMode = demo;
		systemDisplayView.isDemoMode = demo;
	}

	private Map<String, Object> randomPosList;
	private Button buttonRandom;

	/**
	 * Callers are setDemoMode, with all zeros, and demoMovePartByStep, with clamped values. The
	 * demo path then passes the array to receivedEngineInfoForAlias.
	 */
	protected void setEngineForDemoMode(int head, int back, int leg, int food, int bed) {
		jArrayEngineInfo = new JSONArray();
		// Array layout shared with gateway data: index 0 and 1 fixed, 2 to 6 hold head, back, leg,
		// food, bed, and 7 is 0. Undo only uses an array whose length is over 6, saveMemory one
		// over 7. A new array is built each time, so an earlier reference kept in savedPositions is
		// not altered.
		jArrayEngineInfo.put(63);
		jArrayEngineInfo.put(1);
		jArrayEngineInfo.put(head);
		jArrayEngineInfo.put(back);
		jArrayEngineInfo.put(leg);
		jArrayEngineInfo.put(food);
		jArrayEngineInfo.put(bed);
		jArrayEngineInfo.put(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(getClass().getName(), "onResume");
		// Reconnects only when there is no connection, but the Bluetooth delegate is set again on
		// every resume.
		if (connection.status == LattoConnect.ConnectingStatus.noConnection){
			connection.connectToSocketUri(connection.getSocketUri(this));
		}
		connection.setBluetoothDelegate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d(LOG_TAG, "Create view");
		View view = inflater.inflate(R.layout.fragment_control_motor, container, false);
		isPressed = false;
		dialog = new CustomDialogs(getSherlockActivity());
		memoryBtn = (ImageButton) view.findViewById(R.id.button_memory);
		memoryBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMemDialog();
			}
		});
		buttonReset = (Button) view.findViewById(R.id.buttonMotorDisplayReset);
		// Set to true so that the first onStart after the view is created shows the progress
		// dialog and schedules a connect.
		onPause = true;
		buttonUndo = (Button) view.findViewById(R.id.buttonMotorDisplayUndo);

		// Returning true consumes touches that reach the root view without being handled by a
		// child.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				return true;
			}
		});

		// /// LattoConnect connection /////
		connection = new LattoConnect(getSherlockActivity(), getSherlockActivity().getApplicationContext(), this);
		selectedList = connection.getPrefSelectedAliasList(this);

		// ////////// PART INITIALIZATION ///////////////
		systemStatus = new SystemStatus();

		// Nur angeben, welche Teile enabled sind ...
		systemStatus.setMotorEnabled(0, true);
		// The second block below writes every index from 0 to 5 again, and setEnginesActive at the
		// end of this method then sets the flags from the engine mask.
		systemStatus.setMotorEnabled(1, true);
		systemStatus.setMotorEnabled(2, false);
		systemStatus.setMotorEnabled(3, true);
		systemStatus.setMotorEnabled(4, true);
		systemStatus.setMotorEnabled(5, true);

		systemStatus.setMotorEnabled(0, false);
		systemStatus.setMotorEnabled(1, true);
		systemStatus.setMotorEnabled(2, false);
		systemStatus.setMotorEnabled(3, false);
		systemStatus.setMotorEnabled(4, false);
		systemStatus.setMotorEnabled(5, false);

		// Create system display
		systemDisplayView = new TouchableMotorSystemDisplay(getSherlockActivity(), null, systemStatus);

		// Add it to the container
		ViewGroup systemDisplayViewContainer = (ViewGroup) view.findViewById(R.id.motorSystemDisplayContainer);
		systemDisplayViewContainer.addView(systemDisplayView);
		systemDisplayView.selectedList = connection.getPrefSelectedAliasList(this);

		// Create system controls
		systemControlsView = new MotorSystemControls(getSherlockActivity(), null) {

			@Override
			public void actionLeft() {
				systemDisplayView.selectPrevious();

			}

			@Override
			public void actionRight() {
				systemDisplayView.selectNext();
			}

			@Override
			public void actionUp() {
				systemDisplayView.moveUp();
			}

			@Override
			public void actionDown() {
				systemDisplayView.moveDown();

			}
		};

		Log.d(LOG_TAG, "Motor system controls created");

		// Add the controls to the container
		ViewGroup systemControlsViewContainer = (ViewGroup) view.findViewById(R.id.motorSystemControlsContainer);
		systemControlsViewContainer.addView(systemControlsView);

		Log.d(LOG_TAG, "Motor system controls added to the container");

		systemDisplayView.setSelectionChangeListener(systemControlsView);
		systemDisplayView.setSelectionChangeListener(null);

		// Check if tablet or not
		if (Common.isTablet(getSherlockActivity())) {
			Log.d(LOG_TAG, "This is a tablet");
			// On tab we have buttons to switch from touch to settings mode
			systemControlsView.infoText = (TextView) view.findViewById(R.id.textViewInfo);
			systemControlsView.buttonApply = (Button) view.findViewById(R.id.buttonApply);
			systemControlsView.buttonSettingMode = (Button) view.findViewById(R.id.buttonSettingMode);
			Log.d(LOG_TAG, "Views found: textViewInfo, buttonApply, buttonSettingMode");
			systemControlsView.buttonSettingMode.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Live to touch mode: the arrows are hidden, the info text and apply button
					// are shown, and touches on the display are enabled. The reverse switch also
					// reloads engine info so the display matches the bed again.
					if (systemControlsView.live) {

						systemControlsView.buttonMoveUp.setVisibility(View.INVISIBLE);
						systemControlsView.buttonMoveDown.setVisibility(View.INVISIBLE);
						systemControlsView.buttonMoveLeft.setVisibility(View.INVISIBLE);
						systemControlsView.buttonMoveRight.setVisibility(View.INVISIBLE);
						systemControlsView.infoText.setVisibility(View.VISIBLE);
						systemControlsView.buttonApply.setVisibility(View.VISIBLE);
						systemControlsView.live = false;
						systemControlsView.buttonSettingMode.setText(R.string.Live);
						systemDisplayView.enableTouches();
					} else {
						systemControlsView.buttonMoveUp.setVisibility(View.VISIBLE);
						systemControlsView.buttonMoveDown.setVisibility(View.VISIBLE);
						systemControlsView.buttonMoveLeft.setVisibility(View.VISIBLE);
						systemControlsView.buttonMoveRight.setVisibility(View.VISIBLE);
						systemControlsView.infoText.setVisibility(View.INVISIBLE);
						systemControlsView.buttonApply.setVisibility(View.INVISIBLE);
						systemControlsView.live = true;
						systemControlsView.buttonSettingMode.setText(R.string.Touch);
						systemDisplayView.disableTouches();
						// The size check avoids get(0) on an empty alias list.
						if (selectedList.size() > 0) {
							connection.loadEngineInfoFromAlias(selectedList.get(0));
						}
					}

				}
			});
		} else {
			// Phones always start in live mode with display touches off. Turning to landscape
			// opens a separate activity instead.
			systemControlsView.live = true;
			systemDisplayView.disableTouches();
			// orientation listeners on mobile devices
			orientationListener = new CustomOrientationChangeListener(getSherlockActivity()) {
				// in landscape mode show more details
				public void orientationLandscape() {
					Log.d(LOG_TAG, "Start landscape mode");
					// live is cleared before the landscape activity is launched. onStart and
					// onPause enable and disable this listener.
					systemControlsView.live = false;
					startLandscapeMode();
				}
			};
		}
		Log.d(LOG_TAG, "Setting eingines active");
		// On first creation, this runs with isDemoMode still false and the mask at its default 0,
		// so part 0 and parts 3 to 5 start disabled. setDemoMode(true) then runs it again with
		// mask 31.
		setEnginesActive();
		Log.d(LOG_TAG, "Setting demo mode");
		setDemoMode(true);
		Log.d(LOG_TAG, "Fragment view created");

		return view;
	}

	protected void saveCurrentPostionsToPref() {
		// Persists the undo point through the connection, and onStart reads it back with
		// getUndoPostions.
		connection.saveUndoPostions(savedPositions, this);
	}

	/**
	 * Initialisiert die Buttons mit Aktionen
	 */
	public void initOnTouchListener() {
		// onStart calls this, and clearOnTouchListener removes the same listeners in onPause.
		// execute, delay, onTouchStart and onTouchUp are hooks of CustomOnTouchDownActionListener,
		// which decides when they are called.
		Log.d(LOG_TAG, "Init all touch listeners");

		buttonReset.setOnTouchListener(new CustomOnTouchDownActionListener() {
			@Override
			protected void execute() {
				Log.d(MotorSystemControls.class.getName(), "RESET BUTTON EXECUTE");

				// In demo mode, reset lowers every part by 10 and clamps at 0. For example, head
				// 30 becomes 20 and back 5 becomes 0. Otherwise, a separate thread sends a reset
				// to each alias.
				if (isDemoMode) {
					demoMovePartByStep(-10, true);
				} else {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							if (isDemoMode) {
								demoMovePartByStep(-10, true);
							} else {
								for (int i = 0; i < selectedList.size(); i++) {
									connection.resetOrInitBedWithAlias(selectedList.get(i));
								}
							}
						}
					});
					thread.setPriority(Thread.MAX_PRIORITY);
					thread.start();

				}
			}

			@Override
			protected int delay() {
				return 100;
			}

			@Override
			protected void onTouchStart() {
				// The current array reference becomes the undo point. Demo steps build a new array
				// each time, so the captured one keeps the earlier values.
				savedPositions = jArrayEngineInfo;
				saveCurrentPostionsToPref();
				// In live mode, the display stops following incoming data while reset is held. In
				// demo mode it keeps moving.
				moveParts = isDemoMode;
			}

			@Override
			protected void onTouchUp() {
				// Re-enables part movement and forces the next accepted engine array to be drawn,
				// then requests fresh engine info for every alias.
				moveParts = true;
				calcBedParts = true;
				for (int i = 0; i < selectedList.size(); i++) {
					connection.loadEngineInfoFromAlias(selectedList.get(i));
				}
			}

		});

		buttonUndo.setOnTouchListener(new CustomOnTouchDownActionListener() {
			@Override
			protected void execute() {

				moveParts = false;
				// Indices 2 to 6 are read, so at least 7 entries are needed. The undo listener has
				// no onTouchStart, so pressing undo does not overwrite the saved point.
				if (savedPositions != null && savedPositions.length() > 6) {
					for (int i = 0; i < selectedList.size(); i++) {
						try {
							connection.moveAllEngineforAlias(selectedList.get(i), savedPositions.getInt(2), savedPositions.getInt(3), savedPositions.getInt(4), savedPositions.getInt(5),
									savedPositions.getInt(6), 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			protected int delay() {
				return 100;
			}

			@Override
			protected void onTouchUp() {
				moveParts = true;
				calcBedParts = true;
				for (int i = 0; i < selectedList.size(); i++) {
					connection.loadEngineInfoFromAlias(selectedList.get(i));
				}
			}

		});

		systemControlsView.buttonMoveUp.setOnTouchListener(new CustomOnTouchDownActionListener() {
			@Override
			protected void execute() {
				Log.d(MotorSystemControls.class.getName(), "Top button clicked");

				if (isDemoMode) {
					// Adds 10 to the selected part only. For example, back at 245 with part 1
					// selected becomes 255 and is clamped to 250.
					demoMovePartByStep(10, false);
				} else {
					systemControlsView.actionUp();
				}
			}

			@Override
			protected int delay() {
				return 100;
			}

			@Override
			protected void onTouchStart() {
				savedPositions = jArrayEngineInfo;
				saveCurrentPostionsToPref();
				// As with reset, the array at touch start becomes the undo point before the step
				// is applied.
				isPressed = true;
			}

			@Override
			protected void onTouchUp() {
				isPressed = false;
				// The next accepted engine array is always drawn once the button is released.
				calcBedParts = true;
			}

		});

		systemControlsView.buttonMoveDown.setOnTouchListener(new CustomOnTouchDownActionListener() {
			@Override
			protected void execute() {
				Log.d(MotorSystemControls.class.getName(), "Bottom button clicked");
				if (isDemoMode) {
					// Subtracts 10 from the selected part. A part already at 5 ends at 0 after
					// clamping.
					demoMovePartByStep(-10, false);
				} else {
					systemControlsView.actionDown();
				}
			}

			@Override
			protected int delay() {
				return 100;
			}

			@Override
			protected void onTouchStart() {
				savedPositions = jArrayEngineInfo;
				saveCurrentPostionsToPref();
				isPressed = true;
			}

			@Override
			protected void onTouchUp() {
				isPressed = false;
				calcBedParts = true;
			}

		});

		if (Common.isTablet(getSherlockActivity())) {
			systemControlsView.buttonApply.setOnTouchListener(new CustomOnTouchDownActionListener() {
				@Override
				protected void execute() {

					Log.d(MotorSystemControls.class.getName(), "Apply button clicked <3<3<3<3<3<3<3<3<3<3<3<3<3<3<3");

					for (int i = 0; i < selectedList.size(); i++) {
						// Sends the display angles of parts 0, 1, 3, 4 and 5 to each alias. Part 2
						// is skipped, matching the five-value layout used elsewhere.
						connection.moveAllEngineforAlias(selectedList.get(i), systemDisplayView.parts[0].getByAngle(), systemDisplayView.parts[1].getByAngle(), systemDisplayView.parts[3]
								.getByAngle(), systemDisplayView.parts[4].getByAngle(), systemDisplayView.parts[5].getByAngle(), 0);
					}
				}

				@Override
				protected int delay() {
					return 100;
				}

				@Override
				protected void onTouchStart() {
					savedPositions = jArrayEngineInfo;
					saveCurrentPostionsToPref();
					// While apply is held, incoming engine data does not rotate the parts whose
					// angles are being sent.
					moveParts = false;
					isPressed = true;
				}

				@Override
				protected void onTouchUp() {
					isPressed = false;
					moveParts = true;

				}

			});
		}
	}

	private void clearOnTouchListener() {
		Log.d(LOG_TAG, "Clear all touch listeners");
		buttonReset.setOnTouchListener(null);
		buttonUndo.setOnTouchListener(null);
		systemControlsView.buttonMoveUp.setOnTouchListener(null);
		systemControlsView.buttonMoveDown.setOnTouchListener(null);
		// Same tablet check as in initOnTouchListener, because the apply listener is only set on
		// tablets.
		if (Common.isTablet(getSherlockActivity())) {
			systemControlsView.buttonApply.setOnTouchListener(null);
		}
	}

	/**
	 * Stellt den Aktuellen Motorpositionen für den Demo modus dar <br>
	 * Wird Die Liege zurück bewegt, so wird der <b>Wert</b> uf <code> 0 </code> gesetzt
	 * 
	 * @param value
	 *            Positive wert, wird die Liege ausgefahren, ein negativer wert, wird die Liege Ingesfahren
	 * @param isReset
	 *            true wird der Wert auf alle Motoren angewendet
	 */
	private void demoMovePartByStep(int value, boolean isReset) {
		// These defaults stay in place for any part not read before a JSONException.
		int head = 0;
		int back = 0;
		int leg = 0;
		int food = 0;
		int bed = 0;
		try {
			// The casts assume Integer values, which holds for arrays from setEngineForDemoMode.
			head = (Integer) jArrayEngineInfo.get(2);
			back = (Integer) jArrayEngineInfo.get(3);
			leg = (Integer) jArrayEngineInfo.get(4);
			food = (Integer) jArrayEngineInfo.get(5);
			bed = (Integer) jArrayEngineInfo.get(6);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reset adds the step to all five parts and then zeroes it, so the switch below changes
		// nothing more.
		if (isReset) {
			head += value;
			back += value;
			leg += value;
			food += value;
			bed += value;
			value = 0;
		}
		// Index 2, or any index without a case, leaves every part unchanged.
		switch (this.systemDisplayView.selectedPart) {
			case 0 :
				head = head + value;
				break;
			case 1 :
				back = back + value;
				break;
			case 3 :
				leg = leg + value;
				break;
			case 4 :
				food = food + value;
				break;
			case 5 :
				bed = bed + value;
				break;
		}
		// Wenn mehr als 250 stück auf enem motor vorhanden, bei übergang die sicherheitsgrenze setzen
		if (head > 250) {
			head = 250;
		}
		if (head < 0) {
			head = 0;
		}
		if (back > 250) {
			back = 250;
		}
		if (back < 0) {
			back = 0;
		}
		if (leg > 250) {
			leg = 250;
		}
		if (leg < 0) {
			leg = 0;
		}
		if (food > 250) {
			food = 250;
		}
		if (food < 0) {
			food = 0;
		}
		if (bed > 250) {
			bed = 250;
		}
		if (bed < 0) {
			bed = 0;
		}

		// The rebuilt array goes through the normal receive path under the alias DEMO_MODE, which
		// is accepted because isDemoMode is true. The selection listener is then notified of the
		// current part.
		setEngineForDemoMode(head, back, leg, food, bed);

		receivedEngineInfoForAlias("DEMO_MODE", jArrayEngineInfo);
		systemDisplayView.executeSelectionChangeListenerWithSelectedPart();
	}

	/**
	 * Zeigt den Speichern dialog an
	 */
	protected void showMemDialog() {
		// A new input is created for each dialog, and saveMemory reads it when the positive button
		// is pressed. The negative button only closes the dialog.
		memoryNameInput = new EditText(getSherlockActivity());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_memory_name).setPositiveButton(R.string.Speichern, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				saveMemory();
			}
		}).setNegativeButton(R.string.Abbruch, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		}).setView(memoryNameInput);
		builder.show();
	}

	/**
	 * Speichert die Aktuelle Mot Position im Memory
	 */
	private void saveMemory() {
		String name = memoryNameInput.getText().toString();
		JSONArray mem = connection.getMemoryPref(this);
		String kind = "63";
		int index = 1;

		// With an empty name, the default becomes the Motor string plus one more than the number
		// of stored entries whose type equals kind. For example, two existing entries give "Motor
		// 3".
		if (memoryNameInput.length() <= 0) {
			for (int i = 0; mem.length() > i; i++) {
				try {
					if (kind.equals(mem.getJSONArray(i).getString(1))) {
						index++;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			name = getActivity().getString(R.string.Motor);
			name += " " + index;
		}

		// Eintrag: Name, Typ, danach die Motorwerte aus den Indizes 2 bis 7
		if (jArrayEngineInfo.length() > 7) {
			JSONArray memNew = new JSONArray();
			memNew.put(name);
			memNew.put(kind);
			try {
				memNew.put(jArrayEngineInfo.get(2));
				memNew.put(jArrayEngineInfo.get(3));
				memNew.put(jArrayEngineInfo.get(4));
				memNew.put(jArrayEngineInfo.get(5));
				memNew.put(jArrayEngineInfo.get(6));
				memNew.put(jArrayEngineInfo.get(7));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mem.put(memNew);
			// The whole list is written back with the new entry appended.
			connection.saveMemoryToPref(mem, this);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(LOG_TAG, "Fragment(" + this + "): onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// Turning to portrait runs the full pause path: it disconnects, clears the listeners and
		// sets onPause; the start path then reconnects and sets the listeners again.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			onPause();
			onStart();
		}
	}

	@Override
	public void onPause() {
		Log.d(LOG_TAG, "Fragment: onPause");
		// hier disconnect from bluetooth
		// hier disable the accelerometser listener
		if (!Common.isTablet(getSherlockActivity())) {
			// The listener exists only on phones, and the null check also covers a pause before
			// the view was created.
			if (orientationListener != null) {
				orientationListener.disable();
			}

		}

		super.onPause();

		// disconnect is called only when a connection status other than noConnection is reported.
		if (connection.status != LattoConnect.ConnectingStatus.noConnection) {
			Log.d(LOG_TAG, "Disconnecting from gateway");
			connection.disconnect();

		}
		// The display has no connection until onStart restores it.
		systemDisplayView.connection = null;
		onPause = true;
		clearOnTouchListener();
	}

	@Override
	public void onStart() {
		Log.d(LOG_TAG, "Fragment: onStart");

		// hier enable the accelerometser listener
		// hier connect to bluetooth
		if (!Common.isTablet(getSherlockActivity())) {
			if (orientationListener != null) {
				orientationListener.enable();
			}
		}

		super.onStart();

		// Runs only when there is no connection and after view creation or a pause, so a start
		// that follows a resume-only cycle does not reconnect here.
		if (connection.status == LattoConnect.ConnectingStatus.noConnection && onPause) {
			dialog.showProgressDialog();
			Log.d(LOG_TAG, "Connecting to gateway...");

			Handler mHandler = new Handler();
			Runnable resentCmdRunnable = new Runnable() {
				@Override
				public void run() {
					// Not when onResume has connected meanwhile, nor after a pause.
					if (connection.status == LattoConnect.ConnectingStatus.noConnection && !onPause) {
						connect();
					}
				}
			};
			// The connect waits 800 ms. The progress dialog is closed at 2000 ms whatever the
			// outcome, unless a callback closes it earlier.
			mHandler.postDelayed(resentCmdRunnable, 800);

			Handler mHandler2 = new Handler();
			Runnable resentCmdRunnable2 = new Runnable() {
				@Override
				public void run() {
					dialog.closeProgressDialog();
				}
			};
			mHandler2.postDelayed(resentCmdRunnable2, 2000);
		}
		// Cleared synchronously, so the delayed runnable above sees false unless a pause happens
		// before it fires.
		onPause = false;
		selectedList = connection.getPrefSelectedAliasList(this);
		systemDisplayView.connection = connection;
		systemDisplayView.selectedList = connection.getPrefSelectedAliasList(this);
		// The undo point survives restarts because it is read back from preferences here.
		savedPositions = connection.getUndoPostions(this);
		initOnTouchListener();
	}

	/**
	 * Fragment in den Landcape Modus anzeigen
	 */
	private void startLandscapeMode() {
		// Request code 0. onActivityResult ignores any result from this activity.
		Intent i = new Intent(getSherlockActivity(), ActivityControlMotorLandscape.class);
		startActivityForResult(i, 0);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	// //////////////bluetooth interface
	@Override
	public void connectionToGatewayFailed() {
		// Only the progress dialog is closed, and the fragment stays in demo mode.
		dialog.closeProgressDialog();
	}

	@Override
	public void connectionToGatewaySuccess() {
		// With no selected alias, nothing is loaded and the progress dialog is left to the 2000 ms
		// timer.
		if (selectedList.size() > 0) {
			getSherlockActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// new Handler() binds to the looper of the calling thread. Creating it inside
					// runOnUiThread puts the delayed runnable on the main thread.
					Handler mHandler = new Handler();
					Runnable resentCmdRunnable = new Runnable() {
						@Override
						public void run() {
							connection.loadBedInfoForAlias(selectedList.get(0));
							dialog.closeProgressDialog();
							setDemoMode(false);
						}
					};
					// After 410 ms, bed info for the first alias is requested, the dialog is
					// closed and demo mode ends.
					mHandler.postDelayed(resentCmdRunnable, 410);

				}
			});
		}
	}

	@Override
	public void connectionToGatewayDisconnect() {
		Log.d(LOG_TAG, "Gateway disconnected");
	}

	/**
	 * Not used by this fragment, which takes its aliases from preferences instead.
	 */
	@Override
	public void receivedAliasList(JSONArray list) {

	}

	@Override
	public void teachinSuccess() {

	}

	@Override
	public void teachinFailed() {

	}

	@Override
	public void receivedBedInfoForAlias(String alias, JSONArray args) {
		Log.d(getClass().getName(), "receivedBedInfoForAlias");
		// Demo mode ends on any bed info, even info for an alias that is not first in the list.
		setDemoMode(false);
		calcBedParts = true;
		// Requires the first alias and more than 8 entries. Index 1 holds the engine mask.
		if (selectedList.size() > 0 && selectedList.get(0).equals(alias) && args.length() > 8) {
			try {
				avabileEngines = args.getInt(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			getSherlockActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Parts are enabled on the UI thread, and engine info for the first alias is
					// requested 410 ms later.
					setEnginesActive();
					Handler mHandler = new Handler();
					Runnable resentCmdRunnable = new Runnable() {
						@Override
						public void run() {
							connection.loadEngineInfoFromAlias(selectedList.get(0));
						}
					};
					mHandler.postDelayed(resentCmdRunnable, 410);
				}
			});
		}
	}

	protected void setEnginesActive() {
		Log.d("LATTOCONNECTION DELEGATE", "****************** SETENGINES " + avabileEngines);
		// 31 equals 1+2+4+8+16, so every bit tested below is set.
		if (isDemoMode) {
			avabileEngines = 31;
		}
		// Bit 1 enables or disables part 0 in both the status and the display.
		if ((avabileEngines & 1) == 1) {
			systemStatus.setMotorEnabled(0, true);
			systemDisplayView.parts[0].setEnabled(true);
		} else {
			systemStatus.setMotorEnabled(0, false);
			systemDisplayView.parts[0].setEnabled(false);
		}

		// Bit 2 only ever enables motor 1 here. A cleared bit leaves its earlier state.
		if ((avabileEngines & 2) == 2) {
			systemStatus.setMotorEnabled(1, true);
		}

		// For bits 4, 8 and 16, a cleared bit disables the motor only in systemStatus. For
		// example, mask 5 enables parts 0 and 3 and disables parts 4 and 5 in the status.
		if ((avabileEngines & 4) == 4) {
			systemStatus.setMotorEnabled(3, true);
			systemDisplayView.parts[3].setEnabled(true);
		} else {
			systemStatus.setMotorEnabled(3, false);
		}

		if ((avabileEngines & 8) == 8) {
			systemStatus.setMotorEnabled(4, true);
			systemDisplayView.parts[4].setEnabled(true);
		} else {
			systemStatus.setMotorEnabled(4, false);
		}

		if ((avabileEngines & 16) == 16) {
			systemStatus.setMotorEnabled(5, true);
			systemDisplayView.parts[5].setEnabled(true);
		} else {
			systemStatus.setMotorEnabled(5, false);
		}

		// Applies the status to the display. Tablets in touch mode keep display touches on after
		// the parts change.
		systemDisplayView.activateMotors(systemStatus);
		if (Common.isTablet(getSherlockActivity()) && !systemControlsView.live) {
			systemDisplayView.enableTouches();
		}
	}

	private class ResetBedAsncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			if (calcBedParts) {
				Log.d(LOG_TAG, "receivedEngineInfoForAlias ############");
				if (moveParts) {
					systemDisplayView.setAllPartsRotation(jArrayEngineInfo);
				}
			}
			calcBedParts = !calcBedParts;
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	@Override
	public void receivedEngineInfoForAlias(final String alias, JSONArray args) {
		Log.d(LOG_TAG, "receivedEngineInfoForAlias ############data for alias:" + alias + " args:" + args);
		// && binds tighter than ||, so data is accepted when the first alias matches, or for any
		// alias in demo mode.
		if (selectedList.size() > 0 && selectedList.get(0).equals(alias) || isDemoMode) {
			// The array is stored even while moveParts is false, so later undo captures and memory
			// saves use the latest data.
			jArrayEngineInfo = args;

			// set priority
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Outside demo mode, drawing alternates. After a touch up sets calcBedParts
					// true, the first array is drawn and the flag becomes false, the next one is
					// skipped and the flag becomes true again, and so on.
					if (calcBedParts || isDemoMode) {
						Log.d(getClass().toString(), "receivedEngineInfoForAlias ############");
						// / hier könnten fehler bei fehlenden werten auftreten!!!
						if (moveParts && jArrayEngineInfo != null) {
							systemDisplayView.setAllPartsRotation(jArrayEngineInfo);
						}
					}
					calcBedParts = !calcBedParts;
				}
			});
			thread.setPriority(Thread.MIN_PRIORITY);
			// Handed to runOnUiThread, so the rotation and the flag flip run on the UI thread.
			getSherlockActivity().runOnUiThread(thread);
		}

	}

	@Override
	public void receivedLampInfoForAlias(String alias, JSONArray args) {

	}

	@Override
	public void receivedHeadingInfoForAlias(String alias, JSONArray args) {

	}

	/**
	 * Gateway search results are not used by this fragment.
	 */
	@Override
	public void gatewaySearchFinishedWithServices(ArrayList<Service> services) {

	}

	@Override
	public void receivedAliasListGID(JSONArray list) {

	}

	@Override
	public void receivedPowerSocketInfoForAlias(String alias, JSONArray args) {

	}

	@Override
	public void receivedInitSuccess() {

	}
}
