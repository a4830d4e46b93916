/*
 * Controls the heating, or the lamp when isLight is set, of the aliases saved as selected by the
 * setup screen. The fragment connects when it resumes and asks for the state of the first selected
 * alias. It takes the on/off state, level and timer from the reply and draws them. Touching the
 * on/off indicator, the level bar or the timer list changes those fields, redraws, and sends the
 * same value to every selected alias. The current level and timer can also be saved as a named
 * memory entry in the preferences.
 */
package de.quataro.lattoflex.lattoflex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.lattoconnect.LattoConnectionListenerInterface;
import de.quataro.lattoconnect.Service;
import de.quataro.ui.CustomFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentControlKlima extends CustomFragment implements LattoConnectionListenerInterface {
	
	/**
	 * Sleep timer in minutes, taken from the device reply or from the timer list (0 to 60 in steps
	 * of 2; heating uses 1 in place of 0).
	 */
	private int timer;
	/**
	 * Level from 0 to 6; setImgs caps higher values at 6, and 0 or less is drawn as the empty bar.
	 */
	private int level;
	private boolean isOn;
	/**
	 * Chooses lamp or heating commands, memory kind and timer labels; it starts as false, so
	 * heating is the default.
	 */
	private boolean isLight=false;
	/**
	 * Aliases to control; all of them receive commands, but only the first is asked for its state
	 * and can update the display.
	 */
	private ArrayList<String> selectedList;
	
	private LattoConnect connection;
	private ImageView imgKind;
	private ImageView imgInc;
	private ImageView imgDec;
	private ImageView imgOnOff;
	private ImageView imgLevel;
	private TextView kindTextView;
	private TextView levelTextView;
	private EditText memoryNameInput;
	private ImageButton memoryBtn;

	private Button buttonPickTimer;
	// Runs the delayed connect, so that onPause can drop it while it is pending.
	private final Handler mHandler = new Handler();

	private void connect() 
	{
		connection.connectToSocketUri(connection.getSocketUri(this));
	}

	public void onResume()
	{
		super.onResume();
		// The connect is posted 200 ms later and only when there is no connection; onPause removes
		// it if the screen goes away first.
		if( connection.status == LattoConnect.ConnectingStatus.noConnection)
		{
			Runnable resentCmdRunnable = new Runnable() {
				public void run() {
					connect();
				}
			};
			mHandler.postDelayed(resentCmdRunnable, 200);
			
		}
		connection.setBluetoothDelegate();
		
		// Reloaded on each resume, so a selection changed while this screen was away is used.
		selectedList=connection.getPrefSelectedAliasList(this);
		
	}
	
	/**
	 * Paired with onResume: the connection, or its pending connect, is released while the screen
	 * is not visible.
	 */
	public void onPause()
	{
		super.onPause();
		mHandler.removeCallbacksAndMessages(null);
		if (connection.status != LattoConnect.ConnectingStatus.noConnection)
			connection.disconnect();
	}
	
	
	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
		{
		    View view = inflater.inflate(R.layout.fragment_control_light, container, false);
		    imgKind = (ImageView) view.findViewById(R.id.img1);
		    imgDec= (ImageView) view.findViewById(R.id.imgDec);
		    imgInc = (ImageView) view.findViewById(R.id.imgInc);
		    imgLevel = (ImageView) view.findViewById(R.id.imgLevel);
		    imgOnOff =(ImageView) view.findViewById(R.id.indicatorLight);
		    kindTextView = (TextView) view.findViewById(R.id.kindTextView);
		    levelTextView = (TextView) view.findViewById(R.id.levelTextView);
		    memoryBtn = (ImageButton) view.findViewById(R.id.button_memory);
		   
		    connection = new LattoConnect(this.getSherlockActivity(), this.getSherlockActivity().getApplicationContext(), this);
		    selectedList=connection.getPrefSelectedAliasList(this);
		    
		    view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return true;
				}
			});
		    
		  // The light layout is reused, and its images and labels are swapped for heating ones
		  // when isLight is false.
		  if (!isLight) {
				imgKind.setImageResource(R.drawable.clima_big);
				imgDec.setImageResource(R.drawable.clima_small);
				imgInc.setImageResource(R.drawable.clima_big);
				kindTextView.setText(getSherlockActivity().getString(R.string.Heizung));
				levelTextView.setText(getSherlockActivity().getString(R.string.Stufe));
			}

		  buttonPickTimer = (Button) view.findViewById(R.id.buttonPickTimer);
		  initListners();

		  return view;
		}

	private void setImgs() {

		level=level<=6 ? level:6;
		
		switch (level) {
		case 1:
			imgLevel.setImageResource(R.drawable.bar_1);
			break;
		case 2:
			imgLevel.setImageResource(R.drawable.bar_2);
			break;
		case 3:
			imgLevel.setImageResource(R.drawable.bar_3);
			break;
		case 4:
			imgLevel.setImageResource(R.drawable.bar_4);
			break;
		case 5:
			imgLevel.setImageResource(R.drawable.bar_5);
			break;
		case 6:
			imgLevel.setImageResource(R.drawable.bar_6);
			break;
		default:
			imgLevel.setImageResource(R.drawable.bar_0);
				break;
		}

		if (isOn) {
			imgOnOff.setImageResource(R.drawable.button_indicator_an);
		} else {
			imgOnOff.setImageResource(R.drawable.button_indicator_aus);
		}
		
		String str = timer  + " "+getSherlockActivity().getString(R.string.min);
		// Light shows off for 0 or for more than 60 minutes. Heating has no off entry, so 0 is
		// shown as 1 minute, matching the first timer choice.
		if( (isLight && timer==0)  || (isLight && timer>60))
		{
			str = getSherlockActivity().getString(R.string.timer_aus);  
		}
		if( !isLight && timer==0 )
			str = "1 "+getSherlockActivity().getString(R.string.min);
		buttonPickTimer.setText(str);
	}
	
	private void saveMemory()
	{
		String name = memoryNameInput.getText().toString();
		JSONArray mem = connection.getMemoryPref(this);
		// Kind code stored in each entry; it also decides which existing entries count toward the
		// default name.
		String kind = "53";
		int index = 1;
		if( isLight )
			kind="17";
		
		// With no name typed, entries of the same kind are counted. For example, two heating
		// entries give the name Heizung 3.
		if( memoryNameInput.length() <= 0 )
		{
			for( int i=0; mem.length()> i; i++)
			{
				try {
					if( kind.equals(mem.getJSONArray(i).getString(1)) )
						index++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			name="";
			if( isLight )
				name = getSherlockActivity().getString(R.string.Licht);
			else
				name = getSherlockActivity().getString(R.string.Heizung);
			
			name= name + " " + index;
		}
		
		// The entry is saved only for a level from 1 to 6; otherwise the typed name is dropped.
		if( level>0 && level<7)
		{
			JSONArray memNew = new JSONArray();
			memNew.put(name); // NAME at index 0
		    memNew.put(kind); // KIND at index 1
		    memNew.put("1");
		    memNew.put(""+level);
		    memNew.put(""+timer); // TIMER at index 4
			mem.put(memNew);
			connection.saveMemoryToPref(mem, this);
		}
	}
	
	private void showMemDialog() {
	
			// At level 0 the memory button does nothing, so a memory always holds a real level.
			if( level>0 && level<7)
			{
			memoryNameInput = new EditText(getSherlockActivity());
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getSherlockActivity());

			builder.setTitle(R.string.dialog_memory_name)
					.setPositiveButton(R.string.Speichern,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									saveMemory();
								}
							}).setNegativeButton(R.string.Abbruch,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
			builder.setView(memoryNameInput);
			builder.show();
			}
	}

	private void initListners() 
	{
		memoryBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showMemDialog();
			}
		});

		imgOnOff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isOn = !isOn;
					setImgs();
					sendDataToGateway();
				}
			});

		imgLevel.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// The bar is cut into six equal parts. With a width of 600, each part is 100,
					// so a touch at x 250 gives 250/100+1 = 3.5, cast to level 3; x 600 gives 7,
					// which is capped to 6.
					float teil = v.getWidth() / 6;
					int onStep = (int) (event.getX() / teil + 1);
					isOn = true;
					level=onStep > 6 ? 6  : onStep;
					setImgs();
					// The bar is redrawn on every move, but a command is sent only when the finger
					// lifts, once per gesture.
					if (event.getAction() == MotionEvent.ACTION_UP) {					
						sendDataToGateway();
					}
					return true;
				}
			});
		
		buttonPickTimer.setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View v)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
	
						List<String> listItems = new ArrayList<String>();
						// 31 entries with entry i standing for i*2 minutes; entry 0 is labeled off
						// for light and 1 min for heating.
						for( int i=0; 31 > i; i++)
						{
							 String str= (i*2) + " "+getSherlockActivity().getString(R.string.min);
							 if( isLight && i==0 )
								 str= getSherlockActivity().getString(R.string.timer_aus);
							 if( !isLight && i==0 )
								 str= "1 " + getSherlockActivity().getString(R.string.min);
							 listItems.add(str);
						}
						CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
	
						builder.setTitle(R.string.SleepTimer).setItems(items,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) 
									{
										// The position becomes the minutes: entry 5 gives 10.
										// Entry 0 gives 1 for heating, so heating never sends a
										// zero timer.
										timer=(which)*2;
										if( timer==0 && !isLight )
											timer=1;
										setImgs();
										sendDataToGateway();
									}
									
								});
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
	}

	@Override
	public void gatewaySearchFinishedWithServices(ArrayList<Service> services) 
	{
	}

	@Override
	public void connectionToGatewayFailed() 
	{
	}

	@Override
	public void connectionToGatewaySuccess() 
	{
		// Only the first selected alias is queried; its reply arrives in receivedLampInfoForAlias
		// or receivedHeadingInfoForAlias.
		if( selectedList.size() > 0 )
		{
			if( isLight )
				connection.loadLampInfoFromAlias(selectedList.get(0));
			else
				connection.loadHeadingInfoFromAlias(selectedList.get(0));
		}
	}
	
	@Override
	public void connectionToGatewayDisconnect() 
	{
	}

	@Override
	public void receivedAliasList(JSONArray list) 
	{
	}

	@Override
	public void teachinSuccess() 
	{
	}

	@Override
	public void teachinFailed() 
	{
	}

	@Override
	public void receivedBedInfoForAlias(String alias, JSONArray args) {
	}

	@Override
	public void receivedEngineInfoForAlias(String alias, JSONArray args) {
	}
	
	private void setData(JSONArray args)
	{
		try {
			// The reply holds the on flag at index 1 (1 means on), the level at 2 and the timer at
			// 3. If parsing fails, values read before the failure are kept and the screen still
			// redraws.
			if( args.getInt(1)== 1 )
				isOn=true;
			else
				isOn=false;
			
			level=args.getInt(2);
			timer=args.getInt(3);
			
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		// Redraws through runOnUiThread, so the views change only on the main thread.
		this.getSherlockActivity().runOnUiThread(new Runnable() {
			public void run() {
				setImgs();
			}
		});
		
	}

	@Override
	public void receivedLampInfoForAlias(String alias, JSONArray args) {
	
		// Replies for other aliases, or of the wrong kind, are ignored, so the display follows
		// only the first selected alias.
		if( selectedList.size() > 0 && alias.equals(selectedList.get(0)) && isLight )
			setData(args);	
	}

	@Override
	public void receivedHeadingInfoForAlias(String alias, JSONArray args) {
		if( selectedList.size() > 0 && alias.equals(selectedList.get(0)) && !isLight )
			setData(args);	
	}

	private void sendDataToGateway() {

		for( int i=0; selectedList.size() > i; i++)
		{
			// Off is sent as level 0; the stored level is kept, so switching on again restores it.
			int value = !isOn ? 0 : level;
			if( isLight )
				connection.setLampForAlias(selectedList.get(i),value,timer);
			else
				{
				connection.setKlimaForAlias(selectedList.get(i),value,timer);
				// After each heating command the state is requested again, and the reply for the
				// first alias redraws the screen.
				connection.loadHeadingInfoFromAlias(selectedList.get(i));
				}
		}
	}

	@Override
	public void receivedAliasListGID(JSONArray list) 
	{
	}

	@Override
	public void receivedPowerSocketInfoForAlias(String alias, JSONArray args) {
	}

	@Override
	public void receivedInitSuccess() 
	{
	}

}
