/*
 * Base checked exception, with no fields, that APINotFound and APIAccessDeniedFailure extend.
 */
package com.ixnerel.exceptions;

public class APIFailure extends Exception {

	private static final long serialVersionUID = 1L;

}
