/*
 * Checks which start activity and action bar tabs the app opens with, depending on screen size and
 * whether a gateway address is stored. tabs() collects each tab's tag in order so a test can
 * compare the whole set as one string. AppHost.start launches the app anew in each test.
 */
package de.quataro.lattoflex.lattoflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Tags are collected in tab order, so the comparisons below also check the order.
	 */
	private static List<Object> tabs(Activity activity) {
		ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
		List<Object> tags = new ArrayList<Object>();
		for (int i = 0; i < bar.getTabCount(); i++) {
			tags.add(bar.getTabAt(i).getTag());
		}
		return tags;
	}

	@Test
	public void withoutGatewayTheStartScreenOpensOnHelp() throws Exception {
		// With no stored SocketUri the app opens the start screen.
		Activity activity = AppHost.start();
		assertEquals(ActivityStart.class, activity.getClass());
		assertEquals("[TAB_CONNECTION, TAB_MENU, TAB_HELP, TAB_FEEDBACK]", tabs(activity).toString());
		ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
		assertEquals("TAB_HELP", bar.getSelectedTab().getTag());
		// The help tab holds the manual fragment.
		assertTrue(((SherlockFragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("TAB_HELP") instanceof FragmentManual);
	}

	/** A page opened in a tab ends when the tab is left, so Back after coming back finds nothing to restore. */
	@Test
	public void aTabComesBackOnItsOwnPage() throws Exception {
		// Opens the imprint from the manual's fifth menu item, then leaves for tab 0 and comes
		// back to tab 2.
		SherlockFragmentActivity activity = (SherlockFragmentActivity) AppHost.start();
		ManualJobsTest.click(activity.findViewById(R.id.menu_item_5));
		assertEquals(FragmentImprint.class, ManualJobsTest.top(activity).getClass());
		ActionBar bar = activity.getSupportActionBar();
		bar.selectTab(bar.getTabAt(0));
		ShadowLooper.idleMainLooper();
		bar.selectTab(bar.getTabAt(2));
		ShadowLooper.idleMainLooper();
		// Back after returning shows the help page's own menu, not the imprint.
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		Fragment help = activity.getSupportFragmentManager().findFragmentByTag("TAB_HELP");
		assertTrue(help.isVisible() && help.getView().findViewById(R.id.menu_item_5).isShown());
		// getFragments may hold null entries, hence the null check. Every other page must be
		// hidden.
		for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
			assertTrue(page == null || page == help || !page.isVisible());
		}
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void aTabletGetsTheImprintTab() throws Exception {
		Activity activity = AppHost.start();
		assertEquals(ActivityStartTablet.class, activity.getClass());
		assertEquals("[TAB_CONNECTION, TAB_MENU, TAB_HELP, TAB_IMPRINT, TAB_FEEDBACK]", tabs(activity).toString());
	}

	@Test
	public void aStoredGatewayWithWifiOpensTheMainScreen() throws Exception {
		// commit writes synchronously, so the stored host is in place before the app starts.
		AppHost.prefs().edit()
				.putString("SocketUri", "http://localhost:8080").commit();
		Activity activity = AppHost.start();
		assertEquals(ActivityMain.class, activity.getClass());
		assertEquals("TAB_MENU", ((SherlockFragmentActivity) activity).getSupportActionBar().getSelectedTab().getTag());
	}
}
