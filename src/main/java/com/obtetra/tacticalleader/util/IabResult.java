package com.obtetra.tacticalleader.util;

/**
 * The result of a billing operation: the store's response code (0 OK, 1 user canceled, 3 billing unavailable,
 * 7 item already owned, 8 item not owned) or one of IabHelper's own negative codes, and a message.
 */
public class IabResult {

	int response;
	String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	/**
	 * Only 0 is success; every other code, including 1 for user canceled, is a failure.
	 */
	public boolean isSuccess() {
		return 0 == response;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
