/*
 * Lists the power-socket aliases stored in the "LattoflexPref" preferences, each with an on or off
 * indicator, and switches a socket when its row is clicked. On resume the fragment creates its
 * LattoConnect once, rereads the alias list, shows a timed progress dialog and, if there is no
 * connection, posts a connect. When the gateway reports success, one request per alias is posted
 * at 300 ms steps; each request takes the alias at the shared listPosIndex and then advances it.
 * Replies are stored in onOffList by alias, and the list is rebuilt on the UI thread. A click
 * sends the opposite level and starts a new load round.
 */
package de.quataro.lattoflex.lattoflex;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.lattoconnect.LattoConnectionListenerInterface;
import de.quataro.lattoconnect.Service;
import de.quataro.ui.CustomDialogs;
import de.quataro.ui.CustomListViewItemDataRepository;
import de.quataro.ui.DefaultListFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to display list of power sockets. That captures and sends the command to switch off / on the socket
 *
 */
public class FragmentPowerSockets extends DefaultListFragment implements LattoConnectionListenerInterface {
    /**
     * Created on the first resume and kept across pauses. This fragment is its listener, so
     * gateway events come back through the callbacks below.
     */
    public LattoConnect connection;
    /**
     * Alias names. The list is reread from preferences on every resume, and its indices are the
     * ones that listPosIndex and the click position refer to.
     */
    public JSONArray powerSocketList;
    /**
     * Index of the next alias to request in the current load round. It is reset to 0 when a round
     * starts and when a round runs past the end.
     */
    private int listPosIndex;
    /**
     * Maps each alias to its last reply array, in which element 1 greater than 0 means on. It is
     * replaced by an empty object at each round start, so rows show off until their reply arrives.
     */
    private JSONObject onOffList;
    private boolean isLoadingSockeInfos;
    private CustomDialogs dialogs;
    private final int kAddDelayTime = 200;
    /**
     * Set after a connect request and cleared only in onPause, so a second connect before then
     * does nothing.
     */
    private boolean connected;
    // Runs the delayed connect and socket loads, so that onPause can drop the pending ones.
    private final Handler mHandler = new Handler();

