/*
 * Landscape control screen that shows a touchable motor diagram and sends motor positions to every
 * selected alias through a LattoConnect connection. onCreate builds the diagram and wires the
 * Undo, Reset, Apply and Memory buttons, and onResume schedules a delayed connect. The connection
 * callbacks then leave demo mode, load bed info, enable motors from a bitmask and request engine
 * info, which rotates the diagram. Reset and Apply copy the latest engine info into savedPositions
 * and store it as undo data, so Undo can drive back to it. The moveParts flag keeps incoming
 * engine info from rotating the diagram while a button is held, and turning to portrait finishes
 * the activity.
 */
package de.quataro.lattoflex.lattoflex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockActivity;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.lattoconnect.LattoConnectionListenerInterface;
import de.quataro.lattoconnect.Service;
import de.quataro.lattoflex.lattoflex.bluetooth.LattoflexBluetooth;
import de.quataro.lattoflex.lattoflex.controlsystem.SystemStatus;
import de.quataro.lattoflex.lattoflex.controlsystem.TouchableMotorSystemDisplay;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.CustomOnTouchDownActionListener;
import de.quataro.ui.CustomOrientationChangeListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * Registers itself as the LattoConnect listener, so gateway, bed and engine results arrive through
 * the callback methods below.
 */
public class ActivityControlMotorLandscape extends SherlockActivity implements LattoConnectionListenerInterface {
	
	//#data
	public LattoConnect connection;
	/**
	 * Diagram whose parts array is indexed by motor number; indexes 0, 1, 3, 4 and 5 are read or
	 * enabled here.
	 */
	private TouchableMotorSystemDisplay systemDisplayView;
	/**
	 * Per-motor enabled flags shared with the diagram; setEnginesActive updates them and hands
	 * them to activateMotors.
	 */
	private SystemStatus systemStatus;
	/**
	 * Map parsed from a plist asset in onCreate; it stays an empty map when reading or parsing
	 * fails.
	 */
	private Map<String, Object> randomPosList;
	/**
	 * Latest engine info for the first selected alias; indexes 2 to 7 are read as positions by
	 * saveMemory, and 2 to 6 by Undo through savedPositions.
	 */
	private JSONArray jArrayEngineInfo;

	//helpers;
	private boolean isDemoMode;
	/**
	 * Motor bitmask taken from index 1 of the bed info; setEnginesActive maps each bit to one
	 * motor.
	 */
	private int avabileEngines;
	/**
	 * Cleared while Undo, Reset or Apply is touched and set again on release;
	 * receivedEngineInfoForAlias only rotates the diagram while it is true.
	 */
	private boolean moveParts = true;
	/**
	 * Aliases that every button command is sent to; only the first one's engine info updates the
	 * diagram.
	 */
	private ArrayList<String> selectedList;
	final String TAG = FragmentControlMotor.class.getName();
	private EditText memoryNameInput;
	private CustomOrientationChangeListener orientationListener;
	private boolean isPressed;
	/**
	 * Undo snapshot loaded from preferences in onResume; Undo sends its indexes 2 to 6 as the five
	 * motor targets.
	 */
	private JSONArray savedPositions;
	
	//ui
	public CustomDialogs dialog;
	private Button buttonUndo;
	private Button buttonReset;
	private Button buttonApply;
	private ArrayList<Object> randomPosition;
	private ImageButton memoryBtn;
	// Runs the delayed connect, so that onPause can drop it while it is pending.
	private final Handler mHandler = new Handler();
	
	/**
	 * The shared Bluetooth link is closed every time this screen leaves the foreground. onResume
	 * reconnects.
	 */
	@Override
	public void onStop(){
		super.onStop();
		LattoflexBluetooth blue = LattoflexBluetooth.getInstance(this, null);
		blue.closeBluetoothConnection();

	}

