/*
 * Shows two buttons that each open another screen through startFragment: FragmentConnection for
 * the gateway and FragmentConnectionBlue for Bluetooth. Only the gateway screen receives the
 * changeGateway flag.
 */
package de.quataro.lattoflex.lattoflex.bluetooth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quataro.lattoflex.lattoflex.FragmentConnection;
import de.quataro.lattoflex.lattoflex.R;
import de.quataro.ui.CustomFragment;

/**
 * Lets the user choose how the bed is reached: through the network gateway or over Bluetooth.
 */
public class FragmentConnectionSelector extends CustomFragment {

	/** Handed on to FragmentConnection when the gateway is changed from the live connection. */
	public boolean changeGateway;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_connection_selector, container, false);

		view.findViewById(R.id.buttonSelectWlan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is read when the button is pressed, not when the view is built, and is
				// set on the new screen right after it has been started.
				FragmentConnection fragmentConnection = (FragmentConnection) startFragment(FragmentConnection.class.getName());
				fragmentConnection.changeGateway = changeGateway;
			}
		});

		view.findViewById(R.id.buttonSelectBluetooth).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(FragmentConnectionBlue.class.getName());
			}
		});
		return view;
	}
}
