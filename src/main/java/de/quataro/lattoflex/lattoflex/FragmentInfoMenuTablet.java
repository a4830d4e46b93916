/*
 * Shows the app's help pages, which are HTML files in the assets' html folder, beside the info
 * list. In landscape a page loads into a WebView in the same layout. Otherwise startInfoFragment
 * is called with the file name. List clicks, the submenu_info options and the list rebuilt after
 * an orientation change all pick a file name from string resources and take one of these two
 * paths. The shared WebView field is set only when a landscape check passes, so setWebViewHtmlFile
 * depends on that lookup having happened first.
 */
package de.quataro.lattoflex.lattoflex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.quataro.lattoflex.lattoflex.data.Common;
import de.quataro.ui.CustomListViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentInfoMenuTablet extends FragmentInfoMenu {
	
	/** the log tag of this class */
	private static final String LOG_TAG = "FragmentInfoMenuTablet";
	
	/**
	 * Null until a landscape check finds the view. Portrait paths never assign it, and a rotation
	 * in onConfigurationChanged that fails the tablet-and-landscape check leaves the previous
	 * reference in place.
	 */
	private WebView infoWebView;	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The submenu_info items open their pages (onOptionsItemSelected).
		setHasOptionsMenu(true);
		// only set the WebView if the device is in landscape
		if (Common.isLandscape(getSherlockActivity())) {				
			// Looked up in the view the superclass built; if that layout lacks instructionWebView
			// the field stays null and setWebViewHtmlFile only logs a warning.
			infoWebView = (WebView) view.findViewById(R.id.instructionWebView);
			// Opens the connection page at once so the pane does not start empty.
			setWebViewHtmlFile(getSherlockActivity().getString(R.string.html_file_connection));
		}
		return view;
		
	}	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(LOG_TAG, "Item clicked: " + position);
		// in landscape show the content in the WebView, otherwise start the CustomTextFragment
		if (Common.isLandscape(getSherlockActivity())) {
			// Positions here run from 1 to 5 (connection, menu, memory, extras, music); any other
			// position, including 0, does nothing.
			if (position == 1) {
				setWebViewHtmlFile(getSherlockActivity().getString(R.string.html_file_connection));
			} else if (position == 2) {
				setWebViewHtmlFile(getSherlockActivity().getString(R.string.html_file_menu));		
			} else if (position == 3) {
				setWebViewHtmlFile(getSherlockActivity().getString(R.string.html_file_memory));				
			} else if (position == 4) {
				setWebViewHtmlFile(getSherlockActivity().getString(R.string.html_file_extras));				
			} else if (position == 5) {
				setWebViewHtmlFile(getSherlockActivity().getString(R.string.html_file_music));				
			}	
		} else {
			// Same position-to-page mapping as above, but each page opens through
			// startInfoFragment.
			if (position == 1) {
				startInfoFragment(getSherlockActivity().getString(R.string.html_file_connection));
			} else if (position == 2) {
				startInfoFragment(getSherlockActivity().getString(R.string.html_file_menu));		
			} else if (position == 3) {
				startInfoFragment(getSherlockActivity().getString(R.string.html_file_memory));				
			} else if (position == 4) {
				startInfoFragment(getSherlockActivity().getString(R.string.html_file_extras));				
			} else if (position == 5) {
				startInfoFragment(getSherlockActivity().getString(R.string.html_file_music));				
			}
		}			
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Adds the submenu_info entries after whatever the superclass put into the menu.
		inflater.inflate(R.menu.submenu_info, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the three handled ids; any other id returns the superclass's answer
		// instead.
		boolean final_value = true;
		switch(item.getItemId()) {				
			case R.id.verbinden:
				// Each handled item checks orientation at selection time, so the same item opens
				// the pane or a new fragment depending on the current rotation.
				if (Common.isLandscape(getSherlockActivity())) {
					setWebViewHtmlFile(getSherlockActivity().getString(R.string.html_file_connection));	
				} else {
					startInfoFragment(getSherlockActivity().getString(R.string.html_file_connection));
				}	
				break;
			case R.id.menu:
				if (Common.isLandscape(getSherlockActivity())) {
					setWebViewHtmlFile(getSherlockActivity().getString(R.string.html_file_menu));	
				} else {
					startInfoFragment(getSherlockActivity().getString(R.string.html_file_menu));
				}				
				break;
			case R.id.memory:
				if (Common.isLandscape(getSherlockActivity())) {
					setWebViewHtmlFile(getSherlockActivity().getString(R.string.html_file_memory));	
				} else {
					startInfoFragment(getSherlockActivity().getString(R.string.html_file_memory));
				}				
				break;
			default:
				final_value = super.onOptionsItemSelected(item);
		}
		return final_value;
	}

	@Override	
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(LOG_TAG, "Orientation has changed to: "+newConfig.orientation);
		// Inflating the layout again inside this fragment's own view discards the old list and
		// WebView, so both are looked up again and the adapter and listener are rebuilt. The rest
		// of the activity's content stays.
		super.onConfigurationChanged(newConfig);
		// set the layout
		ViewGroup root = (ViewGroup) getView();
		// Clears the old children first so the newly inflated layout does not sit beside the
		// previous one.
		root.removeAllViews();
		View.inflate(getSherlockActivity(), R.layout.splitview_info, root);
				
		// get the list view		
		ListView lst = (ListView) getSherlockActivity().findViewById(android.R.id.list);
		
		// set the WebView if it's a tablet in landscape
		if (Common.isTablet(getSherlockActivity()) && Common.isLandscape(getSherlockActivity())) {
			// Unlike onCreateView this also requires Common.isTablet. Both lookups search the
			// activity's whole view tree, not just this fragment's view.
			infoWebView = (WebView) getSherlockActivity().findViewById(R.id.instructionWebView);	
		}

		// create the custom adapter for this ListView
		String[] from = {"label"};
		// from and to pair by index: the map value under the key label is shown in the view whose
		// id the getter returns.
		int[] to = {getListViewItemLabel()};
		
		// Each map in this list becomes one row of the rebuilt list.
		final ArrayList<HashMap<String, Object>> maps = getDataRepository().getFormatedList();
		final CustomListViewAdapter adapter = new CustomListViewAdapter(getSherlockActivity().getBaseContext(), 
				maps, 
				getListViewItemLayout(), 
				getListViewFirstLastItemBackground(), 
				getListViewFirstItemBackground(),
				getListViewDefaultItemBackground(),
				getListViewLastItemBackground(),
				from, 
				to);
		
		// set the adapter
		lst.setAdapter(adapter);
		
		// Replaces the click handling for the rebuilt list. Positions here are zero-based, so 0 is
		// connection and 4 is music, one lower than the numbers onListItemClick tests.
		lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.d(LOG_TAG, "Clicked item position: "+position);
				// gets the position in the list
				// WARNING: The position start from zero!
				if (Common.isLandscape(getSherlockActivity())) {
					if (position == 0) {
						setWebViewHtmlFile(getSherlockActivity().getString(R.string.html_file_connection));
					} else if (position == 1) {
						setWebViewHtmlFile(getSherlockActivity().getString(R.string.html_file_menu));			
					} else if (position == 2) {
						setWebViewHtmlFile(getSherlockActivity().getString(R.string.html_file_memory));					
					} else if (position == 3) {
						setWebViewHtmlFile(getSherlockActivity().getString(R.string.html_file_extras));					
					} else if (position == 4) {
						setWebViewHtmlFile(getSherlockActivity().getString(R.string.html_file_music));					
					}
				} else {
					if (position == 0) {
						startInfoFragment(getSherlockActivity().getString(R.string.html_file_connection));
					} else if (position == 1) {
						startInfoFragment(getSherlockActivity().getString(R.string.html_file_menu));				
					} else if (position == 2) {
						startInfoFragment(getSherlockActivity().getString(R.string.html_file_memory));					
					} else if (position == 3) {
						startInfoFragment(getSherlockActivity().getString(R.string.html_file_extras));					
					} else if (position == 4) {
						startInfoFragment(getSherlockActivity().getString(R.string.html_file_music));					
					}	
				}
						
			}
		});
		// The WebView in the new layout starts empty, so the connection page is loaded again.
		if (Common.isLandscape(getSherlockActivity())) {
			setWebViewHtmlFile(getSherlockActivity().getString(R.string.html_file_connection));	
		}
	}
	
	public void setWebViewHtmlFile(String htmlFile) {
		// Any exception, including a null infoWebView in portrait, is caught and logged as a
		// warning tagged with the class name, so callers never see a failure.
		try {
			infoWebView.loadUrl("file:///android_asset/html/" + htmlFile);
		} catch (Exception e){
			 Log.w(FragmentInfoMenuTablet.class.getName(), "Could not set the text: " + e.getMessage());
		}		
	}
	
}