    /**
     * The socket is opened only while the flag is false. The flag is then set whatever the status
     * turns out to be.
     */
    private void connect() {
        if (!connected) {
            connection.connectToSocketUri(connection.getSocketUri(getSherlockActivity().getSharedPreferences("LattoflexPref", Context.MODE_PRIVATE)));
        }
        connected = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (dialogs == null) {
            dialogs = new CustomDialogs(getSherlockActivity());
        }
            Log.d(getClass().getName(), "!!!!! ON RESUME MEM !!!!");
            // The connection is null only on the first resume, which is also the only point where
            // onOffList and the round state are first set.
            if (connection == null) {
            connection = new LattoConnect(this);
            onOffList = new JSONObject();
            isLoadingSockeInfos = false;
            listPosIndex = 0;
        }
        // Rereading the list here means a later getDataRepository or progress-dialog timing uses
        // the current stored list.
        powerSocketList = connection.getPowerSocketsAliasList(getSherlockActivity().getSharedPreferences("LattoflexPref", Context.MODE_PRIVATE));

        showProgressDialog();



        // The connect goes through mHandler, so a pause within the 100 ms delay cancels it.
        if (connection.status == LattoConnect.ConnectingStatus.noConnection) {
            Runnable resentCmdRunnable = new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            };
            mHandler.postDelayed(resentCmdRunnable, 100L);
        }
    }

    /**
     * The dialog stays up for (list length + 1) × 300 ms, so three aliases give 1200 ms. It uses
     * its own local Handler, so onPause does not cancel the close. Both dialogs and
     * powerSocketList must be set first.
     */
    private void showProgressDialog() {
        dialogs.showProgressDialog();
        Handler mHandler = new Handler();
        Runnable resentCmdRunnable = new Runnable() {
            @Override
            public void run() {
                dialogs.closeProgressDialog();

            }
        };
        mHandler.postDelayed(resentCmdRunnable, (powerSocketList.length() + 1) * 300);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the pending connect and loads and clearing both flags lets the next resume
        // connect and start a fresh load round.
        mHandler.removeCallbacksAndMessages(null);
        if (connection.status != LattoConnect.ConnectingStatus.noConnection) {
            connection.disconnect();
        }
        connected = false;
        isLoadingSockeInfos = false;
    }

    /**
     * A row shows on only when its alias has a reply with at least two elements and element 1 is
     * greater than 0. A missing or short reply shows off, and an alias whose lookup throws is
     * logged and left out.
     */
    @Override
    protected CustomListViewItemDataRepository getDataRepository() {
        // Only the first build, from onCreateView, comes before any resume has read the list.
        if (powerSocketList == null) {
            onResume();
        }
        Log.d(getClass().getName(), "powerSocketList:" + powerSocketList);
        CustomListViewItemDataRepository repository = new CustomListViewItemDataRepository();
        int picID;
        for (int i = 0; powerSocketList.length() > i; i++) {
            try {
                // optJSONArray gives null for an alias that has no reply yet in this round.
                JSONArray data = onOffList.optJSONArray(powerSocketList.getString(i));
                if (data != null && data.length() > 1 && data.getInt(1) > 0) {
                    picID = R.drawable.button_indicator_an;
                }
                else {
                    picID = R.drawable.button_indicator_aus;
                }
                repository.addItem(powerSocketList.getString(i), picID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return repository;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        showProgressDialog();
        JSONArray data;
        try {
            // Position 1 maps to the first alias. If the alias has no stored reply, getJSONArray
            // throws, nothing is sent, and the reload below still runs.
            String alias = powerSocketList.getString(position - 1);
            Log.d(FragmentInfoMenu.class.getName(), "Item clicked: " + position + " Alias:" + alias + " onOffList:" + onOffList);
            data = onOffList.getJSONArray(alias);
            int level;
            // Toggles the socket: a current level above 0 sends 0, and anything else sends 1.
            if (data.getInt(1) > 0) {
                level = 0;
            } else {
                level = 1;
            }
            connection.setPowerSocketForAlias(alias, level);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Resets the round state and posts a fresh load 100 ms later, so the indicators reflect
        // the switch command.
        getSherlockActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
            listPosIndex = 0;
            isLoadingSockeInfos = false;
            Runnable resentCmdRunnable = new Runnable() {
                @Override
                public void run() {
                    startLoadPowerSocketInfo();
                }
            };

            mHandler.postDelayed(resentCmdRunnable, 100L);
        }
         });
    }

    @Override
    protected int getMainLayout() {
        return R.layout.fragment_power_sockets;
    }

    @Override
    protected int getListViewItemLayout() {
        return R.layout.listview_item_power_sockets;
    }

    @Override
    public void gatewaySearchFinishedWithServices(ArrayList<Service> services) {

    }

    @Override
    public void connectionToGatewayFailed() {

    }

    @Override
    public void connectionToGatewaySuccess() {
        // The flag keeps a repeated success callback from starting a second overlapping load
        // round. Each round starts at the first socket.
        if (!isLoadingSockeInfos) {
            isLoadingSockeInfos = true;
            listPosIndex = 0;
            Log.d(getClass().getName(), "connectionToGatewaySuccess:" + powerSocketList);
            startLoadPowerSocketInfo();
        }
    }

    /**
     * Clears all stored replies, then posts one load per alias at (i + 1) × 300 ms; three aliases
     * fire at 300, 600 and 900 ms. The posts carry no index. Each run reads and advances
     * listPosIndex, so the k-th run requests the k-th alias.
     */
    private void startLoadPowerSocketInfo() {
        onOffList = new JSONObject();
        getSherlockActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; powerSocketList.length() > i; i++) {
                    Runnable resentCmdRunnable = new Runnable() {
                        @Override
                        public void run() {
                            loadPowerSocketInfo();
                        }
                    };

                    mHandler.postDelayed(resentCmdRunnable, (i + 1) * 300);
                }

            }
        });
    }

    /**
     * Each call requests the current alias and advances the index even when reading the name
     * fails. A call made once the index is past the end resets the index and clears the loading
     * flag instead of requesting anything.
     */
    private void loadPowerSocketInfo() {
        if (listPosIndex < powerSocketList.length()) {
            try {
                Log.d(getClass().getName(), "loadPowerSocketInfo:" + powerSocketList.getString(listPosIndex) + " listPos:" + listPosIndex);
                connection.loadPowerSocketInfoFromAlias(powerSocketList.getString(listPosIndex));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listPosIndex++;
        } else {
            listPosIndex = 0;
            isLoadingSockeInfos = false;
        }
    }

    @Override
    public void connectionToGatewayDisconnect() {

    }

    @Override
    public void receivedAliasList(JSONArray list) {

    }

    @Override
    public void receivedAliasListGID(JSONArray list) {

    }

    @Override
    public void teachinSuccess() {

    }

    @Override
    public void teachinFailed() {

    }

    @Override
    public void receivedInitSuccess() {

    }

    @Override
    public void receivedBedInfoForAlias(String alias, JSONArray data) {

    }

    @Override
    public void receivedEngineInfoForAlias(String alias, JSONArray data) {

    }

    @Override
    public void receivedLampInfoForAlias(String alias, JSONArray data) {

    }

    @Override
    public void receivedHeadingInfoForAlias(String alias, JSONArray data) {

    }

    /**
     * A reply replaces any earlier one for the same alias. setData is then run on the UI thread so
     * the rows are rebuilt from the updated onOffList.
     */
    @Override
    public void receivedPowerSocketInfoForAlias(String alias, JSONArray data) {

        Log.d(getClass().getName(), "JSONArray:" + data + " alias:" + alias);
        try {
            onOffList.put(alias, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getSherlockActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setData();
            }
        });

    }
}
