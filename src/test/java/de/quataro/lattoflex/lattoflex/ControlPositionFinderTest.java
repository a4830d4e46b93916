/*
 * Checks the position finder screen: the positions offered for a bed with all engines, the preview
 * a choice draws, the positions apply sends to GatewayStandIn and the video the play button opens.
 * ControlHost.settle accepts the finder, so FragmentPositionFinder is a FragmentControlMotor and
 * waits on the same connection state.
 */
package de.quataro.lattoflex.lattoflex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import de.quataro.stubs.GatewayStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The position finder against the gateway stand-in: choose, preview, apply, watch the video. */
@RunWith(RobolectricTestRunner.class)
public class ControlPositionFinderTest {

	/** Presses the choose button and returns the dialog's entries. */
	static String choices(FragmentPositionFinder finder) throws Exception {
		// The choose button takes a held press; idle(0) lets the dialog show before its list is
		// read from the latest dialog.
		ControlHost.hold(finder.getView().findViewById(R.id.selectPostionButton), 0);
		ControlHost.idle(0);
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		String names = "";
		for (int i = 0; i < items.getCount(); i++) {
			// Each entry is followed by ";", so the result also ends with one.
			names += items.getItem(i) + ";";
		}
		return names;
	}

	@Test
	public void positionFinder() throws Exception {
		String alias = "finder-bed";
		GatewayStandIn gateway = ControlHost.pair(alias);
		FragmentPositionFinder finder = (FragmentPositionFinder) ControlHost.openFromMenu(R.id.menu_item_5);
		ControlHost.settle(finder);
		View screen = finder.getView();

		// the bed has every engine (mask 63), so every entry fits it
		assertEquals("Reading;Relaxing;Legs raised;Flat;", choices(finder));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		ControlHost.idle(0);
		assertEquals("Reading", ((TextView) screen.findViewById(R.id.selectPostionButton)).getText().toString());
		// Reading draws part 0 at 14.4 and part 1 at 40 degrees, which apply turns into 120 and
		// 200: 0.12 and 0.2 degrees per unit.
		assertEquals(14.4, finder.systemDisplayView.parts[0].getRotationPoint().angle, 0.001);
		assertEquals(40, finder.systemDisplayView.parts[1].getRotationPoint().angle, 0.001);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.button_play).getVisibility());

		ControlHost.hold(screen.findViewById(R.id.buttonMotorDisplayApply), 0);
		ControlHost.untilEngines(gateway, alias, 120, 200, 0, 0, 0, 0);

		screen.findViewById(R.id.button_play).performClick();
		// Play starts a separate activity; it is created here from the recorded intent.
		Intent video = shadowOf(finder.getActivity()).getNextStartedActivity();
		ActivityVideoPlayer player = (ActivityVideoPlayer) AppHost.open(video);
		// The URI names the raw resource by its id in the app package.
		assertEquals("android.resource://de.quataro.lattoflex.lattoflex/" + R.raw.video_reading,
				shadowOf((VideoView) player.findViewById(R.id.videoPlayer)).getVideoURIString());
	}
}
