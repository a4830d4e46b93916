package de.quataro.lattoflex.lattoflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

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
		Activity activity = AppHost.start();
		assertEquals(ActivityStart.class, activity.getClass());
		assertEquals("[TAB_CONNECTION, TAB_MENU, TAB_HELP, TAB_FEEDBACK]", tabs(activity).toString());
		ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
		assertEquals("TAB_HELP", bar.getSelectedTab().getTag());
		assertTrue(((SherlockFragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("TAB_HELP") instanceof FragmentManual);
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
		AppHost.prefs().edit()
				.putString("SocketUri", "http://localhost:8080").commit();
		Activity activity = AppHost.start();
		assertEquals(ActivityMain.class, activity.getClass());
		assertEquals("TAB_MENU", ((SherlockFragmentActivity) activity).getSupportActionBar().getSelectedTab().getTag());
	}
}
