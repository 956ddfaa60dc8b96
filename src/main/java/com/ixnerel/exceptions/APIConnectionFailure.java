package com.ixnerel.exceptions;

/**
 * Error response from the API.
 * @param url URL the error occurred at
 * @param message Error message from the API
 *
 */
public class APIConnectionFailure extends Exception {

	private static final long serialVersionUID = 1L;
	private String url;
	private String message;
	
	public APIConnectionFailure(String url, String message) {
		this.url = url;
		this.message = message;
	}
	
	/**
	 * Overrides Throwable.getMessage to return the stored message, since no message is passed to
	 * the superclass.
	 */
	public String getMessage() {
		return message;
	}
	
	public String getURL() {
		return url;
	}

}
