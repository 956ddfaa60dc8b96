/*
 * Extends Throwable directly, so catch clauses for Exception miss it; carries remaining points.
 */
package com.ixnerel.exceptions;

public class NotEnoughPointsException extends Throwable {
	
	public final int points_left;
	
	public NotEnoughPointsException(int points_left) {
		this.points_left = points_left;
	}
	
}
