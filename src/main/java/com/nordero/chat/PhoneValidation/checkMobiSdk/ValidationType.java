package com.nordero.chat.PhoneValidation.checkMobiSdk;

/**
 * Validation methods of the CheckMobi API, with the value the API expects in "type".
 */
public enum ValidationType
{
	SMS("sms"),
	IVR("ivr"),
	REVERSE_CLI("reverse_cli");

	private final String value;

	ValidationType(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}
