/*
 * Tablet variant of the sleep tips list. In landscape it shows the chosen tip in a web view beside
 * the list, and otherwise it pushes a FragmentWebView as the phone variant does. The detail page
 * is built by reading the "html/main.html" asset and replacing its {title}, {image} and {body}
 * markers. onCreateView preloads the tip at index 1 when in landscape. After rotation,
 * onConfigurationChanged reinflates the split layout, rebuilds the adapter and click handling by
 * hand, and loads tip 0 when in landscape.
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
import de.quataro.lattoflex.lattoflex.data.model.SleepTipItem;
import de.quataro.ui.CustomListViewAdapter;
import de.quataro.ui.CustomWebviewFragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tablet variant of the sleep tips list, showing the selected tip in a web view in landscape
 *
 */
public class FragmentSleepTipsTablet extends FragmentSleepTips {

    private static final String TAG = FragmentAppFunctionsTablet.class.getName();
	
	private WebView infoWebView;
	/**
	 * Base URL for the detail page, so relative references such as the tip image resolve under the
	 * html asset folder.
	 */
	protected static final String BASE_URL = "file:///android_asset/html/";
	/**
	 * Asset path prefix used when opening the template through AssetManager, relative to the
	 * assets root.
	 */
	protected static final String RELATIVE_TEMPLATES_PATH = "html/";
	private FrameLayout flWebView;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        tipsList = InternalStorage.getTipsItems();
        Log.d(TAG, "Tablet Version");
        // In portrait the web view fields are not looked up. loadWebViewHtml is only called on
        // landscape paths, which need them.
        if (Common.isLandscape(getSherlockActivity())) {
            flWebView = (FrameLayout) view.findViewById(R.id.deatil_web_view);
            infoWebView = (WebView) view.findViewById(R.id.instructionWebView);
            if (tipsList != null && tipsList.size() > 1) {
            	loadWebViewHtml(tipsList.get(1));
            }
        }

        return view;
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d(FragmentInfoMenu.class.getName(), "Item clicked: " + position);
		
		// Indexes tipsList by the row id rather than by position - 1 as the phone variant does.
		SleepTipItem item = tipsList.get((int) id);
		
		if (item.bodytext.length()>10)
    	{
			if (Common.isLandscape(getSherlockActivity())) {
				loadWebViewHtml(tipsList.get((int) id));
			} else {
				startInfoFragment(tipsList.get((int) id));
			}
    	}
	}
	
    private void loadWebViewHtml(SleepTipItem item) {
    	String page = "main.html";    	
		String content = readTemplateFile(getSherlockActivity(), RELATIVE_TEMPLATES_PATH + page);

		content = content.replace("{title}", item.title);
		content = content.replace("{image}", "<img src='" + item.image + "' />");
		content = content.replace("{body}", item.bodytext);
		
        try {
            infoWebView.loadDataWithBaseURL (BASE_URL, content, "text/html", "utf-8", null);
        } catch (IllegalArgumentException e) {
            Log.e(CustomWebviewFragment.class.getName(), "IllegalArgumentException while generating page: " + e.getMessage());
        } catch (Exception e) {
            Log.e(CustomWebviewFragment.class.getName(), "Unknown exception while generating page: " + e.getMessage());
        }
        
    }
    
    /**
     * Reads content of a specified file from asset directory
     */
    protected static String readTemplateFile(Context context, String file) {
        Log.d(CustomWebviewFragment.class.getName(), "Trying to read template file: " + file);

        try {
            AssetManager man = context.getAssets();
            InputStream fis = man.open(file);
            InputStreamReader isr = new InputStreamReader(fis);
            // Reads until the end of the asset and keeps only the characters each read returned.
            StringBuilder text = new StringBuilder();
            char[] inputBuffer = new char[1024];
            int count;
            while ((count = isr.read(inputBuffer)) > 0) {
                text.append(inputBuffer, 0, count);
            }
            String s = text.toString();
            isr.close();
            fis.close();
            return s;
        } catch (FileNotFoundException e) {
            Log.e(CustomWebviewFragment.class.getName(), "FileNoteFound Exception while reading template file: " + e.getMessage());
        } catch (IOException e) {
            Log.e(CustomWebviewFragment.class.getName(), "IOException while reading template file: " + e.getMessage());
        }

        Log.w(CustomWebviewFragment.class.getName(), "Template content is empty");
        return "";
    }

	
	/**
	 * Rebuilds the fragment's layout and the list adapter by hand after rotation. Clicks then go to
	 * the detail pane in landscape or to a pushed fragment otherwise.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
 
        Log.d(FragmentInfoMenuTablet.class.getName(), "Orientation has changed to: " + newConfig.orientation);   
        super.onConfigurationChanged(newConfig);

        // Reset layout for lists, inside this fragment's own view; the rest of the activity's
        // content stays.
        ViewGroup root = (ViewGroup) getView();
        root.removeAllViews();
        // The same split layout as the initial view is inflated into the now-empty root.
        View.inflate(getSherlockActivity(), R.layout.splitview_list, root);
        
        // Get handle to list view
        ListView lst = (ListView)getSherlockActivity().findViewById(android.R.id.list);

        // The web view is looked up again only on a tablet in landscape. Otherwise the reference
        // from before the rotation is kept.
        if (Common.isTablet(getSherlockActivity()) && Common.isLandscape(getSherlockActivity())) {
        	infoWebView = (WebView) getSherlockActivity().findViewById(R.id.instructionWebView);
        }

        // Recreate content for list view
        String[] from = new String[] {
                "label",
        };
        
        int[] to = new int[] { getListViewItemLabel()};

        // getDataRepository also reloads tipsList, so the ids used by the click listener match
        // these rows. Only the "label" key is bound, to the label view.
        ArrayList<HashMap<String, Object>> maps = getDataRepository().getFormatedList();

        CustomListViewAdapter adapter = new CustomListViewAdapter(
                getSherlockActivity().getBaseContext(),
                maps,
                getListViewItemLayout(),
                getListViewFirstLastItemBackground(),
                getListViewFirstItemBackground(),
                getListViewDefaultItemBackground(),
                getListViewLastItemBackground(),
                from,
                to
		);

        lst.setAdapter(adapter);

        // This listener replaces the list's click handling after rotation, so onListItemClick's
        // rules are repeated here.
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> adapterView, View view, int position, long id ) {
				Log.d(FragmentInfoMenuTablet.class.getName(), "Clicked item position id: " + id);
				// As in onListItemClick, header rows (a body of ten characters or fewer) open nothing.
				if (tipsList.get((int) id).bodytext.length() <= 10) {
					return;
				}
				if (Common.isLandscape(getSherlockActivity())) {
					loadWebViewHtml(tipsList.get((int) id));
				} else {
					startInfoFragment(tipsList.get((int) id));
				}
			}
		});

		// After rotation the detail pane starts with tip 0, while onCreateView starts with tip 1.
		if (Common.isLandscape(getSherlockActivity())) {
			if (tipsList != null && tipsList.size() > 0) {
				loadWebViewHtml(tipsList.get(0));
			}
		}
    }

}
