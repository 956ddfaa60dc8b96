/*
 * Checked exception with an empty constructor, carrying no message or cause.
 */
package com.ixnerel.exceptions;

public class InvalidUsernameOrPassword extends Exception {
	public InvalidUsernameOrPassword() {
	}
}
