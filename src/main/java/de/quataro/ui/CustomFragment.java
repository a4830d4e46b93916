/*
 * Base Sherlock fragment that creates a CustomDialogs helper once its view exists, so dialogs is
 * null before onViewCreated. It can also swap in another fragment by class name.
 */
package de.quataro.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;

public class CustomFragment extends SherlockFragment {

	protected CustomDialogs dialogs;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		dialogs = new CustomDialogs(getSherlockActivity());
	}

	
	public Fragment startFragment(String name) {
		
		Fragment fragment = Fragment.instantiate(getSherlockActivity(), name);
	
		FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction();
			// Replaces whatever fills the activity's content area; the back-stack entry lets Back
			// restore the previous fragment.
			ft.replace(android.R.id.content, fragment);
			ft.addToBackStack("");
		ft.commit();
		
		return fragment;
	}
}