	/**
	 * Opens the socket only when there is no connection and the stored socket URI is longer than 2
	 * characters. A URI of 2 characters or fewer goes to connectionToGatewayFailed instead, which
	 * turns demo mode on. setBluetoothDelegate is called in both cases.
	 */
	private void connect(){
		Log.d(TAG, "connect();");
		
		if ((this.connection.status == LattoConnect.ConnectingStatus.noConnection) && this.connection.getSocketUri(this).length() >2 ){
			Log.d(TAG, "connecting");
			this.connection.connectToSocketUri(this.connection.getSocketUri(this));
		}
		
		this.connection.setBluetoothDelegate();
		if (this.connection.isBluetoothConnection){
			
		}
		
		if (this.connection.getSocketUri(this).length() <= 2 ){
			connectionToGatewayFailed();
		}
	}


	/**
	 * Stores the flag on both the activity and the diagram, then runs the button changes through
	 * runOnUiThread, so connection callbacks arriving off the UI thread can call this. The Thread
	 * object is only handed over as a Runnable and is not started. In demo mode Undo, Memory and
	 * Reset are hidden and Apply is disabled, and setEnginesActive enables every motor.
	 */
	private void setDemoMode(boolean demo){
		Log.d(TAG,"isDEmo: "+ demo);
		if (connection.isBluetoothConnection){
			
		}
		this.isDemoMode = demo;
		systemDisplayView.isDemoMode = demo;
		
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				Log.d(TAG, "isDemoMode: "+ isDemoMode);
				if (isDemoMode){
		    		buttonUndo.setVisibility(View.GONE);
					memoryBtn.setVisibility(View.GONE);
					buttonApply.setEnabled(false);
					buttonReset.setVisibility(View.GONE);
				}else{
		    		buttonUndo.setVisibility(View.VISIBLE);
					memoryBtn.setVisibility(View.VISIBLE);
					buttonApply.setEnabled(true);
					buttonReset.setVisibility(View.VISIBLE);
				}
				
				if (isDemoMode)setEnginesActive();
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
        runOnUiThread(thread);
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		dialog = new CustomDialogs(this);
		// Reads the position plist before the connection is created.
		loadRandomPostionList();
		/* setting up delegation for callbacks */	
		connection = new LattoConnect(this, getApplicationContext(),this);
		
		selectedList = this.connection.getPrefSelectedAliasList(this);
		
		if (getSupportActionBar() != null)getSupportActionBar().hide();
		setContentView(R.layout.activity_control_motor_landscape);
	
	
    	
	
    	// The second block overwrites the first, so until setEnginesActive runs only motor 1 is
    	// enabled.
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


		// The diagram shares systemStatus, so later flag changes reach it through activateMotors.
		systemDisplayView = new TouchableMotorSystemDisplay(this, null, systemStatus);

        ViewGroup systemDisplayViewContainer = (ViewGroup) this.findViewById(R.id.motorDisplayContainer);
		systemDisplayViewContainer.addView(systemDisplayView);
		systemDisplayView.selectedList = connection.getPrefSelectedAliasList(this);
		

    	buttonUndo = (Button) findViewById(R.id.buttonMotorDisplayUndo);
    	// Undo: on each execute with more than 6 entries (index 6 must exist, e.g. 7 entries means
    	// indexes 0 to 6), sends savedPositions 2 to 6 to each selected alias. A failed read is
    	// caught for that alias alone, and the loop goes on with the next.
    	buttonUndo.setOnTouchListener(new CustomOnTouchDownActionListener(){
			@Override
			protected void execute() {

				if (savedPositions == null)return; 
				if (savedPositions.length() > 6) {
					for (int i = 0; i < selectedList.size(); i++) {
					
						try {
							connection.moveAllEngineforAlias(selectedList.get(i),
									savedPositions.getInt(2),
									savedPositions.getInt(3),
									savedPositions.getInt(4),
									savedPositions.getInt(5),
									savedPositions.getInt(6), 0);

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
				
			}
			
			@Override
			protected void onTouchStart(){
				moveParts = false;	
			}
			@Override
			protected void onTouchUp(){
				moveParts = true;		
				if (savedPositions == null)return;
				for (int i = 0; i < selectedList.size(); i++) {
					
					try {
						connection.moveAllEngineforAlias(selectedList.get(i),
								savedPositions.getInt(2),
								savedPositions.getInt(3),
								savedPositions.getInt(4),
								savedPositions.getInt(5),
								savedPositions.getInt(6), 0);

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} 
			}
			
			@Override
			protected int delay(){return 120;}
    	});
    	
    	memoryBtn = (ImageButton) findViewById(R.id.button_memory);
    	memoryBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showMemDialog();
								
			}
		});
    	
    	
    	buttonReset = (Button) findViewById(R.id.buttonMotorDisplayReset);
    	// Reset: on touch it snapshots the current engine info as undo data, then drives every
    	// motor of each selected alias to 0 in execute and again on release.
    	buttonReset.setOnTouchListener(new CustomOnTouchDownActionListener(){
			@Override
			protected void execute() {

							for (int i = 0; i < selectedList.size(); i++) {
								
								connection.moveAllEngineforAlias(selectedList.get(i), 0, 0, 0, 0, 0,0);

							}
						
				
			}
			
			@Override
			protected int delay(){return 120;}
			
			@Override
			protected void onTouchStart(){
				// Without engine info yet, the previous savedPositions is kept and stored again.
				if (jArrayEngineInfo != null)savedPositions = jArrayEngineInfo;
				saveCurrentPostionsToPref();
				moveParts = false;	
			}
			@Override
			protected void onTouchUp(){
				moveParts = true;
				
				for (int i = 0; i < selectedList.size(); i++) {
					
					connection.moveAllEngineforAlias(selectedList.get(i), 0, 0, 0, 0, 0,0);

				} 
			}
			
    	});
    	
    	buttonApply = (Button) findViewById(R.id.buttonMotorDisplayApply);
    	// Apply: sends the diagram's current angles for parts 0, 1, 3, 4 and 5 to each selected
    	// alias; part 2 is not sent. Touch start stores the same undo snapshot as Reset.
    	buttonApply.setOnTouchListener(new CustomOnTouchDownActionListener(){

    			@Override
    			protected void execute() {
    						for (int i = 0; i < selectedList.size(); i++) {
    								
    							connection.moveAllEngineforAlias(selectedList.get(i),
    									systemDisplayView.parts[0].getByAngle(),
    									systemDisplayView.parts[1].getByAngle(),
    									systemDisplayView.parts[3].getByAngle(),
    									systemDisplayView.parts[4].getByAngle(),
    									systemDisplayView.parts[5].getByAngle(),0);
    							
    						}				
    			}
    			@Override
    			protected int delay(){return 120;}
    			
    			@Override
    			protected void onTouchStart(){
    				if (jArrayEngineInfo != null)savedPositions = jArrayEngineInfo;
    				saveCurrentPostionsToPref();
    				moveParts = false;	
    			}
    			@Override
    			protected void onTouchUp(){
    				moveParts = true;
    				
    			}
        	});



		// Portrait finishes this screen, and each landscape direction locks the requested
		// orientation to match it.
		orientationListener = new CustomOrientationChangeListener(this){
				@Override
				public void orientationPortrait() {
					finish();		
				}

				@Override
				public void orientationLandscapeReverse() {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}

				@Override
				public void orientationLandscapeDefault() {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}	
		};
		
		Handler mHandler = new Handler();
		Runnable update = new Runnable(){
			@Override
			public void run(){
			}
		};

		
		// The screen starts in demo mode until connectionToGatewaySuccess or bed info switches it
		// off; runOnUiThread runs this on the UI thread.
		Thread thread = new Thread(new Runnable(){

			@Override
			public void run() {
				setDemoMode(true);
				
			}
		});
		
		thread.setPriority(Thread.MAX_PRIORITY);
        runOnUiThread(thread);
        
        
	}
	
	
	/**
	 * Reads the asset line by line and joins the lines without line breaks before the plist parse.
	 * Parse and read errors are only printed, so randomPosList keeps the empty HashMap created
	 * first.
	 */
	private void loadRandomPostionList() {
		this.randomPosList = new HashMap<String, Object>();

			try {
				String xmlFilename = "bed_postions.xml";
				InputStream in = this.getAssets().open(xmlFilename);

				BufferedReader reader = new BufferedReader(new InputStreamReader(
						in));
				StringBuilder sb = new StringBuilder(512);
				String line;

				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				reader.close();
				String xml = sb.toString();

				// Parse file
				this.randomPosList = Plist.fromXml(xml);

				Log.d(this.getClass().getName(), "Random List:"
						+ this.randomPosList);

			} catch (XmlParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	
		

	}

	
	
	/**
	 * Builds a fresh name input on each call, so saveMemory reads the text of the dialog that was
	 * last shown; the cancel button does nothing.
	 */
	private void showMemDialog(){
		
		memoryNameInput = new EditText(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_memory_name)
			.setPositiveButton(R.string.Speichern, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   saveMemory();
	               }
			}).setNegativeButton(R.string.Abbruch, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).setView(memoryNameInput);
		builder.show();
		
	}
	/**
	 * Appends one memory entry of the form [name, kind, engineInfo 2..7] to the stored list and
	 * saves it. Nothing is saved unless jArrayEngineInfo has more than 7 values.
	 */
	private void saveMemory() {

		String name = this.memoryNameInput.getText().toString();
		
		JSONArray mem = this.connection.getMemoryPref(this);
		String kind = "63";
		int index = 1;

		
		// An empty name becomes the R.string.Motor text plus one more than the count of stored
		// entries of this kind; e.g. two such entries give index 3. Entries whose index 1 cannot
		// be read are skipped by the catch.
		if (this.memoryNameInput.length() <=0){
					for (int i = 0; mem.length() > i; i++) {
						try {
							if (kind.equals(mem.getJSONArray(i).getString(1))) {
								index++;
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
			
				name = getString(R.string.Motor);
				name += " " + index;
				
			}
				
				if (jArrayEngineInfo != null && jArrayEngineInfo.length() > 7){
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
			      	this.connection.saveMemoryToPref(mem, this);
				}
	}
	
	
	
	/**
	 * Removes every pending message on mHandler, so a delayed connect scheduled by onResume cannot
	 * run after the pause. The diagram loses its connection until onResume sets it again.
	 */
	@Override
	public void onPause(){
		orientationListener.disable();
		super.onPause();
		mHandler.removeCallbacksAndMessages(null);
		dialog.closeProgressDialog();
		if (connection.status != LattoConnect.ConnectingStatus.noConnection) connection.disconnect();
		this.systemDisplayView.connection = null;
	}

	/**
	 * Stores savedPositions through the connection as the undo data that onResume reads back.
	 */
	private void saveCurrentPostionsToPref(){
		connection.saveUndoPostions(savedPositions,this);
	}


	
	
	@Override
	public void onResume(){
				
		// The orientation listener is enabled before super.onResume, matching its disable in
		// onPause.
		savedPositions = connection.getUndoPostions(this);
		orientationListener.enable();
		super.onResume();
		
		// With no connection, or with a Bluetooth one, shows a progress dialog and connects 1500
		// ms later; onPause cancels this.
		if ((connection.status == LattoConnect.ConnectingStatus.noConnection) || connection.isBluetoothConnection){
			dialog.showProgressDialog();
			
			Runnable resentCmdRunnable = new Runnable() {
				public void run() {
					dialog.closeProgressDialog();
					connect();
					
				}
			};
			mHandler.postDelayed(resentCmdRunnable, 1500);
		}
		// Reloads the aliases on every resume and hands the connection and aliases back to the
		// diagram that onPause detached.
		selectedList = this.connection.getPrefSelectedAliasList(this);

		this.systemDisplayView.connection = connection;
		this.systemDisplayView.selectedList = connection.getPrefSelectedAliasList(this);
		

    					savedPositions = connection.getUndoPostions(this);

	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
				// Back returns false before super.onKeyDown runs, so this activity's own key
				// handling is skipped for Back.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return false;
				}
								    
		    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void gatewaySearchFinishedWithServices(ArrayList<Service> services) {
		
		
	}

	@Override
	public void connectionToGatewayFailed() {
		setDemoMode(true);
	}

	/**
	 * Asks for bed info of the first selected alias only; with no selected alias nothing is
	 * requested.
	 */
	@Override
	public void connectionToGatewaySuccess() {
		setDemoMode(false);
		if (selectedList.size() > 0){
			connection.loadBedInfoForAlias(selectedList.get(0));
		}
		
	}

	@Override
	public void connectionToGatewayDisconnect() {
		
	}

	@Override
	public void receivedAliasList(JSONArray aliasList) {
	}

	@Override
	public void teachinSuccess() {
		
	}

	@Override
	public void teachinFailed() {
		
	}

	/**
	 * Needs a selected alias and more than 8 values before it reads the motor mask at index 1. It
	 * then enables the motors on the UI thread and requests engine info for the first alias 410 ms
	 * later, which arrives in receivedEngineInfoForAlias.
	 */
	@Override
	public void receivedBedInfoForAlias(String actualAlias, JSONArray data) {
		Log.d(this.getClass().getName(),"receivedBedInfoForAlias()");
		setDemoMode(false);
		if (selectedList.size() > 0){
			if (data.length() > 8 ){
				try {
					avabileEngines = data.getInt(1);
				} catch (JSONException e) {

					e.printStackTrace();
				}
				
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						setEnginesActive();
				    	Handler mHandler = new Handler();	
						Runnable resentCmdRunnable = new Runnable() {
							public void run() {
								connection.loadEngineInfoFromAlias(selectedList.get(0));
							}
						};
						mHandler.postDelayed(resentCmdRunnable, 410);
					}
				});
			}

			
		}
		
		
		
	}

