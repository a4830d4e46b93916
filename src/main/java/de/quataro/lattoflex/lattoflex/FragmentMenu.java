/*
 * Shows the main control menu and drives a LattoConnect gateway connection, with this fragment as
 * that connection's listener. onCreateView creates the connection, reads the selected bed aliases
 * and shows only the motor and position-finder rows, with a demo motor title. onResume connects
 * when there is no connection, and onPause disconnects. When the connection succeeds, bed info is
 * requested for the first selected alias, and the power row appears if power-socket aliases exist.
 * When that bed info arrives it is stored in bedInfoArray, and setMenuItems then sets the real
 * motor title and decides from its entries 2 and 3 whether the light and heating rows are shown.
 */
package de.quataro.lattoflex.lattoflex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.lattoconnect.LattoConnectionListenerInterface;
import de.quataro.lattoconnect.Service;
import de.quataro.ui.CustomFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentMenu extends CustomFragment implements LattoConnectionListenerInterface {

    /**
     * Aliases read from preferences and read again on each resume; only the first one is ever
     * used, to request and accept bed info.
     */
    public ArrayList<String> selectedBeds;
    public ViewGroup menuItemMotor, menuItemLight, menuItemHeading, menuItemPositionFinder,
            menuItemPower;
    public TextView motorTitleTextView;
    /**
     * Stays empty until bed info for the first selected alias arrives; setMenuItems reads its
     * entries 2 and 3.
     */
    public JSONArray bedInfoArray;
    public LattoConnect connection;

    final String TAG = FragmentMenu.class.getName();

    @Override
    public void onResume() {
        super.onResume();
        Log.d(getClass().getName(), "onResume");
        // The connection already exists here because onCreateView runs before onResume; connecting
        // only from noConnection avoids opening a second connection on top of a live or pending
        // one.
        if (connection.status == LattoConnect.ConnectingStatus.noConnection) {
            Log.d(TAG, "connecting");
            connection.connectToSocketUri(connection.getSocketUri(this));
        }

        // Reading the selection again picks up changes made elsewhere while this screen was
        // paused, before the next success callback uses it.
        selectedBeds = connection.getPrefSelectedAliasList(this);
        connection.setBluetoothDelegate();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "#### ON PAUSE ######");
        // Any status other than noConnection is torn down, so the check in onResume finds
        // noConnection and connects again.
        if (connection.status != LattoConnect.ConnectingStatus.noConnection) {
            connection.disconnect();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splitview_menu, container, false);
        Log.d(getClass().getName(), "onCreateViewMenu");

        // Passing this fragment as the listener means the callback methods below are invoked by
        // this connection.
        connection = new LattoConnect(this.getSherlockActivity(), getSherlockActivity()
                .getApplicationContext(), this);
        selectedBeds = connection.getPrefSelectedAliasList(this);

        menuItemMotor = (ViewGroup) view.findViewById(R.id.menu_item_1);
        menuItemMotor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(FragmentMenu.class.getName(), "Menu item 1 clicked");
                startFragment(FragmentControlMotor.class.getName());
            }
        });
        motorTitleTextView = (TextView) view.findViewById(R.id.motorTitleTextView);
        // The demo title stays until bed info arrives and setMenuItems replaces it with the real
        // title.
        motorTitleTextView.setText(R.string.Motor_demo);

        // Starting with an empty array means setMenuItems, if run before bed info arrives, gets a
        // caught JSONException and compares both values as 0.
        bedInfoArray = new JSONArray();

        menuItemLight = (ViewGroup) view.findViewById(R.id.menu_item_2);
        menuItemLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(FragmentMenu.class.getName(), "Menu item 2 clicked");
                startFragment(FragmentControlLight.class.getName());
            }
        });

        menuItemHeading = (ViewGroup) view.findViewById(R.id.menu_item_3);
        menuItemHeading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(FragmentMenu.class.getName(), "Menu item 3 clicked");
                startFragment(FragmentControlKlima.class.getName());
            }
        });

        menuItemPower = (ViewGroup) view.findViewById(R.id.menu_item_4);
        menuItemPower.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.d(FragmentMenu.class.getName(), "Menu item 3 clicked");
                startFragment(FragmentPowerSockets.class.getName());
            }
        });

        menuItemPositionFinder = (ViewGroup) view.findViewById(R.id.menu_item_5);
        menuItemPositionFinder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(FragmentMenu.class.getName(), "Menu item 5 clicked");
                startFragment(FragmentPositionFinder.class.getName());
            }
        });

        // Initial state: the light and heating rows wait for bed info and the power row waits for
        // connection success.
        menuItemHeading.setVisibility(View.GONE);
        menuItemLight.setVisibility(View.GONE);
        menuItemPositionFinder.setVisibility(View.VISIBLE);
        menuItemPower.setVisibility(View.GONE);
        menuItemMotor.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Several listener callbacks here have empty bodies, so those events have no effect on this
     * menu.
     */
    @Override
    public void gatewaySearchFinishedWithServices(ArrayList<Service> services) {
    }

    @Override
    public void connectionToGatewayFailed() {
        Log.d(TAG, "Connection To Gateway FAILED!!!!!");
    }

    @Override
    public void connectionToGatewaySuccess() {
        Log.d(TAG, "Connection To Gateway Success");

        // An empty selection means no bed info is requested, so the light and heating rows keep
        // their initial hidden state.
        if (selectedBeds.size() > 0) {
            connection.loadBedInfoForAlias(selectedBeds.get(0));
        }

        if (connection.getPowerSocketsAliasList(this).length() > 0) {
            // The visibility change is posted to the UI thread, since views may only be changed
            // there and this callback comes from the connection.
            getSherlockActivity().runOnUiThread(new Runnable() {
                public void run() {
                    menuItemPower.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    @Override
    public void receivedEngineInfoForAlias(String alias, JSONArray engineJSONArray) {
    }

    @Override
    public void receivedAliasList(JSONArray aliasListJSONArray) {
    }

    @Override
    public void receivedLampInfoForAlias(String alias, JSONArray lampJSONArray) {
    }

    @Override
    public void receivedPowerSocketInfoForAlias(String alias, JSONArray socketJSONArray) {
    }

    @Override
    public void teachinSuccess() {
    }

    @Override
    public void teachinFailed() {
    }

    @Override
    public void connectionToGatewayDisconnect() {
    }

    @Override
    public void receivedHeadingInfoForAlias(String alias, JSONArray heatJSONArray) {
    }

    @Override
    public void receivedInitSuccess() {
    }

    @Override
    public void receivedAliasListGID(JSONArray aliasListJSONArray) {
    }

    /**
     * Must run on the UI thread because it changes views; receivedBedInfoForAlias calls it that
     * way. If entry 2 or 3 is missing, the JSONException is only printed and the missing value
     * stays 0 in the comparison below.
     */
    public void setMenuItems() {
        menuItemMotor.setVisibility(View.VISIBLE);
        menuItemPositionFinder.setVisibility(View.VISIBLE);
        motorTitleTextView.setText(R.string.Motor);

        int lampValue = 0, heatValue = 0;
        try {
            lampValue = this.bedInfoArray.getInt(2);
            heatValue = this.bedInfoArray.getInt(3);
        } catch (JSONException e1) {

            e1.printStackTrace();
        }
        // 6 marks an installed lamp, 49 an installed heating
        if (lampValue == connection.kHasLampInt) {
            menuItemLight.setVisibility(View.VISIBLE);
        } else {
            menuItemLight.setVisibility(View.GONE);
        }

        if (heatValue == connection.kHasHeadingInt) {
            menuItemHeading.setVisibility(View.VISIBLE);
        } else {
            menuItemHeading.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedBedInfoForAlias(String alias, JSONArray bedInfoJSONArray) {

        // Bed info for any alias except the first selected one is dropped: with selection ["a",
        // "b"], info for "b" is ignored. The size check also keeps get(0) from failing on an empty
        // list.
        if (selectedBeds.size() > 0 && alias.equals(selectedBeds.get(0))) {
            // The array is stored before the Runnable is posted, so setMenuItems reads the new
            // data when it runs.
            this.bedInfoArray = bedInfoJSONArray;

            getSherlockActivity().runOnUiThread(new Runnable() {
                public void run() {
                    setMenuItems();
                }
            });
        }
    }
}
