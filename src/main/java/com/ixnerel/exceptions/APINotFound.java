/*
 * Subtype of APIFailure that adds nothing, so catching APIFailure also catches it.
 */
package com.ixnerel.exceptions;

public class APINotFound extends APIFailure {

}
