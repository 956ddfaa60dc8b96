/*
 * Checked exception with an empty constructor and no message, cause or data.
 */
package com.ixnerel.exceptions;

public class InvalidAccessCode extends Exception {
	public InvalidAccessCode() {
	}
}
