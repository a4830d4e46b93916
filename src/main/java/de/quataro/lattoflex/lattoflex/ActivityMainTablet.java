/*
 * Tablet variant of the main screen, inheriting everything from ActivityMain.
 */
package de.quataro.lattoflex.lattoflex;

public class ActivityMainTablet extends ActivityMain {

}
