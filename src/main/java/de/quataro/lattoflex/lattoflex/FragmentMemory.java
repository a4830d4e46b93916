/*
 * Shows up to 30 stored memory entries as a list of cells, keeps them in preferences through
 * LattoConnect, and applies them to the selected beds. Each entry is a JSON array of label, kind
 * and values: kind 17 and 53 rows switch lamp and klima settings as soon as they are tapped, and
 * other kinds are engine positions sent by the Apply button. After connecting, engine, lamp and
 * heading info for the first selected bed are requested one after another with 350 ms delays. Each
 * reply is cached and triggers createUITableViewTable, which redraws every row and marks the one
 * matching the bed's current state as active. Edit mode turns rows into delete and reorder
 * controls.
 */
package de.quataro.lattoflex.lattoflex;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.lattoconnect.LattoConnectionListenerInterface;
import de.quataro.lattoconnect.Service;
import de.quataro.lattoflex.lattoflex.data.Common;
import de.quataro.ui.CustomFragment;
import de.quataro.ui.CustomOnTouchDownActionListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own connection listener, so the gateway replies to the load calls below arrive in
 * the receivedXxxForAlias methods further down.
 */
public class FragmentMemory extends CustomFragment implements LattoConnectionListenerInterface {

	private View dasView;
	private LattoConnect connection;
	private ArrayList<ViewGroup> layoutCellListMem;
	private ArrayList<ImageView> cellImgList;
	private ArrayList<TextView> cellTextViewList;
	private MyPosListener listenerCellClick;
	private Button buttonApply, buttonEdit;
	/**
	 * Flipped by the Edit button. While true, every row is drawn as kind 999, which gives the
	 * trash and move controls.
	 */
	boolean isEditMode;
	/**
	 * memoryJArray mirrors the stored entry list. The three info arrays hold the latest replies
	 * for the first selected bed. An empty array means nothing has arrived yet, and the delayed
	 * requests check for this.
	 */
	private JSONArray memoryJArray, engineInfo, headingInfo, lightInfo;
	private ArrayList<String> selectedBeds;
	/**
	 * Indices into memoryJArray of the cell drawn as active for each kind, or -1 for none.
	 */
	private int selectedEnginePos, selectedHeadingPos, selectedLightPos;
	Handler mHandler;
	/**
	 * The layout must define ids cell_i, img_i, text_i, buttonMoveUp_i and buttonMoveDown_i for
	 * every i from 0 to 29.
	 */
	final int maxMemCount = 30;
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(FragmentLiveConnection.class.getName(), "!!!!! ON RESUME MEM !!!!");		
		// onPause disconnects, so the socket is reopened here only when no connection exists.
		if (connection.status == LattoConnect.ConnectingStatus.noConnection ) 
			connection.connectToSocketUri(connection.getSocketUri(this));
		
