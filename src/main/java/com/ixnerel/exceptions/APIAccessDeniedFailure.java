/*
 * Checked failure subtype of APIFailure that adds no message or data.
 */
package com.ixnerel.exceptions;

public class APIAccessDeniedFailure extends APIFailure {

	private static final long serialVersionUID = 1L;

}
