/*
 * Shows a motor-system display where the user picks a preset bed position from a plist asset,
 * previews it and sends it to the engines. onCreateView builds the display and controls, loads the
 * presets into randomPosList and selects the first one. The selection button's dialog filters
 * presets against the engines bitmask stored by receivedBedInfoForAlias, and setEngineViewAngle
 * then shows the chosen angles on the display. The apply button sends the selected preset to every
 * alias in selectedList. jArrayEngineInfo is shared: both setEngineViewAngle and incoming engine
 * info rewrite it, and the apply button saves whichever is current. Demo mode, switched on at the
 * end of onCreateView, hides the undo, memory, reset and apply buttons and lists every preset
 * unfiltered.
 */
package de.quataro.lattoflex.lattoflex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.lattoflex.lattoflex.controlsystem.MotorSystemControls;
import de.quataro.lattoflex.lattoflex.controlsystem.SystemStatus;
import de.quataro.lattoflex.lattoflex.controlsystem.TouchableMotorSystemDisplay;
import de.quataro.lattoflex.lattoflex.data.Common;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.CustomOnTouchDownActionListener;
import de.quataro.ui.CustomOrientationChangeListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class FragmentPositionFinder extends FragmentControlMotor {

	private Button buttonApply;
	private String videoUrl;
	/**
	 * Starts true and is cleared the first time engine info arrives for any alias.
	 */
	private boolean isStart = true;

	/**
	 * Row of randomPosList currently chosen, read by index: 0 is the name, 1 to 5 are the values
	 * sent to the engines, 7 is the video resource name and 8 is the bed condition used by the
	 * filter.
	 */
	private ArrayList<Object> selectedPosition;
	/**
	 * Preset rows parsed from the "list" key of the plist asset; stays null if loading fails on
	 * the first call.
	 */
	private ArrayList<ArrayList<Object>> randomPosList;
	private ImageButton videoButton;
	private TextView videoTextView;
	@SuppressWarnings("unused")
	private boolean isViewCreated = false;

	private Button selectPostionButton;

	/**
	 * Bitmask taken from element 1 of the bed info. It stays 0 until bed info arrives, and while
	 * it is 0 only presets with a zero or negative condition pass the filter.
	 */
	private int engines;
	final String LOG_TAG = "FragmentPositionFinder";

	@Override
	public void onResume() {
		// onCreateView runs before onResume in the fragment lifecycle, so connection is already
		// assigned here.
		super.onResume();
		connection.setBluetoothDelegate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(LOG_TAG, "FragControlMotor.onCreateView()##################################");
		View view = inflater.inflate(R.layout.fragment_position_finder,
				container, false);
		isPressed = false;
		dialog = new CustomDialogs(getSherlockActivity());
		videoButton = (ImageButton) view
				.findViewById(R.id.button_play);
		videoTextView = (TextView) view.findViewById(R.id.videoTextView);
		videoButton.setVisibility(View.GONE);
		videoTextView.setVisibility(View.GONE);

		memoryBtn = (ImageButton) view
				.findViewById(R.id.button_memory);

		memoryBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showMemDialog();
			}
		});

		buttonReset = (Button) view
				.findViewById(R.id.buttonMotorDisplayReset);
		selectPostionButton = (Button) view
				.findViewById(R.id.selectPostionButton);
		onPause = true;

		buttonUndo = (Button) view
				.findViewById(R.id.buttonMotorDisplayUndo);

		// consume all touches on the fragment's root view
		view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}

		});

		connection = new LattoConnect(getSherlockActivity(),
				getSherlockActivity().getApplicationContext(), this);
		selectedList = connection.getPrefSelectedAliasList(this);
		systemStatus = new SystemStatus();

		systemStatus.setMotorEnabled(0, true);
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

		systemDisplayView = new TouchableMotorSystemDisplay(getSherlockActivity(),
				null, systemStatus);

		ViewGroup systemDisplayViewContainer = (ViewGroup) view
				.findViewById(R.id.motorSystemDisplayContainer);
		systemDisplayViewContainer.addView(systemDisplayView);
		systemDisplayView.selectedList = connection.getPrefSelectedAliasList(this);
		// Anonymous controls map the four arrow actions onto the display: left and right change
		// the selected part, and up and down move it.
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
		Log.d(LOG_TAG, "ICH GLAUBE DEN TAG GIBT ES NICHT");
		ViewGroup systemControlsViewContainer = (ViewGroup) view
				.findViewById(R.id.motorSystemControlsContainer);
		systemControlsViewContainer.addView(systemControlsView);
		// Registers the controls to be told when the display's selected part changes.
		systemDisplayView.setSelectionChangeListener(systemControlsView);

		// check if is tablet, otherwise enable motions always
		if (Common.isTablet(getSherlockActivity())) {
			systemControlsView.infoText = (TextView) view.findViewById(R.id.textViewInfo);
			systemControlsView.buttonApply = (Button) view.findViewById(R.id.buttonApply);
			systemControlsView.buttonSettingMode = (Button) view.findViewById(R.id.buttonSettingMode);
			systemControlsView.buttonSettingMode
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// Toggles between live mode, where the arrow buttons drive the parts
							// and display touches are off, and touch mode, where the info text and
							// apply button show and parts are moved by touching the display.
							if (systemControlsView.live) {
								systemControlsView.buttonMoveUp.setVisibility(View.INVISIBLE);
								systemControlsView.buttonMoveDown.setVisibility(View.INVISIBLE);
								systemControlsView.buttonMoveLeft.setVisibility(View.INVISIBLE);
								systemControlsView.buttonMoveRight.setVisibility(View.INVISIBLE);
								systemControlsView.infoText.setVisibility(View.VISIBLE);
								systemControlsView.buttonApply.setVisibility(View.VISIBLE);
								systemControlsView.live = false;
								systemControlsView.buttonSettingMode
										.setText(R.string.Live);
								systemDisplayView.enableTouches();
							} else {
								systemControlsView.buttonMoveUp.setVisibility(View.VISIBLE);
								systemControlsView.buttonMoveDown.setVisibility(View.VISIBLE);
								systemControlsView.buttonMoveLeft.setVisibility(View.VISIBLE);
								systemControlsView.buttonMoveRight.setVisibility(View.VISIBLE);
								systemControlsView.infoText.setVisibility(View.INVISIBLE);
								systemControlsView.buttonApply.setVisibility(View.INVISIBLE);
								systemControlsView.live = true;
								systemControlsView.buttonSettingMode
										.setText(R.string.Touch);
								systemDisplayView.disableTouches();

								// On returning to live mode, engine info is requested for the
								// first selected alias only; with no aliases selected, nothing is
								// requested.
								if (selectedList.size() > 0) {
									connection.loadEngineInfoFromAlias(
											selectedList.get(0));
								}

							}

						}
					});
		} else {
			// Non-tablets stay in live mode with display touches off, and the orientation listener
			// only logs landscape.
			systemControlsView.live = true;
			systemDisplayView.disableTouches();
			orientationListener = new CustomOrientationChangeListener(getSherlockActivity()) {

				@Override
				public void orientationLandscape() {
					Log.d(LOG_TAG, "Start landscape mode ##################################");
				}
			};
		}

		systemControlsView.setVisibility(View.GONE);
		setEnginesActive();
		loadRandomPostionList();
		selectPostionButton.setText(R.string.menu_instruction_position_finder);
		// Depends on loadRandomPostionList having just filled randomPosList; the first preset is
		// the default until the dialog picks another.
		selectedPosition = randomPosList.get(0);

		systemDisplayView.selectedPart = 2;
		systemDisplayView.disableTouchesOnPart(true);
		buttonApply = (Button) view
				.findViewById(R.id.buttonMotorDisplayApply);
		buttonApply.setOnTouchListener(new CustomOnTouchDownActionListener() {

			@Override
			protected void onTouchUp() {
				moveParts = true;
			}

			// Before sending, the current jArrayEngineInfo is kept as savedPositions and
			// persisted, and moveParts stays false until touch up.
			@Override
			protected void onTouchStart() {
				savedPositions = jArrayEngineInfo;
				saveCurrentPostionsToPref();
				moveParts = false;
			}

			@Override
			protected void execute() {
				// Each selected alias gets the five preset values from elements 1 to 5 plus a
				// trailing 0. The int casts require the plist to hold integers in those slots.
				for (int i = 0; i < selectedList.size(); i++) {
					connection.moveAllEngineforAlias(selectedList.get(i),
							(int) selectedPosition.get(1),
							(int) selectedPosition.get(2),
							(int) selectedPosition.get(3),
							(int) selectedPosition.get(4),
							(int) selectedPosition.get(5), 0);
				}
			}

			@Override
			protected int delay() {
				return 120;
			}
		});

		isViewCreated = true;
		// The screen always starts in demo mode.
		setDemoMode(true);
		return view;

	}

	@Override
	protected void setDemoMode(boolean demo) {
		isDemoMode = demo;
		// runOnUiThread runs this Runnable on the UI thread, where the visibility changes must
		// happen.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				if (isDemoMode) {
					buttonUndo.setVisibility(View.GONE);
					memoryBtn.setVisibility(View.GONE);
					buttonReset.setVisibility(View.GONE);
					buttonUndo.setVisibility(View.GONE);
					buttonApply.setVisibility(View.GONE);
				} else {
					buttonUndo.setVisibility(View.VISIBLE);
					memoryBtn.setVisibility(View.VISIBLE);
					buttonReset.setVisibility(View.VISIBLE);
					buttonUndo.setVisibility(View.VISIBLE);
					buttonApply.setVisibility(View.VISIBLE);
				}
				// Leaving demo mode skips setEnginesActive but still calls setEngineForDemoMode
				// with zeros.
				if (isDemoMode) {
					setEnginesActive();
				}
				setEngineForDemoMode(0, 0, 0, 0, 0);

			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		getSherlockActivity().runOnUiThread(thread);
		systemControlsView.isDemoMode = demo;
		systemDisplayView.isDemoMode = demo;

	}

	@Override
	public void initOnTouchListener() {
		super.initOnTouchListener();
		selectPostionButton
				.setOnTouchListener(new CustomOnTouchDownActionListener() {

					@Override
					protected void onTouchUp() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						List<String> listItems = new ArrayList<String>();
						// A positive condition needs all of its bits set in engines: with engines
						// 5, condition 4 passes because 5 & 4 = 4, and condition 6 fails because 5
						// & 6 = 4. A zero or negative condition is negated and needs none of its
						// bits set: -2 becomes 2, and 5 & 2 = 0, so it passes. A condition of 0
						// always passes.
						for (int i = 0; i < randomPosList.size(); i++) {
							String itemName = (String) randomPosList.get(i).get(0);
							int bed = (int) randomPosList.get(i).get(8);
							boolean add = false;
							if (bed > 0) {
								if ((engines & bed) == bed) {
									add = true;
								}
							} else {
								bed = bed * -1;
								if ((engines & bed) == 0) {
									add = true;
								}
								Log.d(LOG_TAG, "Bed: " + bed + " &:" + (engines & bed));
							}

							// Demo mode lists every preset regardless of its condition.
							if (isDemoMode) {
								add = true;
							}
							if (add) {
								listItems.add(itemName);
							}

						}
						CharSequence[] items = listItems.toArray(new CharSequence[listItems
								.size()]);

						final AlertDialog dialog = builder
								.setTitle(R.string.menu_instruction_position_finder)
								.setItems(items,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// which is a position in the filtered list, so
												// outside demo mode the same filter is run again and
												// testIndex counts passing rows until it equals
												// which; index then holds the matching row of
												// randomPosList. For example, if only rows 1 and 3
												// pass, which 1 maps to index 3.
												int index = 0;
												int testIndex = 0;
												if (!isDemoMode) {
													for (int i = 0; i < randomPosList.size(); i++) {
														int bed = (int) randomPosList.get(i).get(8);
														if (bed > 0) {
															if ((engines & bed) == bed) {
																if (testIndex == which) {
																	index = i;
																}
																testIndex++;
															}
														} else {
															bed = bed * -1;
															if ((engines & bed) == 0) {
																if (testIndex == which) {
																	index = i;
																}
																testIndex++;
															}
														}
													}
												} else {
													// In demo mode the list is unfiltered, so dialog
													// positions equal row indexes.
													index = which;
												}
												selectPostionButton.setText((String) randomPosList.get(index).get(0));
												selectedPosition = randomPosList.get(index);
												// Shows the chosen preset on the display only;
												// nothing is sent to the engines until apply is
												// pressed.
												setEngineViewAngle();
												
												// An empty video name hides the play button and its
												// label; otherwise the button opens the player with
												// that name, read from the field at click time.
												videoUrl = (String) randomPosList.get(index).get(7);
												if (videoUrl
														.length() > 0) {
													videoButton.setVisibility(View.VISIBLE);
													videoTextView.setVisibility(View.VISIBLE);
													videoButton.setOnClickListener(new OnClickListener () {

														@Override
														public void onClick(
																View v) {
															startVideoPlayer(videoUrl);

														}
													});
												} else {
													videoButton.setVisibility(View.GONE);
													videoTextView.setVisibility(View.GONE);

												}
											}

										}).create();
						dialog.show();
					}

					@Override
					protected void onTouchStart() {

					}

					@Override
					protected void execute() {

					}

					@Override
					protected int delay() {
						return 100;
					}
				});
	}

	private void startVideoPlayer(String videoResourceName) {
		Log.d(LOG_TAG, "Starting video player activity...");
		Intent startActivityIntent = new Intent(getSherlockActivity(),
				ActivityVideoPlayer.class);
		// The resource name reaches ActivityVideoPlayer under the extra key "video".
		startActivityIntent.putExtra("video", videoResourceName);
		startActivity(startActivityIntent);

	}

	@SuppressWarnings("unchecked")
	private void loadRandomPostionList() {
		try {
			String xmlFilename = "bed_postions.xml";
			InputStream in = getSherlockActivity().getAssets().open(xmlFilename);
			BufferedReader reader = new BufferedReader
					(new InputStreamReader(in));
			StringBuilder sb = new StringBuilder(512);
			String line = null;
			while((line = reader.readLine()) != null)
			{
			sb.append(line);
			}
			reader.close();
			String xml = sb.toString();
			// Plist.fromXml yields a map whose "list" entry is cast unchecked to rows of mixed
			// objects, so wrong element types only fail later at the casts in the dialog and the
			// apply button.
			randomPosList = (ArrayList<ArrayList<Object>>) Plist.fromXml(xml).get(
					"list");
			Log.d(getClass().getName(), "Random List:" + randomPosList);
		} catch (XmlParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}

	public void setEngineViewAngle() {
		// Array handed to the display: 63 and 1 first, then the five preset values from elements 1
		// to 5, then 0. It also replaces the shared jArrayEngineInfo, so a later apply saves these
		// values.
		jArrayEngineInfo = new JSONArray();
		jArrayEngineInfo.put(63);
		jArrayEngineInfo.put(1);
		jArrayEngineInfo.put(selectedPosition.get(1));
		jArrayEngineInfo.put(selectedPosition.get(2));
		jArrayEngineInfo.put(selectedPosition.get(3));
		jArrayEngineInfo.put(selectedPosition.get(4));
		jArrayEngineInfo.put(selectedPosition.get(5));
		jArrayEngineInfo.put(0);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (jArrayEngineInfo != null && !(jArrayEngineInfo.length() == 0)) {
					systemDisplayView.setAllPartsRotation(jArrayEngineInfo);
				}
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		getSherlockActivity().runOnUiThread(thread);
	}

	@Override
	public void receivedEngineInfoForAlias(String alias, JSONArray args) {
		isStart = false;
		// Replaces the shared array, so preset values set by setEngineViewAngle are overwritten by
		// what the engines report.
		jArrayEngineInfo = args;
	}

	@Override
	public void receivedBedInfoForAlias(String alias, JSONArray args) {
		super.receivedBedInfoForAlias(alias, args);
		Log.d(LOG_TAG, "BedInfo:"+args);
		try {
			// engines is read from element 1; if that element is missing or not an int, the
			// exception is printed and the previous mask stays.
			engines = args.getInt(1);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
