/*
 * Walks the memory tab through a full session against GatewayStandIn: the default rows, choosing
 * and applying a position, and switching light and heating from their icons. It then uses edit
 * mode to move and delete rows and checks the JSON this leaves in MemoryLattoflex. rows turns the
 * visible list into text so that one assert checks names and marks together. openTab returns the
 * tab's fragment once its connection is up. The tab is shown again, and last the preference is
 * changed while the activity is paused to check that the list reloads on resume.
 */
package de.quataro.lattoflex.lattoflex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.quataro.stubs.GatewayStandIn;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The memory tab against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlMemoryTest {

	/** The shown rows as "name/m" (m: marked as active), "name/-" or "name/x" (delete). */
	static String rows(View screen) {
		String rows = "";
		// The loop stops at the first cell that is not visible, so the row ids past the last shown
		// row must still exist. For each row the image's entry name sets the mark: "trash" gives
		// x, a name ending in "inactive" gives -, and anything else gives m.
		for (int i = 0; ControlHost.row(screen, "cell_", i).getVisibility() == View.VISIBLE; i++) {
			String image = screen.getResources().getResourceEntryName(ControlHost.image(ControlHost.row(screen, "img_", i)));
			rows += ((TextView) ControlHost.row(screen, "text_", i)).getText()
					+ (image.contains("trash") ? "/x " : image.endsWith("inactive") ? "/- " : "/m ");
		}
		return rows.trim();
	}

	static FragmentMemory openTab(SherlockFragmentActivity main) throws Exception {
		ActionBar bar = main.getSupportActionBar();
		// Tab index 2 is the memory tab, found afterwards by its tag; the 2000 ms idle lets the
		// first answers from the gateway reach the list.
		bar.selectTab(bar.getTabAt(2));
		ControlHost.idle(0);
		FragmentMemory memory = (FragmentMemory) main.getSupportFragmentManager().findFragmentByTag("TAB_MEMORY");
		ControlHost.untilConnected(memory);
		ControlHost.idle(2000);
		return memory;
	}

	@Test
	public void memory() throws Exception {
		String alias = "memory-bed";
		GatewayStandIn gateway = ControlHost.pair(alias);
		SherlockFragmentActivity main = ControlHost.main();
		View screen = openTab(main).getView();
		View apply = screen.findViewById(R.id.buttonApply);
		assertEquals("Sitting position/- Legs raised/- Relax position/- Light/- Heating/-", rows(screen));
		assertFalse(apply.isEnabled());

		// Row 2 is Relax position; applying it moves the bed to 50, 68, 140, the same numbers its
		// stored row holds later.
		ControlHost.row(screen, "cell_", 2).performClick();
		assertTrue(apply.isEnabled());
		ControlHost.hold(apply, 0);
		ControlHost.untilEngines(gateway, alias, 50, 68, 140, 0, 0, 0);

		// img_3 is the Light row; the lamp then reports level 3 and 60, the values in its stored
		// row.
		ControlHost.row(screen, "img_", 3).performClick();
		ControlHost.until(() -> gateway.lamp(alias)[0] == 1);
		assertArrayEquals(new int[] {1, 3, 60}, gateway.lamp(alias));
		ControlHost.row(screen, "img_", 4).performClick();
		// Relax position is marked too, since the bed now stands there.
		assertEquals("Sitting position/- Legs raised/- Relax position/m Light/m Heating/m", rows(screen));
		ControlHost.row(screen, "img_", 3).performClick();
		ControlHost.row(screen, "img_", 4).performClick();
		// Clicking both icons again switched light and heating off; the lamp flag shows when the
		// gateway has handled it.
		ControlHost.until(() -> gateway.lamp(alias)[0] == 0);
		// the heating's own answers arrive in the meantime
		ControlHost.until(() -> rows(screen).equals("Sitting position/- Legs raised/- Relax position/m Light/- Heating/-"));

		screen.findViewById(R.id.buttonEdit).performClick();
		assertEquals("Sitting position/x Legs raised/x Relax position/x Light/x Heating/x", rows(screen));
		assertEquals(View.INVISIBLE, ControlHost.row(screen, "buttonMoveUp_", 0).getVisibility());
		assertEquals(View.INVISIBLE, ControlHost.row(screen, "buttonMoveDown_", 4).getVisibility());
		// Moving row 0 down puts Sitting position at index 1, so img_1 in edit mode deletes it;
		// leaving edit mode stores the new order without that row.
		ControlHost.row(screen, "buttonMoveDown_", 0).performClick();
		ControlHost.row(screen, "img_", 1).performClick();
		screen.findViewById(R.id.buttonEdit).performClick();
		assertEquals("[[\"Legs raised\",63,100,0,238,213,0,0],[\"Relax position\",63,50,68,140,0,0,0],[\"Light\",17,0,3,60],"
				+ "[\"Heating\",53,1,6,15]]", AppHost.prefs().getString("MemoryLattoflex", ""));

		// shown again, the row that matches where the bed stands is marked
		main.getSupportActionBar().selectTab(main.getSupportActionBar().getTabAt(1));
		View again = openTab(main).getView();
		ControlHost.until(() -> rows(again).equals("Legs raised/- Relax position/m Light/- Heating/-"));
		assertFalse(again.findViewById(R.id.buttonApply).isEnabled());

		// a memory saved elsewhere while the screen is paused shows when it resumes
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		// commit writes the extended list before resume; the new row is only appended, so it shows
		// last and unmarked.
		AppHost.prefs().edit().putString("MemoryLattoflex", new JSONArray(AppHost.prefs().getString("MemoryLattoflex", ""))
				.put(new JSONArray("[\"Motor 1\",63,0,0,0,0,0,0]")).toString()).commit();
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		ControlHost.idle(0);
		assertEquals("Legs raised/- Relax position/m Light/- Heating/- Motor 1/-", rows(again));
	}
}
