/*
 * Extends Throwable directly, so it is checked yet escapes catch clauses for Exception.
 */
package com.ixnerel.exceptions;

public class NotModifiedException extends Throwable {

}
