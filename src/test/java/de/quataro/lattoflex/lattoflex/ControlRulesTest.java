/*
 * Checks control rules through real app views under Robolectric: MotorSystemDisplay turns a JSON
 * engine report into part angles and back, FragmentPositionFinder enables parts and filters its
 * position list by a reported engine set, and FragmentMemory marks a memory row when the reported
 * engines match it closely. Each test calls the screen's receive method with a JSON array directly
 * instead of waiting on a gateway, then reads the views.
 */
package de.quataro.lattoflex.lattoflex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.quataro.lattoflex.lattoflex.controlsystem.MotorSystemDisplay;
import de.quataro.lattoflex.lattoflex.controlsystem.PartView;
import de.quataro.lattoflex.lattoflex.controlsystem.SystemStatus;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rules the bed screens rest on: position/angle mapping, engine mask, memory tolerance. */
@RunWith(RobolectricTestRunner.class)
public class ControlRulesTest {

	@Test
	public void positionsMapToAnglesAndBack() throws Exception {
		ControlHost.freshClock();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SystemStatus status = new SystemStatus();
		// Every engine except index 2 is enabled, so the display is built with five of its six
		// parts active.
		for (int i = 0; i < 6; i++) {
			status.setMotorEnabled(i, i != 2);
		}
		MotorSystemDisplay display = new MotorSystemDisplay(activity, null, status);
		activity.setContentView(display);
		// Advances the looper 100 ms after the display is attached and before any position is set.
		ControlHost.idle(100);
		// head, back, thigh, lower leg (counted from its top), whole bed
		display.setAllPartsRotation(new JSONArray("[63,1,125,250,100,100,250,0]"));
		PartView[] parts = display.parts;
		// Each angle is checked to within 0.001 degrees, and getByAngle must give back the
		// reported value from the shown angle.
		assertEquals(15, parts[0].getRotationPoint().angle, 0.001);
		assertEquals(50, parts[1].getRotationPoint().angle, 0.001);
		assertEquals(-12, parts[3].getRotationPoint().angle, 0.001);
		assertEquals(-6, parts[5].getRotationPoint().angle, 0.001);
		assertEquals(125, parts[0].getByAngle());
		assertEquals(250, parts[1].getByAngle());
		assertEquals(100, parts[3].getByAngle());
		assertEquals(100, parts[4].getByAngle());
		assertEquals(250, parts[5].getByAngle());
		// the lower leg steps from its own angle (9 of 15), not from the one shown; tried again
		// while it still turns (it ignores moves then)
		for (int i = 0; i < 50 && parts[4].getByAngle() == 100; i++) {
			// Each pass advances 100 ms before trying again, so the part gets at most 50 passes, 5
			// s of looper time, to finish turning.
			ControlHost.idle(100);
			parts[4].moveUp();
		}
		// The loop stops on the first move that takes effect, and that single step up must land on
		// 133.
		assertEquals(133, parts[4].getByAngle());
	}

	@Test
	public void theEngineMaskEnablesPartsAndFiltersPositions() throws Exception {
		String alias = "rules-mask";
		// Pairing stores the alias as the selection before the finder is opened from the menu and
		// allowed to settle.
		ControlHost.pair(alias);
		FragmentPositionFinder finder = (FragmentPositionFinder) ControlHost.openFromMenu(R.id.menu_item_5);
		ControlHost.settle(finder);
		// a bed with head and back only: entries needing more engines are left out, "Flat" (needs
		// none of 64) stays, and choosing the second shown entry picks it
		finder.receivedBedInfoForAlias(alias, new JSONArray("[61,3,6,49,0,0,0,0,0]"));
		String enabled = "";
		for (PartView part : finder.systemDisplayView.parts) {
			enabled += part.isEnabled() ? "E" : "-";
		}
		// One character per part in array order: only the first two parts come out enabled.
		assertEquals("EE----", enabled);
		assertEquals("Reading;Flat;", ControlPositionFinderTest.choices(finder));
		// Item 1 is the second shown entry, so the choice must come out as Flat.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		ControlHost.idle(0);
		assertEquals("Flat", ((TextView) finder.getView().findViewById(R.id.selectPostionButton)).getText().toString());
		assertEquals(View.GONE, finder.getView().findViewById(R.id.button_play).getVisibility());
	}

	@Test
	public void aMemoryRowIsMarkedWhenEveryEngineIsWithinTolerance() throws Exception {
		String alias = "rules-tolerance";
		ControlHost.pair(alias);
		SherlockFragmentActivity main = ControlHost.main();
		FragmentMemory memory = ControlMemoryTest.openTab(main);
		View screen = memory.getView();
		View edit = screen.findViewById(R.id.buttonEdit);
		// "Relax position" is 50, 68, 140, 0, 0; the gateway reports the head 10 off, then 9 off
		memory.receivedEngineInfoForAlias(alias, new JSONArray("[63,1,60,68,140,0,0,0]"));
		// Edit is clicked twice after each report, and only then are the rows read.
		edit.performClick();
		edit.performClick();
		// With the head 10 off, no row is marked, so 10 lies outside the tolerance.
		assertEquals("Sitting position/- Legs raised/- Relax position/- Light/- Heating/-", ControlMemoryTest.rows(screen));
		memory.receivedEngineInfoForAlias(alias, new JSONArray("[63,1,41,68,140,9,0,0]"));
		edit.performClick();
		edit.performClick();
		// At 9 off, Relax position is marked with m, so 9 lies inside the tolerance; the other
		// rows stay unmarked.
		assertEquals("Sitting position/- Legs raised/- Relax position/m Light/- Heating/-", ControlMemoryTest.rows(screen));
	}
}
