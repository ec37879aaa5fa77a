package ar.com.na8.fandanz.helper;

import android.util.Patterns;

/**
 * Checks of what the user types in the login and sign-up forms.
 */
public class ValidationHelper {

	/** True when s is a well-formed e-mail address. */
	public boolean checkEmail(String s) {
		return s != null && Patterns.EMAIL_ADDRESS.matcher(s).matches();
	}
}
