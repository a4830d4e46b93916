package de.quataro.lattoflex.lattoflex;

/**
 * Start activity for tablets.
 */
public class ActivityStartTablet extends ActivityStart {
	
}
