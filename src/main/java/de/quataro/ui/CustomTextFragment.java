/*
 * Subclasses only name a layout, which is inflated without being attached, since the fragment
 * manager adds the view to the container itself.
 */
package de.quataro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Static screen: inflates the layout the subclass names.
 */
public abstract class CustomTextFragment extends CustomFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getMainLayout(), container, false);
	}

	abstract protected int getMainLayout();
}
