package com.nordero.chat.PhoneValidation.checkMobiSdk;

import java.util.Map;

public interface AsyncResponse
{
	/**
	 * Receives the outcome of a request: its HTTP status and its parsed response body.
	 */
	void OnRequestCompleted(int httpStatus, Map<String, Object> result, String errorMsg);
}
