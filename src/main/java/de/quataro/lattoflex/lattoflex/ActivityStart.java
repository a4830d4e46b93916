/*
 * Builds the start screen as action-bar tabs, and each tab shows a fragment chosen by its
 * TabListener. Tablets get five tabs (connection, tablet menu, help, imprint, feedback). Phones
 * get four, with the phone menu and no imprint. On both, the help tab is selected once all tabs
 * exist. The static instance field lets other code reach the most recently created start activity.
 */
package de.quataro.lattoflex.lattoflex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.quataro.lattoflex.lattoflex.bluetooth.FragmentConnectionSelector;
import de.quataro.lattoflex.lattoflex.data.Common;

/**
 * Start activity showing the fragment tab view in the action bar.
 */
public class ActivityStart extends SherlockFragmentActivity {
	
	/**
	 * Overwritten on each onCreate, so the last created activity stays referenced here.
	 */
	public static SherlockFragmentActivity instance;
	private final static String LOG_TAG = "ActivityStart";
	
	private static String tabConnectionTag = "TAB_CONNECTION";
	private static String tabMenuTag = "TAB_MENU";
	private static String tabHelpTag = "TAB_HELP";
	private static String tabImprintTag = "TAB_IMPRINT";
	private static String tabFeedbackTag = "TAB_FEEDBACK";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	/* Custom theme has to be set for this activity here in order to overwrite
    	 * the theme definition of the start activity.
    	 */
    	this.setTheme(R.style.Theme_LattoflexTheme);
    	this.getSupportActionBar().show();
    	instance = this;

        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_start);
        
        // Hide images due to navigation not needed for smartphone
        if (Common.isTablet(this)) {
        	this.getSupportActionBar().setDisplayShowTitleEnabled(true);
        	this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        else {
        	this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        	this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        this.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

      	// Keeps the help tab so it can be selected after every tab has been added.
      	ActionBar.Tab tab = null;
        if (Common.isTablet(this)) {
        	/* Create the tabs filling the action bar. */
        	createTab(R.layout.tab_connection, tabConnectionTag, FragmentConnectionSelector.class);
        	createTab(R.layout.tab_menu, tabMenuTag, FragmentMenuTablet.class);
        	tab = createTab(R.layout.tab_info, tabHelpTag, FragmentManual.class);
        	createTab(R.layout.tab_imprint, tabImprintTag, FragmentImprint.class);
        	createTab(R.layout.tab_feedback, tabFeedbackTag, FragmentFeedback.class);
        }
        else {
        	createTab(R.layout.tab_connection, tabConnectionTag, FragmentConnectionSelector.class);
        	createTab(R.layout.tab_menu, tabMenuTag, FragmentMenu.class);
        	tab = createTab(R.layout.tab_info, tabHelpTag, FragmentManual.class);
        	createTab(R.layout.tab_feedback, tabFeedbackTag, FragmentFeedback.class);
        }
        // Opens on the help tab on both tablets and phones.
        this.getSupportActionBar().selectTab(tab);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	Log.d(LOG_TAG, "Orientation changed: " + newConfig.orientation);
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Makes one tab from a custom view layout id and attaches a TabListener built from this
     * activity, the tag and the fragment class. It stores the same tag on the tab and appends the
     * tab to the action bar, so tabs appear in call order. The returned tab can be selected later.
     */
    public ActionBar.Tab createTab(int id, String tag, Class fragmentClass) {
    	Log.d(LOG_TAG, "Create tab with tag " + tag);
    	ActionBar.Tab tab = this.getSupportActionBar().newTab();
    	tab.setCustomView(id);
    	TabListener<?> tabListener = new TabListener(this, tag, fragmentClass);
    	tab.setTabListener(tabListener);
    	tab.setTag(tag);
    	this.getSupportActionBar().addTab(tab);
    	return tab;
    }
}
