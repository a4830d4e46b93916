/*
 * Shows a control screen that sets a level from 0 to 6, an on/off state and a sleep timer, either
 * for lamps or for heating depending on isLight, and sends these values to the gateway aliases
 * chosen in preferences. onCreateView creates the LattoConnect, reads the selected alias list and
 * wires the touch and click handlers. onResume schedules the connect, and onPause drops it. Once
 * connected, info for the first selected alias is requested, and the matching received-info
 * callback passes it to setData, which updates the fields and redraws through setImgs. User input
 * changes the same fields, redraws, and sendDataToGateway pushes the values to every selected
 * alias.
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

public class FragmentControlLight  extends CustomFragment implements LattoConnectionListenerInterface{

    /**
     * Created in onCreateView and used by onResume, onPause and every handler, so the view must be
     * created before any of them runs; this fragment is passed as its listener, so the gateway
     * callbacks below arrive here.
     */
    private		LattoConnect connection;
    /**
     * 0 draws the empty bar, and 1 to 6 draw that many bars; setImgs clamps anything above 6 down
     * to 6.
     */
    private		int level;
    /**
     * Timer value in minutes: the picker gives even values from 0 to 60, and for heating a 0 is
     * stored as 1.
     */
    private		int timer;
    /**
     * When false, the level is kept but sendDataToGateway sends 0 in its place, so switching back
     * on restores the old level.
     */
    private		boolean isOn;
    /**
     * Selects lamp or heating for the images, labels, timer texts, memory type id and which
     * gateway calls are made.
     */
    private		boolean isLight=true;

    /**
     * Aliases from preferences: commands go to every entry, but only the info of index 0 drives
     * the display.
     */
    private		ArrayList<String> selectedList;

    //GUI Stuff
    private ImageView 	imgKind;
    private ImageView 	imgDec;
    private ImageView 	imgInc;
    private ImageView 	imgLevel;
    private ImageView  	imgOnOff;
    private TextView 	kindTextView;
    private TextView 	levelTextView;
    private ImageButton memoryBtn;
    private EditText 	memoryNameInput;


    private Button buttonPickTimer;
    // Runs the delayed connect, so that onPause can drop it while it is pending.
    private final Handler mHandler = new Handler();

    /**
     * The socket address is taken from the connection's own stored settings, read with this
     * fragment passed in.
     */
    private void connect() {
        connection.connectToSocketUri(connection.getSocketUri(this));
    }

    @Override
    public void onResume()  {
        super.onResume();
        // The connection is opened only when none exists. connect() is posted to run 200 ms later
        // instead of being called inline. The Handler is bound to the thread that made the fragment.
        if(connection.status == LattoConnect.ConnectingStatus.noConnection)
        {

            Runnable resentCmdRunnable = new Runnable() {
                public void run() {
                    connect();
                }
            };
            mHandler.postDelayed(resentCmdRunnable, 200);


        }
        connection.setBluetoothDelegate();
        selectedList = connection.getPrefSelectedAliasList(this);

    }

    @Override
    public void onPause()  {
        super.onPause();
        // Pairs with onResume: any open connection, or its pending connect, is dropped while the
        // fragment is paused and reopened on resume.
        mHandler.removeCallbacksAndMessages(null);
        if( connection.status != LattoConnect.ConnectingStatus.noConnection)
        {
            connection.disconnect();
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_control_light, container, false);

        this.imgKind =	   		 (ImageView)    view.findViewById(R.id.img1);
        this.imgDec = 		 (ImageView)    view.findViewById(R.id.imgDec);
        this.imgInc =		 (ImageView)    view.findViewById(R.id.imgInc);
        this.imgLevel =      (ImageView)    view.findViewById(R.id.imgLevel);
        this.imgOnOff = 	 (ImageView)    view.findViewById(R.id.indicatorLight);
        this.kindTextView = (TextView) 		view.findViewById(R.id.kindTextView);
        this.levelTextView = (TextView)      view.findViewById(R.id.levelTextView);
        this.memoryBtn =     (ImageButton) 	view.findViewById(R.id.button_memory);

        // A new connection is made each time the view is created, and the alias list is read here
        // so it exists before the first callback.
        connection = new LattoConnect(getSherlockActivity(), this.getSherlockActivity().getApplicationContext(),this);
        selectedList 	= connection.getPrefSelectedAliasList(this);

        //Disable roll over for all views
        view.setOnTouchListener(new View.OnTouchListener() {  public boolean onTouch(View v, MotionEvent event) {return true; }});

        // For heating, the images and labels are swapped to the heating set; the lamp set is the
        // layout default.
        if (!isLight) {
            imgKind.setImageResource(R.drawable.clima_big);
            imgDec.setImageResource(R.drawable.clima_small);
            imgInc.setImageResource(R.drawable.clima_big);
            this.kindTextView.setText(getActivity().getString(R.string.Heizung));
            this.levelTextView.setText(getActivity().getString(R.string.Stufe));
        }

        // Must be found before initListners runs, because that method attaches the timer-picker
        // handler to it.
        buttonPickTimer = (Button) view.findViewById(R.id.buttonPickTimer);
        initListners();

        return view;
    }

    /**
     * Redraws the whole state from the fields. Example: a level of 9 is clamped to 6 and shows
     * bar_6, while 0 or a negative level shows bar_0.
     */
    private void setImgs() {
        level = level <= 6 ? level : 6;
        switch (level) {
            case 1:        this.imgLevel.setImageResource(R.drawable.bar_1); break;
            case 2:        this.imgLevel.setImageResource(R.drawable.bar_2); break;
            case 3:        this.imgLevel.setImageResource(R.drawable.bar_3); break;
            case 4:        this.imgLevel.setImageResource(R.drawable.bar_4); break;
            case 5:        this.imgLevel.setImageResource(R.drawable.bar_5); break;
            case 6:        this.imgLevel.setImageResource(R.drawable.bar_6); break;
            default:        this.imgLevel.setImageResource(R.drawable.bar_0); break;
        }

        if (isOn) { this.imgOnOff.setImageResource(R.drawable.button_indicator_an); }
        else 	  { this.imgOnOff.setImageResource(R.drawable.button_indicator_aus); }

        // Because && binds tighter than ||, lamps show the "off" label for a timer of 0 or above
        // 60, and heating shows "1 min" for 0; for example, 30 becomes "30 min".
        String timer_String = timer + " " + getActivity().getString(R.string.min);
        if (isLight && timer==0 || isLight && timer>60  )  { timer_String = getActivity().getString(R.string.timer_aus); }
        if (!isLight && timer==0 )  { timer_String = "1 " + getActivity().getString(R.string.min); }

        buttonPickTimer.setText( timer_String);
    }


    /**
     * Stores the current setting as a new entry [name, typeID, "1", level, timer] in the memory
     * array from preferences and writes the whole array back.
     */
    private void saveMemory() {
        String memoName =  memoryNameInput.getText().toString();
        JSONArray memoryArray =  connection.getMemoryPref(this);
        String typeID = "53" ;
        if (isLight) {typeID = "17" ;}
        //set standart memo  name
        int count = 1;
        // With no name typed, a default is built from the type label plus one more than the number
        // of saved entries whose index 1 equals typeID; for example, two such entries give
        // "<label> 3". Malformed entries are logged and not counted.
        if (memoryNameInput.length() <= 0) {
            for (int i = 0; memoryArray.length() > i; i++) {
                try {
                    if (typeID.equals((memoryArray.getJSONArray(i)).getString(1))) {
                        count++;
                    }
                } catch (JSONException e) {  e.printStackTrace(); }
            }
            if (isLight) {
                memoName = getActivity().getString(R.string.Licht);
            } else {
                memoName = getActivity().getString(R.string.Heizung);
            }
            memoName = memoName + " " + count;
        }

        // Nothing is saved unless the level is between 1 and 6, the same range showMemDialog
        // checks.
        if (level > 0 && level < 7){
            JSONArray dataArray = new JSONArray();
            dataArray.put(memoName);
            dataArray.put(typeID);
            dataArray.put("1");
            dataArray.put(level+"");
            dataArray.put(timer+"");
            memoryArray.put(dataArray);
            connection.saveMemoryToPref(memoryArray, this);
        }
    }


    /**
     * Offers saving only for levels 1 to 6. A fresh EditText is kept in the field so saveMemory
     * can read the typed name, and Cancel just closes the dialog.
     */
    private void showMemDialog() {
        if (level>0 && level<7 ) {
            memoryNameInput = new EditText(getSherlockActivity());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_memory_name).setPositiveButton(R.string.Speichern, new DialogInterface.OnClickListener() { public void onClick(DialogInterface arg0, int arg1) {saveMemory();}})
                    .setNegativeButton(R.string.Abbruch, new DialogInterface.OnClickListener() {        public void onClick(DialogInterface dialog, int id) {       } }).setView(memoryNameInput);
            builder.show();
        }
    }

    private void initListners() {
        this.memoryBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {showMemDialog();} });

        // Tapping the indicator flips the on state, then redraws and sends at once.
        this.imgOnOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isOn = !isOn;
                setImgs();
                sendDataToGateway();
            }
        });

        // Splits the bar's width into six equal slots; the width is divided as an int before
        // becoming a float. Example: width 600 gives slots of 100, and a touch at x 250 gives
        // 250/100+1 = 3.5, which becomes level 3. Touches past the right edge are capped at 6.
        // Every move redraws, but only ACTION_UP sends, so dragging makes one gateway call.
        // Touching also switches the device on.
        this.imgLevel.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch (View v, MotionEvent e) {
                float teil = v.getWidth() / 6;
                int pos =   (int) (e.getX() / teil +1);
                isOn = true;
                level = pos>6 ? 6: pos;
                setImgs();
                if (e.getAction() == android.view.MotionEvent.ACTION_UP) {
                    sendDataToGateway();
                }
                return true;
            }
        });

        // Builds 31 choices, where choice i means i*2 minutes (0 to 60). Choice 0 reads "off" for
        // lamps and "1 min" for heating.
        this.buttonPickTimer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                List<String> listItems = new ArrayList<String>();

                for (int i=0; i<31;i++) {
                    String t = i*2 +" "+ getActivity().getString(R.string.min);
                    if (isLight && i==0)  		{ t = getActivity().getString(R.string.timer_aus); }
                    if (!isLight && i==0 )  	{ t = "1 " + getActivity().getString(R.string.min); }
                    listItems.add(t);
                }

                final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
                builder.setTitle(R.string.SleepTimer).setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Example: choice 15 gives 30 minutes. For heating, choice 0 is stored as
                        // 1 to match its "1 min" label.
                        timer = item*2;
                        if(timer==0 && !isLight) 		{ timer = 1; }
                        setImgs();
                        sendDataToGateway();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Callbacks left empty here are events this screen does not react to.
     */
    @Override
    public void gatewaySearchFinishedWithServices(ArrayList<Service> services) {};
    @Override
    public void connectionToGatewayFailed() {};
    /**
     * Only the first selected alias is queried, and an empty list queries nothing.
     */
    @Override
    public void connectionToGatewaySuccess() {
        if (selectedList.size( ) > 0) {
            if (isLight) { connection.loadLampInfoFromAlias(selectedList.get(0));     }
            else 		 { connection.loadHeadingInfoFromAlias(selectedList.get(0));   }
        }
    };
    @Override
    public void connectionToGatewayDisconnect() {};
    @Override
    public void receivedAliasList(JSONArray result) {};
    @Override
    public void teachinSuccess() {};
    @Override
    public void teachinFailed() {};
    @Override
    public void receivedBedInfoForAlias(String alias, final JSONArray result) {};
    @Override
    public void receivedEngineInfoForAlias(String alias, final JSONArray result) {};

    /**
     * Expects index 1 to hold the on flag (1 means on), index 2 the level and index 3 the timer. A
     * JSONException stops at the failing field and leaves the earlier ones set. The redraw runs
     * anyway and is posted to the UI thread, because setImgs touches views.
     */
    private void setData(final JSONArray data) {
        try {

            if (data.getInt(1) == 1) {
                isOn = true;
            } else {
                isOn = false;
            }
            level = data.getInt(2);
            timer = data.getInt(3);

        } catch (JSONException e) { e.printStackTrace(); }

        getSherlockActivity().runOnUiThread(new Runnable() { public void run() { setImgs(); } });

    }

    /**
     * Info is applied only when it belongs to the first selected alias and this screen is in lamp
     * mode; replies for other aliases are ignored.
     */
    @Override
    public void receivedLampInfoForAlias(String alias, final JSONArray result) {
        if (selectedList.size( ) > 0) {
            if (alias.equals(selectedList.get(0)) && isLight) {setData(result);}
        }
    };
    /**
     * Same filter as the lamp callback, for heating mode.
     */
    @Override
    public void receivedHeadingInfoForAlias(String alias, final JSONArray result) {
        if (selectedList.size( ) > 0) {
            if (alias.equals(selectedList.get(0)) && !isLight) { setData(result); }
        }
    };

    /**
     * Sends the same level (0 when off) and timer to each selected alias; an empty list sends
     * nothing. For lamps, info is requested back after each set, and the reply updates the display
     * only for the first alias.
     */
    private void sendDataToGateway() {
        int l;
        for  (int i = 0 ; selectedList.size()>i ; i++) {
            if (!isOn)		{ l = 0; } else { l = level; }
            if (isLight) 	{ connection.setLampForAlias(selectedList.get(i), l,timer); connection.loadLampInfoFromAlias(selectedList.get(i));}
            else			{ connection.setKlimaForAlias(selectedList.get(i), l,timer);  }
        }
    };

    @Override
    public void receivedAliasListGID(JSONArray result) {};
    @Override
    public void receivedPowerSocketInfoForAlias(String alias, JSONArray result){};
    @Override
    public void receivedInitSuccess() {};

}
