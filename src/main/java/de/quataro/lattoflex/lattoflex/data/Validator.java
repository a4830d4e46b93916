/*
 * Checks user input against Android's built-in email pattern; a null address is rejected before it
 * reaches the matcher.
 */
package de.quataro.lattoflex.lattoflex.data;

import android.util.Patterns;

/**
 * Checks of user input.
 */
public class Validator {

	/**
	 * @param email
	 * 		the address the user typed
	 * @return true if it has the form of an email address
	 */
	public static boolean validateEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
