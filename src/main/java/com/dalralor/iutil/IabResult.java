package com.dalralor.iutil;

/**
 * Outcome of a billing operation: the service's response code (0 is success, negative codes are
 * the helper's own failures) and a message saying what happened.
 */
public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	/**
	 * Only 0 is success; USER_CANCELED and every negative code count as failures.
	 */
	public boolean isSuccess() {
		return response == IabHelper.OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
