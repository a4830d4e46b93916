/*
 * Opens the app as AppHost.start does, renders it with native graphics, and writes a screenshot of
 * the first screen to a PNG file while printing the screen's class name.
 */
package de.quataro.lattoflex.lattoflex;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start command (see README): opens the app, prints the screen it shows and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		Activity screen = AppHost.start();
		// The path is relative to the working directory the test runs in.
		File png = new File("target/screen.png");
		AppHost.screenshot(screen, png);
		System.out.println("Opened " + screen.getClass().getSimpleName() + ", screenshot " + png.getAbsolutePath());
	}
}
