/*
 * Checked exception with an empty constructor and no message, cause or data.
 */
package com.ixnerel.exceptions;

public class RegisterInvalidEmailException extends Exception {
	public RegisterInvalidEmailException() {
	}

	
}
