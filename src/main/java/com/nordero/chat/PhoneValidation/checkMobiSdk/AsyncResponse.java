package com.nordero.chat.PhoneValidation.checkMobiSdk;

import java.util.Map;

public interface AsyncResponse
{
	/**
	 * Receives the outcome of a request for the given service id.
	 */
	void OnRequestCompleted(int service_id, Map<String, Object> vectorVerificationInfos, String errorMsg);
}
