/*
 * Checked exception with only an empty constructor, carrying no message or cause.
 */
package com.ixnerel.exceptions;

public class AccountExpiredException  extends Exception{
	public AccountExpiredException() {
	}
}
