/*
 * Drives the motor control on a phone, on an xlarge landscape tablet turned upright, and on
 * ActivityControlMotorLandscape. It checks the positions GatewayStandIn holds, the engine info the
 * screen keeps, and what reset, undo and saving a memory do. Each screen is first brought to a
 * connected, non-demo state through ControlHost.settle or a wait on its connection; only then do
 * held buttons and drags reach the gateway. Drags follow the hinge geometry of a PartView, and the
 * landscape screen's engine info is read by reflection. The asserts also fix how engine positions
 * map to part angles.
 */
package de.quataro.lattoflex.lattoflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.quataro.lattoconnect.LattoConnect;
import de.quataro.lattoflex.lattoflex.controlsystem.MotorSystemDisplay;
import de.quataro.lattoflex.lattoflex.controlsystem.PartView;
import de.quataro.stubs.GatewayStandIn;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** The motor control on a phone, on a tablet and turned to landscape, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControlMotorTest {

	/**
	 * One letter per part in display order: E when enabled, - when not, so "EE-EEE" means only
	 * part 2 is disabled.
	 */
	private static String enabledParts(PartView[] parts) {
		String s = "";
		for (PartView part : parts) {
			s += part.isEnabled() ? "E" : "-";
		}
		return s;
	}

	/**
	 * Drags a right-hinged part from flat up to the angle, as a finger around its hinge would, again
	 * while the part still turns from the last engine info (it ignores moves then). Moves less than
	 * 30 ms apart are dropped, so the tries are 100 ms apart.
	 */
	private static void drag(PartView part, double degrees) throws Exception {
		// There are up to 50 tries; each idle(100) runs six 20 ms steps, 120 ms of looper time,
		// before the next drag, so no move falls inside the 30 ms window.
		for (int i = 0; i < 50 && Math.abs(part.getRotationPoint().angle - degrees) > 0.01; i++) {
			ControlHost.idle(100);
			dragOnce(part, degrees);
		}
		assertEquals(degrees, part.getRotationPoint().angle, 0.01);
	}

	private static void dragOnce(PartView part, double degrees) {
		int[] hinge = new int[2];
		part.getHinge().getLocationOnScreen(hinge);
		float half = part.getHinge().getLayoutParams().width / 2f, x = hinge[0] + half, y = hinge[1] + half;
		// The drag starts 100 px left of the hinge centre, the flat position, and moves to the
		// point 100 px away at the given angle, up and to the left since screen y grows downward;
		// for 25 degrees that is about 90.6 px left and 42.3 px up.
		float toX = x - (float) (100 * Math.cos(Math.toRadians(degrees))), toY = y - (float) (100 * Math.sin(Math.toRadians(degrees)));
		ControlHost.touch(part, MotionEvent.ACTION_DOWN, x - 100, y);
		ControlHost.touch(part, MotionEvent.ACTION_MOVE, toX, toY);
		ControlHost.touch(part, MotionEvent.ACTION_UP, toX, toY);
	}

	/** The engine info the landscape screen holds, as text (null before the first). */
	private static String engineInfo(ActivityControlMotorLandscape landscape) {
		try {
			Field field = ActivityControlMotorLandscape.class.getDeclaredField("jArrayEngineInfo");
			field.setAccessible(true);
			Object info = field.get(landscape);
			return info == null ? null : info.toString();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void saveMemory(View memoryButton) throws Exception {
		memoryButton.performClick();
		ControlHost.idle(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ControlHost.idle(0);
	}

	@Test
	public void phoneMotorControl() throws Exception {
		String alias = "motor-phone";
		GatewayStandIn gateway = ControlHost.pair(alias);
		FragmentControlMotor motor = (FragmentControlMotor) ControlHost.openFromMenu(R.id.menu_item_1);
		// Before the first answer the screen runs in demo mode with undo hidden.
		assertTrue(motor.isDemoMode);
		assertEquals(View.GONE, motor.buttonUndo.getVisibility());

		ControlHost.settle(motor);
		assertEquals(View.VISIBLE, motor.buttonUndo.getVisibility());
		assertEquals("EE-EEE", enabledParts(motor.systemDisplayView.parts));
		assertEquals(1, motor.systemDisplayView.selectedPart);

		// back: four presses while held, then the thigh (right skips the motorless part 2)
		ControlHost.hold(motor.systemControlsView.buttonMoveUp, 300);
		// A 300 ms hold is 16 looper steps and gives four presses of 10, so the second engine
		// reads 40; the 200 ms hold on part 3 gives three presses, 30, for the third engine, and
		// one press down leaves 20.
		ControlHost.untilEngines(gateway, alias, 0, 40, 0, 0, 0, 0);
		motor.systemControlsView.buttonMoveRight.performClick();
		assertEquals(3, motor.systemDisplayView.selectedPart);
		ControlHost.hold(motor.systemControlsView.buttonMoveUp, 200);
		ControlHost.untilEngines(gateway, alias, 0, 40, 30, 0, 0, 0);
		ControlHost.hold(motor.systemControlsView.buttonMoveDown, 0);
		ControlHost.untilEngines(gateway, alias, 0, 40, 20, 0, 0, 0);
		// Two steps left go 3, 1, 0, skipping the motorless part 2 again.
		motor.systemControlsView.buttonMoveLeft.performClick();
		motor.systemControlsView.buttonMoveLeft.performClick();
		assertEquals(0, motor.systemDisplayView.selectedPart);

		// reset keeps the last engine info as the point undo goes back to
		ControlHost.until(() -> "[63,1,0,40,20,0,0,0]".equals(motor.jArrayEngineInfo.toString()));
		ControlHost.hold(motor.buttonReset, 0);
		ControlHost.untilEngines(gateway, alias, 0, 0, 0, 0, 0, 0);
		ControlHost.hold(motor.buttonUndo, 0);
		ControlHost.untilEngines(gateway, alias, 0, 40, 20, 0, 0, 0);
		ControlHost.until(() -> "[63,1,0,40,20,0,0,0]".equals(motor.jArrayEngineInfo.toString()));
		saveMemory(motor.memoryBtn);
		// The memory row keeps the mask as a string and the six positions as numbers.
		assertEquals("[[\"Motor 1\",\"63\",0,40,20,0,0,0]]", AppHost.prefs().getString("MemoryLattoflex", ""));

		// opened again, the display is drawn from the bed's engine info
		SherlockFragmentActivity main = (SherlockFragmentActivity) motor.getActivity();
		main.onBackPressed();
		FragmentControlMotor again = (FragmentControlMotor) ControlHost.open(main, R.id.menu_item_1);
		ControlHost.settle(again);
		// The asserts fix the angles: part 1 turns 0.2 degrees per unit, so 40 gives 8, and part 3
		// turns -0.12 per unit, so 20 gives -2.4.
		ControlHost.until(() -> again.systemDisplayView.parts[1].getRotationPoint().angle == 8);
		assertEquals(-2.4, again.systemDisplayView.parts[3].getRotationPoint().angle, 0.001);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletTouchModeAndApply() throws Exception {
		String alias = "motor-tablet";
		GatewayStandIn gateway = ControlHost.pair(alias);
		FragmentControlMotor motor = (FragmentControlMotor) ControlHost.openFromMenu(R.id.menu_item_1);
		ControlHost.settle(motor);
		// turned upright (the main screen takes the turn itself), it connects again and its buttons work
		Configuration upright = new Configuration(motor.getResources().getConfiguration());
		upright.orientation = Configuration.ORIENTATION_PORTRAIT;
		motor.getActivity().onConfigurationChanged(upright);
		ControlHost.settle(motor);
		// The first click hides apply; the second switches to touch mode, hiding the move buttons
		// and showing apply.
		motor.systemControlsView.buttonSettingMode.performClick();
		assertEquals(View.INVISIBLE, motor.systemControlsView.buttonApply.getVisibility());
		motor.systemControlsView.buttonSettingMode.performClick();
		assertEquals(View.INVISIBLE, motor.systemControlsView.buttonMoveUp.getVisibility());
		assertEquals(View.VISIBLE, motor.systemControlsView.buttonApply.getVisibility());
		ControlHost.idle(1000);

		drag(motor.systemDisplayView.parts[1], 25);
		ControlHost.hold(motor.systemControlsView.buttonApply, 0);
		// 25 degrees on part 1, at 0.2 degrees per unit, is 125 for the second engine.
		ControlHost.untilEngines(gateway, alias, 0, 125, 0, 0, 0, 0);
	}

	@Test
	public void theLandscapeControlBeforeTheFirstEngineInfo() throws Exception {
		String alias = "motor-early";
		GatewayStandIn gateway = ControlHost.pair(alias);
		// The undo point is stored before the activity starts, so the screen has one before any
		// engine info arrives.
		AppHost.prefs().edit().putString("prefKeyUndoPostions", "[63,1,0,125,0,0,0,0]").commit();
		ActivityControlMotorLandscape landscape = (ActivityControlMotorLandscape) AppHost.open(
				new Intent(RuntimeEnvironment.getApplication(), ActivityControlMotorLandscape.class));
		View undo = landscape.findViewById(R.id.buttonMotorDisplayUndo);
		ControlHost.until(() -> landscape.connection.status == LattoConnect.ConnectingStatus.connected && undo.getVisibility() == View.VISIBLE);
		// no positions to save yet; reset keeps the undo point stored earlier
		saveMemory(landscape.findViewById(R.id.button_memory));
		// Saving without positions leaves the preference at its default.
		assertEquals("", AppHost.prefs().getString("MemoryLattoflex", ""));
		ControlHost.hold(landscape.findViewById(R.id.buttonMotorDisplayReset), 0);
		ControlHost.hold(undo, 0);
		// Reset, then undo, ends at the stored 0, 125, 0, 0, 0, 0.
		ControlHost.untilEngines(gateway, alias, 0, 125, 0, 0, 0, 0);
	}

	@Test
	public void theLandscapeControlOnAnOpenBluetoothLink() throws Exception {
		// BluetoothTest sets up the phone and an LE bed the app has stored, and the bed accepts
		// the link; the idle lets that link come up before the landscape screen opens.
		BluetoothTest phone = new BluetoothTest();
		phone.phone();
		BluetoothDevice bed = phone.device("C0:FF:EE:00:00:41", "Lattoflex", BluetoothDevice.DEVICE_TYPE_LE);
		BluetoothTest.storeBed(bed.getAddress(), "Bed");
		AppHost.start();
		BluetoothTest.bedAccepts(bed);
		BluetoothTest.idle(700);
		// the link the main screen opened is taken over: not reported as failed, so no demo mode
		ActivityControlMotorLandscape landscape = (ActivityControlMotorLandscape) AppHost.open(
				new Intent(RuntimeEnvironment.getApplication(), ActivityControlMotorLandscape.class));
		BluetoothTest.idle(1600);
		// A visible undo shows that demo mode did not start, as in the phone test, where undo is
		// gone while in demo mode.
		assertEquals(View.VISIBLE, landscape.findViewById(R.id.buttonMotorDisplayUndo).getVisibility());
	}

	@Test
	public void turningThePhoneOpensTheLandscapeControl() throws Exception {
		String alias = "motor-landscape";
		GatewayStandIn gateway = ControlHost.pair(alias);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before the screen opens, so it is already there when the
		// screen starts.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		FragmentControlMotor motor = (FragmentControlMotor) ControlHost.openFromMenu(R.id.menu_item_1);
		ControlHost.settle(motor);
		ControlHost.hold(motor.systemControlsView.buttonMoveUp, 100);
		// A 100 ms hold is six steps and gives two presses, 20.
		ControlHost.untilEngines(gateway, alias, 0, 20, 0, 0, 0, 0);

		// gravity along the x axis: the phone lies on its side
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {9.81f, 0, 0}).setTimestamp(1).build());
		// The screen does not turn itself; it starts the landscape activity, which AppHost.open
		// then creates from the recorded intent.
		Intent turned = shadowOf(motor.getActivity()).getNextStartedActivity();
		assertEquals(ActivityControlMotorLandscape.class.getName(), turned.getComponent().getClassName());
		ActivityControlMotorLandscape landscape = (ActivityControlMotorLandscape) AppHost.open(turned);
		ControlHost.until(() -> landscape.connection.status == LattoConnect.ConnectingStatus.connected && engineInfo(landscape) != null);
		ControlHost.idle(1000);

		// undo takes the bed back to where it stood before the move made in portrait
		ControlHost.hold(landscape.findViewById(R.id.buttonMotorDisplayUndo), 0);
		ControlHost.untilEngines(gateway, alias, 0, 0, 0, 0, 0, 0);

		ViewGroup display = (ViewGroup) landscape.findViewById(R.id.motorDisplayContainer);
		drag(((MotorSystemDisplay) display.getChildAt(0)).parts[1], 25);
		ControlHost.hold(landscape.findViewById(R.id.buttonMotorDisplayApply), 0);
		ControlHost.untilEngines(gateway, alias, 0, 125, 0, 0, 0, 0);
		// The screen's engine info must show the new position before reset, so undo has that
		// position to go back to.
		ControlHost.until(() -> "[63,1,0,125,0,0,0,0]".equals(engineInfo(landscape)));

		ControlHost.hold(landscape.findViewById(R.id.buttonMotorDisplayReset), 0);
		ControlHost.untilEngines(gateway, alias, 0, 0, 0, 0, 0, 0);
		ControlHost.hold(landscape.findViewById(R.id.buttonMotorDisplayUndo), 0);
		ControlHost.untilEngines(gateway, alias, 0, 125, 0, 0, 0, 0);
		ControlHost.until(() -> "[63,1,0,125,0,0,0,0]".equals(engineInfo(landscape)));
		saveMemory(landscape.findViewById(R.id.button_memory));
		assertEquals("[[\"Motor 1\",\"63\",0,125,0,0,0,0]]", AppHost.prefs().getString("MemoryLattoflex", ""));

		// Gravity along y, with the phone upright again, closes the landscape screen.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0, 9.81f, 0}).setTimestamp(2).build());
		assertTrue(landscape.isFinishing());
	}
}
