/*
 * Tablet list of app functions. In landscape the layout holds a web view beside the list, and the
 * first function is shown there at once. Each tap renders the tapped function into that web view
 * by filling the title and body of the html/main.html asset template. In portrait a tap opens the
 * function as a separate web-view fragment, as in the base class. After a configuration change the
 * fragment empties its own root view, inflates the split layout again, rebuilds the list adapter
 * and click listener, and shows the first function again when in landscape.
 */
package de.quataro.lattoflex.lattoflex;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import de.quataro.lattoflex.lattoflex.data.Common;
import de.quataro.lattoflex.lattoflex.data.InternalStorage;
import de.quataro.lattoflex.lattoflex.data.model.FunctionsItem;
import de.quataro.ui.CustomListViewAdapter;
import de.quataro.ui.CustomWebviewFragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class FragmentAppFunctionsTablet extends FragmentAppFunctions {
	
	private FrameLayout flWebView;
	private static final String TAG = FragmentAppFunctionsTablet.class.getName();
	/**
	 * Base URL for the loaded page, so relative links and images in the template resolve inside
	 * the assets html folder.
	 */
	protected final static String BASE_URL = "file:///android_asset/html/";
	private WebView infoWebView;
	protected final static String RELATIVE_TEMPLATES_PATH = "html/";
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Read again after the base view is built, so the index lookups below use the current
		// stored list.
		functionList =  InternalStorage.getAppFunctionsItems();
		Log.d(TAG, "Tablet Version");
		// Only landscape looks up the web view; in portrait infoWebView stays null and no page is
		// loaded here.
		if (Common.isLandscape(getSherlockActivity())) {
			flWebView = (FrameLayout) view.findViewById(R.id.deatil_web_view);
			infoWebView = (WebView) view.findViewById(R.id.instructionWebView);
			if (functionList != null && functionList.size() > 0) {
				loadWebViewHtml(functionList.get(0));
			}
		}
		return view;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(FragmentInfoMenu.class.getName(), "Item clicked: " + position);
		
		if (Common.isLandscape(getSherlockActivity())) {
			// Uses the row id as the functionList index, whereas the base class subtracts one from
			// the position.
			loadWebViewHtml(functionList.get((int) id));
		}
		else {
			startInfoFragment(functionList.get((int) id));
		}
	}

	/**
	 * Replaces every "{title}" and "{body}" with the item's title and text, and replaces "{image}"
	 * with nothing. If the template could not be read, the page is empty. Failures while loading
	 * the page are logged rather than thrown.
	 */
	private void loadWebViewHtml(FunctionsItem item) {
		String templateToLoad = RELATIVE_TEMPLATES_PATH + "main.html";
		String htmlTemplate = readTemplateFile(getSherlockActivity(), templateToLoad);
		
		htmlTemplate = htmlTemplate.replace("{title}", item.title);
		htmlTemplate = htmlTemplate.replace("{image}", "");
		htmlTemplate = htmlTemplate.replace("{body}", item.text);
		
		try {
			infoWebView.loadDataWithBaseURL(BASE_URL, htmlTemplate, "text/html", "utf-8", null);
		}
		catch (IllegalArgumentException ex) {
			Log.e(CustomWebviewFragment.class.getName(), "IllegalArgumentException while generating page: " + ex.getMessage());
		}
		catch (Exception ex) {
			Log.e(CustomWebviewFragment.class.getName(), "Unknown exception while generating page: " + ex.getMessage());
		}
	}
	
	/**
	 * Reads an asset path relative to the assets root and returns its text. On a missing file or a
	 * read error it logs and returns an empty string, so callers never get null.
	 */
	protected static String readTemplateFile(Context context, String filename) {
		String contents = "";
		Log.d(CustomWebviewFragment.class.getName(), "Trying to read template file: " + filename);
		
		try {
			AssetManager man = context.getAssets();
	        InputStream fis = man.open(filename);
	        InputStreamReader isr = new InputStreamReader(fis);
	        
	        // Reads until the end of the asset and keeps only the characters each read returned.
	        // It decodes with the platform default charset.
	        StringBuilder text = new StringBuilder();
	        char[] inputBuffer = new char[1024];
	        int count;
	        while ((count = isr.read(inputBuffer)) > 0) {
	        	text.append(inputBuffer, 0, count);
	        }
	        contents = text.toString();
	        isr.close();
	        fis.close();
	        return contents;
		}
		catch (FileNotFoundException ex) {
			Log.e(CustomWebviewFragment.class.getName(), "FileNoteFound Exception while reading template file: " + ex.getMessage());
		}
		catch (IOException ex) {
			Log.e(CustomWebviewFragment.class.getName(), "IOException while reading template file: " + ex.getMessage());
		}
		
		Log.w(CustomWebviewFragment.class.getName(), "Template content is empty");
		return "";
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(FragmentInfoMenuTablet.class.getName(), "Orientation has changed to: " + newConfig.orientation);

		super.onConfigurationChanged(newConfig);
		// Set the main layout including two fragments for tablet view 
		// in landscape mode
		
		// Inflated again inside this fragment's own view; the rest of the activity's content
		// stays. The list and web view must then be looked up again.
		ViewGroup root = (ViewGroup) getView();
		root.removeAllViews();
		View.inflate(getSherlockActivity(), R.layout.splitview_list, root);
		// findViewById on the activity returns the first list found anywhere in its view tree, not
		// only inside this fragment.
		ListView lst = (ListView) getSherlockActivity().findViewById(android.R.id.list);
		
		// Only a tablet in landscape looks up the web view again; otherwise the earlier reference
		// is kept.
		if (Common.isTablet(getSherlockActivity()) && Common.isLandscape(getSherlockActivity())) {
			infoWebView = (WebView) getSherlockActivity().findViewById(R.id.instructionWebView);
		}
		
		// Maps each row's "label" value to the label view of the row layout.
		String[] from = {"label"};
		int[] to = {getListViewItemLabel()};
		// Reinitialize list view adapter for the new layout
		ArrayList<HashMap<String, Object>> data = getDataRepository().getFormatedList();
		// The adapter uses data from a freshly built repository, and building it also reloads
		// functionList.
		CustomListViewAdapter adapter = new CustomListViewAdapter(getSherlockActivity().getBaseContext(),
																  data, 
																  getListViewItemLayout(),
																  getListViewFirstLastItemBackground(),
																  getListViewFirstItemBackground(),
																  getListViewDefaultItemBackground(),
																  getListViewLastItemBackground(),
																  from, 
																  to);
		lst.setAdapter(adapter);

		// The list is new, so its clicks are wired here directly; as in onListItemClick, the row
		// id indexes functionList.
		lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
				AdapterView<?> parent, View view, int position, long id) {
				Log.d(FragmentInfoMenuTablet.class.getName(), "Clicked item position: " + position);
				// Start according fragment
				if (Common.isLandscape(getSherlockActivity())) {
					loadWebViewHtml(functionList.get((int) id));
				}
				else {
					startInfoFragment(functionList.get((int) id));
				}
			}
		});
		
		// Shows the first function again, as on first creation in landscape.
		if (Common.isLandscape(getSherlockActivity()) && functionList != null && functionList.size() > 0) {
			loadWebViewHtml(functionList.get(0));
		}
	}
	
}
