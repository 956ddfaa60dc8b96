/*
 * Checked exception with no fields, signalling only through its type.
 */
package com.ixnerel.exceptions;

public class AlreadyInSync extends Exception {

}