		// Re-read from preferences so the table reflects the stored list and bed selection on
		// every resume.
		memoryJArray = connection.getMemoryPref(this); 
		selectedBeds = connection.getPrefSelectedAliasList(this);
		if (!connection.isBluetoothConnection) {
			// The Wi-Fi check only matters when the link is not Bluetooth.
			Common.testWiFiAndChangeActivity(getSherlockActivity());
		}
		connection.setBluetoothDelegate();
		// The engine selection is cleared and recomputed from engineInfo when the table is
		// rebuilt.
		selectedEnginePos = -1;
		createUITableViewTable();
	}
	
	@Override
	public void onPause () {
		super.onPause();
		Log.d(getClass().getName(), "#### ON PAUSE ######" );
		if (connection.status != LattoConnect.ConnectingStatus.noConnection )
			connection.disconnect();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		dasView = inflater.inflate(R.layout.fragment_memory, container, false);

		// Created with this fragment as listener, so the connection callbacks below are delivered
		// here.
		connection = new LattoConnect(getSherlockActivity(), getSherlockActivity().getApplicationContext(), this);
		isEditMode = false;		
		engineInfo = new JSONArray();
		headingInfo = new JSONArray();
		lightInfo = new JSONArray();
		mHandler = new Handler();
		selectedEnginePos = -1;
		selectedLightPos = -1;
		selectedHeadingPos = -1;
		buttonApply = (Button) dasView.findViewById(R.id.buttonApply);
		buttonEdit = (Button) dasView.findViewById(R.id.buttonEdit);
		// Stays disabled until an engine cell is picked whose stored position differs from the
		// bed's current position.
		buttonApply.setEnabled(false);
		// execute sends the chosen engine entry. onTouchUp redraws the table so the cell states
		// follow the new position.
		buttonApply.setOnTouchListener(new CustomOnTouchDownActionListener() {
			
			@Override
			public void onTouchUp() {
				Log.d("###", "ON TOUCH UP");
				createUITableViewTable();
			}

			@Override
			public void execute() {
				sendEngineDataToGateway();
			}
		});
		// Default entries are written only once. The saved flag keeps them from returning after
		// the user deletes them.
		if (!connection.getMemoryCreated(this)) {
			makeStdMemory();
			connection.saveMemoryCreated(true, this);
		}
		selectedBeds = connection.getPrefSelectedAliasList(this);
		// Read after makeStdMemory, because that method writes only to preferences and not to
		// memoryJArray.
		memoryJArray = connection.getMemoryPref(this);
		createUITableViewTable();
		initListener();
		return dasView;
	}

	private void switchListElementsFromIndex(int index1, int index2) {
		
		if (index1 < 0 || index1 >= memoryJArray.length() || index2 < 0 || index2 >= memoryJArray.length() )
			return;
		JSONArray tmpArray = new JSONArray();
		try {
			tmpArray = memoryJArray.getJSONArray(index1);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends values 2 to 7 of the selected entry to each selected bed. The bounds check covers both
	 * -1 and an index left stale after a delete.
	 */
	private void sendEngineDataToGateway() {
		
		if (selectedEnginePos > -1 && memoryJArray.length() > selectedEnginePos)
			try {
				JSONArray mem = memoryJArray.getJSONArray(selectedEnginePos);
				if (mem.length() >= 7) {
					for (int i = 0; i < selectedBeds.size(); i++) {
						Log.d("###", "send" + mem);
						connection.moveAllEngineforAlias(selectedBeds.get(i), mem.getInt(2), mem.getInt(3),mem.getInt(4), mem.getInt(5), mem.getInt(6), mem.getInt(7));
					}
				}
	
			} catch (JSONException e) {
				e.printStackTrace();
			}		
	}
	
	private void initListener() {
		
		buttonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(FragmentMemory.class.getName(), "Edit clicked");
				isEditMode = !isEditMode;
				// The button label shows the action that leaves the current mode.
				if (isEditMode) buttonEdit.setText(getActivity().getString(R.string.Fertig));
				else buttonEdit.setText(getActivity().getString(R.string.Edit));
				createUITableViewTable();
			}
		});
	}
	
	/**
	 * Builds a new array holding every entry except pos, in order. For example, deleting pos 1
	 * from [A,B,C] gives [A,C]. The result is then stored and the table redrawn.
	 */
	private void deleteMemAtPos(int pos) {
		
		Log.d(FragmentMemory.class.getName(), "DelPos:"+pos);
		JSONArray tmpArray = new JSONArray();
		for (int i = 0; i < memoryJArray.length(); i++) {
			if (pos != i)
				try {
					tmpArray.put( memoryJArray.getJSONArray(i) );					
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		memoryJArray = tmpArray;
		connection.saveMemoryToPref(memoryJArray, this);
		createUITableViewTable();
	}
	
	private void saveMemory() {
		connection.saveMemoryToPref(memoryJArray, this);
		createUITableViewTable();
	}
	
	/**
	 * The only redraw routine. It looks up all 30 rows by generated id on each call, rebuilds
	 * every listener from memoryJArray and sets each image, so any change to the list or to the
	 * cached info is followed by a call here.
	 */
	private void createUITableViewTable() {
		
		layoutCellListMem = new ArrayList<ViewGroup>(maxMemCount);
		cellImgList = new ArrayList<ImageView>(maxMemCount);
		cellTextViewList = new ArrayList<TextView>(maxMemCount);
		
		for (int i = 0; i < maxMemCount; i++) {
			
			String cell = "cell_" + i;
			String img = "img_" + i;
			String text = "text_" + i;
			String buttonUpStr = "buttonMoveUp_" + i;
			String buttonDownStr = "buttonMoveDown_" + i;
			
			// Resolves the id by name at runtime, because the cell ids follow the pattern cell_0
			// to cell_29.
			int nameResourceID = getActivity().getResources().getIdentifier(cell, "id", getActivity().getApplicationInfo().packageName);
			layoutCellListMem.add((ViewGroup) dasView.findViewById(nameResourceID));
			nameResourceID = getActivity().getResources().getIdentifier(img, "id", getActivity().getApplicationInfo().packageName);
			cellImgList.add((ImageView) dasView.findViewById(nameResourceID));
			nameResourceID = getActivity().getResources().getIdentifier(text, "id", getActivity().getApplicationInfo().packageName);
			cellTextViewList.add((TextView) dasView.findViewById(nameResourceID));
			
			// A new listener is made for each row. Its pos, memoryKind and image ids are filled in
			// further down, before the listener is attached.
			listenerCellClick = new MyPosListener() {
						
				@Override
				public void onClick(View arg0) {
					
					selected = selected ? false : true;
					// The first branch covers tapping an already active light or klima cell, or
					// any engine cell.
					if (selectedLightPos == pos || selectedHeadingPos  == pos || memoryKind == 63) {
						cellImgList.get(pos).setImageResource(activeImgID);
						if (memoryKind == 63) {
							// Only one engine cell is active at a time, so the previously chosen
							// cell is drawn inactive again.
							if (selectedEnginePos > -1 && selectedEnginePos != pos)
								cellImgList.get(selectedEnginePos).setImageResource(inactivImgID);
							selectedEnginePos = pos;
							
							try {
								// Apply is enabled only when the bed is not already within
								// tolerance of this entry's position.
								if (testEngineStandings(memoryJArray.getJSONArray(pos))) {
									buttonApply.setEnabled(false);
								} else buttonApply.setEnabled(true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else{
							// Tapping an active light or klima cell turns it off. It sends 0,0 to
							// each bed and clears the cached info so the next redraw does not mark
							// the cell active again.
							cellImgList.get(pos).setImageResource(inactivImgID);
							
							for (int i = 0; i < selectedBeds.size(); i++) {
								
								if (memoryKind == 17) {
									selectedLightPos = -1;
									lightInfo = new JSONArray();										
									connection.setLampForAlias(selectedBeds.get(i), 0, 0);
								}
								else {
									selectedHeadingPos = -1;
									headingInfo = new JSONArray();
									connection.setKlimaForAlias(selectedBeds.get(i), 0, 0);
								}
							}
						}
					} else
						if (memoryKind != 63 && selectedBeds.size() > 0) {							
							for (int i = 0; i < selectedBeds.size(); i++) {
								try {
									Log.d(FragmentMemory.class.getName(), "111 Menu item 1 clicked Listpos:"+pos+" memeData:"+memoryJArray.getJSONArray(pos));
									if (memoryKind == 17) {
										if (selectedLightPos > -1)
											cellImgList.get(selectedLightPos).setImageResource(inactivImgID);
										selectedLightPos = pos;								
										lightInfo = new JSONArray();
										// The cache is rebuilt as [17, 1, v3, v4] so the redraw
										// test (index 1 is 1 and index 2 equals the entry's index
										// 3) keeps this cell active until a real reply replaces
										// it.
										lightInfo.put(17);
										lightInfo.put(1);
										lightInfo.put(memoryJArray.getJSONArray(pos).getInt(3));
										lightInfo.put(memoryJArray.getJSONArray(pos).getInt(4));
										connection.setLampForAlias(selectedBeds.get(i), memoryJArray.getJSONArray(pos).getInt(3),
											memoryJArray.getJSONArray(pos).getInt(4));
									} else {
										if (selectedHeadingPos > -1)
											cellImgList.get(selectedHeadingPos).setImageResource(inactivImgID);
										selectedHeadingPos = pos;
										headingInfo = new JSONArray();
										headingInfo.put(17);
										headingInfo.put(1);
										headingInfo.put(memoryJArray.getJSONArray(pos).getInt(3));
										headingInfo.put(memoryJArray.getJSONArray(pos).getInt(4));
										connection.setKlimaForAlias(selectedBeds.get(i), memoryJArray.getJSONArray(pos).getInt(3),
											memoryJArray.getJSONArray(pos).getInt(4));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							cellImgList.get(pos).setImageResource(activeImgID);
						}
					
				}
			};
			this.listenerCellClick.pos = i;
			this.listenerCellClick.selected = false;
			
			// Indices shift after a delete, so the engine selection is dropped.
			MyPosListener delListener = new MyPosListener() {				
				@Override
				public void onClick(View arg0) {
					deleteMemAtPos(pos);
					selectedEnginePos = -1;
				}
			};
			delListener.pos = i;
			
			// Rows past the end of the list are hidden and skip all listener setup.
			if (i >= memoryJArray.length()) {
				layoutCellListMem.get(i).setVisibility(View.GONE);
				continue;
			}			
			layoutCellListMem.get(i).setVisibility(View.VISIBLE);
			// button move up/down

			int buttonUpId = getActivity().getResources().getIdentifier(buttonUpStr, "id", getActivity().getApplicationInfo().packageName);
			ImageButton buttonUp = (ImageButton) dasView.findViewById(buttonUpId);
			int buttonDownId = getActivity().getResources().getIdentifier(buttonDownStr, "id", getActivity().getApplicationInfo().packageName);
			ImageButton buttonDown = (ImageButton) dasView.findViewById(buttonDownId);
			// Arrows stay hidden unless the edit-mode case below shows them.
			buttonUp.setVisibility(View.INVISIBLE);
			buttonDown.setVisibility(View.INVISIBLE);
			
			// Rebuilds the list, holding the entry at pos-1 and appending it right after the entry
			// at pos. For example, [A,B,C] with pos 2 goes: A, then B is held, then C and B,
			// giving [A,C,B].
			MyPosListener moveUpListener = new MyPosListener() {			
				@Override
				public void onClick(View arg0) {
					int pos1 = pos-1, pos2 = pos;
					if (pos > 0) {
						JSONArray tmpMem = new JSONArray(), arrayPos1 = new JSONArray();						
						for (int i = 0; i < memoryJArray.length(); i++) {
							try {
								if (i != pos1 && i != pos2)  tmpMem.put(memoryJArray.getJSONArray(i));
								else {
									if (i == pos1) arrayPos1 = memoryJArray.getJSONArray(i); 
									else {
										tmpMem.put(memoryJArray.getJSONArray(i));
										tmpMem.put(arrayPos1);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						memoryJArray = null;
						memoryJArray = tmpMem;
						saveMemory();
					}
				}
			};
			moveUpListener.pos = i;			
			// The same swap with the entry at pos held and put after pos+1. For example, [A,B,C]
			// with pos 0 gives [B,A,C]. The down arrow is shown only on rows before the last.
			MyPosListener moveDownListener = new MyPosListener() {			
				@Override
				public void onClick(View arg0) {
					int pos1 = pos, pos2 = pos+1;
					if (pos < memoryJArray.length()) {
						JSONArray tmpMem = new JSONArray(), arrayPos1 = new JSONArray();						
						for (int i = 0; i < memoryJArray.length(); i++) {
							try {
								if (i != pos1 && i != pos2)  tmpMem.put(memoryJArray.getJSONArray(i));
								else {
									if (i == pos1) arrayPos1 = memoryJArray.getJSONArray(i); 
									else {
										tmpMem.put(memoryJArray.getJSONArray(i));
										tmpMem.put(arrayPos1);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}		
						memoryJArray = null;
						memoryJArray = tmpMem;
						saveMemory();
					}
				}
			};			
			moveDownListener.pos = i;			

			
			int imgId;
			String cellText = "";
			// If the entry cannot be read, the row shows an empty label and is handled as an
			// engine row.
			int kind = 63;
			layoutCellListMem.get(i).setOnClickListener(listenerCellClick);
			JSONArray currentMem = new JSONArray();
			try {
				cellText = memoryJArray.getJSONArray(i).getString(0);
				kind = memoryJArray.getJSONArray(i).getInt(1);
				currentMem = memoryJArray.getJSONArray(i);
							
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			cellTextViewList.get(i).setText(cellText);
			cellImgList.get(i).setOnClickListener(null);
			// Edit mode overrides the stored kind so the switch picks the trash layout.
			if (isEditMode)
				kind = 999;
			listenerCellClick.memoryKind = kind;
			
			switch (kind) {
			
				case 17: {
					listenerCellClick.inactivImgID = R.drawable.menu_item_licht_inactive;
					listenerCellClick.activeImgID = R.drawable.menu_item_licht;
					imgId = R.drawable.menu_item_licht_inactive;
					try {
						// A light row counts as active when the cached lamp info has index 1 equal
						// to 1 and index 2 equal to the entry's index 3. For example, the default
						// light entry has 3 at index 3, so it matches lamp info [x,1,3,...].
						if (lightInfo.length() > 3 && lightInfo.getInt(1) == 1 && lightInfo.getInt(2) == currentMem.getInt(3)) {
							// When an earlier light row already matched, that row is reset to
							// inactive, so only the last matching row stays active. Later rows are
							// not drawn yet.
							if (selectedLightPos > -1 && selectedLightPos < i && memoryJArray.getJSONArray(selectedLightPos).getInt(1) == 17)
								cellImgList.get(selectedLightPos).setImageResource(imgId);
							selectedLightPos = i;
							imgId = R.drawable.menu_item_licht;
							listenerCellClick.selected = true;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}	
					cellImgList.get(i).setOnClickListener(listenerCellClick);
					break;
				}
				case 53: {
					listenerCellClick.inactivImgID = R.drawable.menu_item_klima_inactive;
					listenerCellClick.activeImgID = R.drawable.menu_item_klima;
					imgId = R.drawable.menu_item_klima_inactive;
					try {
						// Same rule as the light case, applied to the cached heading info and kind
						// 53 rows.
						if (headingInfo.length() > 3 && headingInfo.getInt(1) == 1 && headingInfo.getInt(2) == currentMem.getInt(3)) {
							if (selectedHeadingPos > -1 && selectedHeadingPos < i && memoryJArray.getJSONArray(selectedHeadingPos).getInt(1) == 53)
								cellImgList.get(selectedHeadingPos).setImageResource(imgId);
							selectedHeadingPos = i;
							imgId = R.drawable.menu_item_klima;
							listenerCellClick.selected = true;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					cellImgList.get(i).setOnClickListener(listenerCellClick);
					break;
				}
				// In edit mode the row itself ignores taps, the image deletes the entry, and the
				// up and down arrows appear except at the first and last rows.
				case 999: {
					imgId = R.drawable.menu_item_trash_round;					
					layoutCellListMem.get(i).setOnClickListener(null);
					cellImgList.get(i).setOnClickListener(delListener);
					if (i != 0) {
						buttonUp.setVisibility(View.VISIBLE);
						buttonUp.setOnClickListener(moveUpListener);
					}					
					if (i < memoryJArray.length()-1) {
						buttonDown.setVisibility(View.VISIBLE);
						buttonDown.setOnClickListener(moveDownListener);
					}
					break;
				}
				default: {
					listenerCellClick.inactivImgID = R.drawable.menu_item_motorverstellung_inactive;
					listenerCellClick.activeImgID = R.drawable.menu_item_motorverstellung;
					// Keeps a tapped engine selection active across redraws.
					imgId = (selectedEnginePos == i) ? R.drawable.menu_item_motorverstellung : R.drawable.menu_item_motorverstellung_inactive;
					// Engine rows are compared with the bed only once engine info with at least 7
					// values has arrived.
					if (engineInfo.length() >= 7) {
						if (testEngineStandings(currentMem)) {
							// The first row within tolerance becomes the selection unless one
							// already exists. Apply is disabled because the bed is already in that
							// position.
							if (selectedEnginePos == i || selectedEnginePos == -1) {
								imgId = R.drawable.menu_item_motorverstellung;
								listenerCellClick.selected = true;
								selectedEnginePos = i;
								buttonApply.setEnabled(false);
							}
							Log.d(FragmentMemory.class.getName(), "222 selectedEnginePos:"+selectedEnginePos);
						}
					}

					cellImgList.get(i).setOnClickListener(listenerCellClick);
					break;
				}
			}
			// Set after the switch, because each case picks the drawable.
			cellImgList.get(i).setImageResource(imgId);
		}		
	}	
	
	// true if every engine position lies within 10 of the stored memory position
	private boolean testEngineStandings(JSONArray mem) {
		
		// Compares only indices 2 to 6. Index 7 of an entry, which sendEngineDataToGateway does
		// send, is not checked.
		boolean res = true;
		try {
			// The tolerance is strict. For a stored 250, engine values 241 to 259 match and 240 or
			// 260 do not. A JSONException, e.g. while no engine info has arrived, counts as no
			// match.
			if (!(engineInfo.getInt(2) > mem.getInt(2) - 10 && engineInfo.getInt(2) < mem.getInt(2) + 10)) res = false;
			if (!(engineInfo.getInt(3) > mem.getInt(3) - 10 && engineInfo.getInt(3) < mem.getInt(3) + 10)) res = false;
			if (!(engineInfo.getInt(4) > mem.getInt(4) - 10 && engineInfo.getInt(4) < mem.getInt(4) + 10)) res = false;
			if (!(engineInfo.getInt(5) > mem.getInt(5) - 10 && engineInfo.getInt(5) < mem.getInt(5) + 10)) res = false;
			if (!(engineInfo.getInt(6) > mem.getInt(6) - 10 && engineInfo.getInt(6) < mem.getInt(6) + 10)) res = false;
		} catch (JSONException e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}
	
	/**
	 * Writes three engine entries with six values each, then one light entry and one heating entry
	 * with three values each. They go only to preferences, so the caller reloads memoryJArray
	 * afterwards.
	 */
	private void makeStdMemory() {
		
		JSONArray sittingPosition = new JSONArray();
		sittingPosition.put(getActivity().getString(R.string.Sitzposition));
		sittingPosition.put(63);
		sittingPosition.put(250);
		sittingPosition.put(175);
		sittingPosition.put(140);
		sittingPosition.put(30);
		sittingPosition.put(0);
		sittingPosition.put(0);
		JSONArray legsRaised = new JSONArray();
		legsRaised.put(getActivity().getString(R.string.Beinhochlagerung));
		legsRaised.put(63);
		legsRaised.put(100);
		legsRaised.put(0);
		legsRaised.put(238);
		legsRaised.put(213);
		legsRaised.put(0);
		legsRaised.put(0);
		JSONArray relaxPosition = new JSONArray();
		relaxPosition.put(getActivity().getString(R.string.Relaxposition));
		relaxPosition.put(63);
		relaxPosition.put(50);
		relaxPosition.put(68);
		relaxPosition.put(140);
		relaxPosition.put(0);
		relaxPosition.put(0);
		relaxPosition.put(0);
		JSONArray light = new JSONArray();
		light.put(getActivity().getString(R.string.Licht));
		light.put(17);
		light.put(0);
		light.put(3);
		light.put(60);
		JSONArray heating = new JSONArray();
		heating.put(getActivity().getString(R.string.Heizung));
		heating.put(53);
		heating.put(1);
		heating.put(6);
		heating.put(15);
		JSONArray mem = new JSONArray();
		mem.put(sittingPosition);
		mem.put(legsRaised);
		mem.put(relaxPosition);
		mem.put(light);
		mem.put(heating);
		
		connection.saveMemoryToPref(mem, this);
	}
	
	@Override public void gatewaySearchFinishedWithServices(ArrayList<Service> services) {}	
	@Override public void connectionToGatewayFailed() {}	
	@Override
	public void connectionToGatewaySuccess() {
		if (selectedBeds.size() > 0)
			connection.loadEngineInfoFromAlias(selectedBeds.get(0));
	}
	@Override public void connectionToGatewayDisconnect() {}
	@Override public void receivedAliasList(JSONArray list) {}
	@Override public void teachinSuccess() {}
	@Override public void teachinFailed() {}
	@Override public void receivedBedInfoForAlias(String alias, JSONArray args) {}
	@Override
	public void receivedEngineInfoForAlias(String alias, JSONArray args) {
		
		// The table is redrawn only for the first engine reply. Later replies just update
		// engineInfo and take effect on the next redraw.
		boolean	refreshTable = engineInfo.length() > 0 ? false : true;
		// Only replies for the first selected bed with at least 7 values replace the cache.
		if (selectedBeds.size() > 0 && alias.equals(selectedBeds.get(0)) && args.length() >= 7) {
			engineInfo = args;
		}
		// After 350 ms, lamp info is requested, but only while none is cached, so repeated engine
		// replies do not ask again.
		Runnable startLoadBedInfoRunnable = new Runnable() {
			@Override
			public void run() {
				if (selectedBeds.size() > 0 && lightInfo.length() == 0)
					connection.loadLampInfoFromAlias(selectedBeds.get(0));
			}
		};
		mHandler.postDelayed(startLoadBedInfoRunnable, 350L);
		// The rebuild touches views, so it is posted to the UI thread.
		if (refreshTable)
			getSherlockActivity().runOnUiThread(new Runnable() {     
	             @Override 
	             public void run() {     
	               createUITableViewTable();
	             }    
			});
	}
	@Override
	public void receivedLampInfoForAlias(String alias, JSONArray args) {
		
		// Lamp replies need at least 4 values, matching the indices read by the light-row test.
		if (selectedBeds.size() > 0 && alias.equals(selectedBeds.get(0)) && args.length() >= 4) {
			lightInfo = args;
		}
		// The next step of the chain: after 350 ms, heading info is requested, but only while none
		// is cached.
		Runnable startLoadBedInfoRunnable = new Runnable() {
			@Override
			public void run() {
				if (selectedBeds.size() > 0 && headingInfo.length() == 0)
					connection.loadHeadingInfoFromAlias(selectedBeds.get(0));
			}
		};
		mHandler.postDelayed(startLoadBedInfoRunnable, 350L);
		// Unlike engine replies, every lamp reply triggers a redraw.
		getSherlockActivity().runOnUiThread(new Runnable() {     
	         @Override 
	         public void run() {     
	           createUITableViewTable();
	         }    
		});
	}
	@Override
	public void receivedHeadingInfoForAlias(String alias, JSONArray args) {
	
		// Heading replies are accepted under the same rule as lamp replies, and each one triggers
		// a redraw.
		if (selectedBeds.size() > 0 && alias.equals(selectedBeds.get(0)) && args.length() >= 4) 
			headingInfo = args;
		getSherlockActivity().runOnUiThread(new Runnable() {     
	         @Override 
	         public void run() {     
	           createUITableViewTable();
	         }    
		});
	}
	@Override public void receivedAliasListGID(JSONArray list) {}
	@Override public void receivedInitSuccess() {}
	@Override public void receivedPowerSocketInfoForAlias(String alias, JSONArray args) {}

}
