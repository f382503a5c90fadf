package com.nordero.chat.PhoneValidation.checkMobiSdk;

/**
 * Error codes the CheckMobi API returns in the "code" field of a failed request.
 */
public enum ErrorCode
{
	/**
	 * Stands for any code not listed here.
	 */
	ErrorCodeNone(0),
	ErrorCodeInvalidApiKey(1),
	ErrorCodeInvalidPhoneNumber(2),
	ErrorCodeInsufficientFunds(5),
	ErrorCodeInsufficientCLIValidations(6),
	ErrorCodeValidationMethodNotAvailableInRegion(8),
	ErrorCodeInvalidNotificationUrl(9),
	ErrorCodeInvalidEventPayload(10);

	private final int value;

	ErrorCode(int value)
	{
		this.value = value;
	}

	/**
	 * Never returns null: an unknown code gives ErrorCodeNone.
	 */
	public static ErrorCode get(int code)
	{
		for (ErrorCode errorCode : values())
		{
			if (errorCode.value == code)
			{
				return errorCode;
			}
		}
		return ErrorCodeNone;
	}
}