	/**
	 * Maps mask bits to motors: 1 to 0, 2 to 1, 4 to 3, 8 to 4 and 16 to 5. For example mask 13
	 * (1+4+8) enables motors 0, 3 and 4 and disables 5; motor 1's flag is only ever set here,
	 * never cleared.
	 */
	private void setEnginesActive() {

		Log.d("LATTOCONNECTION DELEGATE", "****************** SETENGINES "+ avabileEngines);
		if (isDemoMode)avabileEngines = 31; // demo mode: all five motor bits set
		if ((avabileEngines & 1) == 1){
			systemStatus.setMotorEnabled(0, true);
			systemDisplayView.parts[0].setEnabled(true);
		}else {
			systemStatus.setMotorEnabled(0, false);
			systemDisplayView.parts[0].setEnabled(false);
		}
		if ((avabileEngines & 2) == 2){
			systemStatus.setMotorEnabled(1, true);
		}
		if ((avabileEngines & 4) == 4){
			systemStatus.setMotorEnabled(3, true);
			systemDisplayView.parts[3].setEnabled(true);
		}else{
			systemStatus.setMotorEnabled(3, false);
		}
		if ((avabileEngines & 8) == 8){
			systemStatus.setMotorEnabled(4, true);
			systemDisplayView.parts[4].setEnabled(true);
		}else{
			systemStatus.setMotorEnabled(4, false);
		}
		if ((avabileEngines & 0x10) == 16){
			systemStatus.setMotorEnabled(5, true);
			systemDisplayView.parts[5].setEnabled(true);
		}else{
			systemStatus.setMotorEnabled(5, false);
		}

		systemDisplayView.activateMotors(systemStatus);
		systemDisplayView.enableTouches();
		
	}

	/**
	 * Info for any alias other than the first selected one is ignored. It is stored even while
	 * moveParts is false, so Reset and Apply snapshot the newest values while the diagram stays
	 * still.
	 */
	@Override
	public void receivedEngineInfoForAlias(String actualAlias, JSONArray engineInfo) {
		Log.d(this.getClass().getName(),"receivedEngineInfoForAlias:" + actualAlias);
		if (selectedList.size() > 0){
			if (selectedList.get(0).equals(actualAlias)){
				this.jArrayEngineInfo = engineInfo;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (moveParts){
							systemDisplayView.setAllPartsRotation(jArrayEngineInfo);
						}
					}
				});
				
			}
		}
		
	}

	@Override
	public void receivedLampInfoForAlias(String actualAlias, JSONArray lampInfo) {
		
	}

	@Override
	public void receivedHeadingInfoForAlias(String alias, JSONArray heading) {
		
	}

	@Override
	public void receivedAliasListGID(JSONArray aliasListGID) {
				
	}

	@Override
	public void receivedPowerSocketInfoForAlias(String alias, JSONArray powerSocketInfo) {

	}

	@Override
	public void receivedInitSuccess() {

	}

	
	
}
