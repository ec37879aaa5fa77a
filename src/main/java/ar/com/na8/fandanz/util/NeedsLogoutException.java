package ar.com.na8.fandanz.util;

/**
 * Thrown when there is no valid local user (no user id, or no stored User row); the caller logs
 * out.
 */
public class NeedsLogoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public NeedsLogoutException() {
		super();
	}
}
