/*
 * Tabbed main screen. onCreate applies the theme, stores itself in the static instance field and
 * adds five action-bar tabs (connection, menu, memory, help, feedback), each opened through a
 * TabListener given a tag and a fragment class. Tablets get FragmentMenuTablet with title and home
 * icon shown, other devices get FragmentMenu with both hidden, and the menu tab is selected at
 * start. onStop closes the shared Bluetooth connection.
 */
package de.quataro.lattoflex.lattoflex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.quataro.lattoflex.lattoflex.bluetooth.LattoflexBluetooth;
import de.quataro.lattoflex.lattoflex.data.Common;

public class ActivityMain extends SherlockFragmentActivity {

    private final static String LOG_TAG = "ActivityMain";

	/**
	 * Set in onCreate before super.onCreate runs, to the most recently created instance.
	 */
	public static SherlockFragmentActivity instance;
	
	private static String tabConnectionLiveTag = "TAB_CONNECTION_LIVE";
	private static String tabMenuTag = "TAB_MENU";
	private static String tabMemoryTag = "TAB_MEMORY";
	private static String tabHelpTag = "TAB_HELP";
	private static String tabImprintTag = "TAB_IMPRINT";
	private static String tabFeedbackTag = "TAB_FEEDBACK";

	public void onStop(){
		super.onStop();
		Log.d(getClass().getName(), "ActivityMainonStop()");
		LattoflexBluetooth blue = LattoflexBluetooth.getInstance(this, null);
		blue.closeBluetoothConnection();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_LattoflexTheme);

		getSupportActionBar().show();
		instance = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		if (Common.isTablet(this)) {
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		} else {
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Keeps the menu tab returned by createTab so it can be selected once all five tabs are
		// added.
		ActionBar.Tab tab;
		if (Common.isTablet(this)) {
			createTab(R.layout.tab_connection, tabConnectionLiveTag, FragmentLiveConnection.class);
			tab = createTab(R.layout.tab_menu, tabMenuTag, FragmentMenuTablet.class);
			createTab(R.layout.tab_memory, tabMemoryTag, FragmentMemory.class);
			createTab(R.layout.tab_info, tabHelpTag, FragmentManual.class);
			createTab(R.layout.tab_feedback, tabFeedbackTag, FragmentFeedback.class);

		} else {
			createTab(R.layout.tab_connection, tabConnectionLiveTag, FragmentLiveConnection.class);
			tab = createTab(R.layout.tab_menu, tabMenuTag, FragmentMenu.class);
			createTab(R.layout.tab_memory, tabMemoryTag, FragmentMemory.class);
			createTab(R.layout.tab_info, tabHelpTag, FragmentManual.class);
			createTab(R.layout.tab_feedback, tabFeedbackTag, FragmentFeedback.class);
		}

		getSupportActionBar().selectTab(tab);

	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(LOG_TAG, "Orientation changed: " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

	/**
	 * Tabs appear in call order; each gets a custom layout, a listener holding its tag and
	 * fragment class, and the tag itself. The tab is returned so the caller can select it.
	 */
	public ActionBar.Tab createTab(int view, String tag, Class fragment) {
		Log.d(LOG_TAG, "Create tab with tag " + tag);
		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setCustomView(view);
		tab.setTabListener(new TabListener(this, tag, fragment));
		tab.setTag(tag);
		
		getSupportActionBar().addTab(tab);
		return tab;
	}

}
