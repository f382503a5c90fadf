/*
 * Contract for one phone validation method: starting and confirming return promises, and getters
 * expose the validation id, the type name and a possibly-null SMS pattern.
 */
package com.nordero.chat.PhoneValidation;

import com.nordero.chat.Promise.Promise;

public interface PhoneValidator {
    public Promise startValidation(final String phoneNumber,final String normalizedNumber, final String nextMethod);
    public Promise confirmValidation(final String verificationCode);
    public void release();
    String getValidateId();
    String getTypeName();

    public String getSMSPattern();
}
