/*
 * Stand-in for com.sinch.verification.Config (Sinch verification SDK).
 * It is a stand-in because it is the client of a phone-verification service that is out of reach
 * here.
 */
package com.sinch.verification;

import android.content.Context;

/**
 * The application key and context that verifications are made with.
 */
public class Config {

    private final String applicationKey;
    private final Context context;

    private Config(Builder builder) {
        this.applicationKey = builder.applicationKey;
        this.context = builder.context;
    }

    public static class Builder {

        private String applicationKey;
        private Context context;

        Builder() {}

        public Builder applicationKey(String applicationKey) {
            this.applicationKey = applicationKey;
            return this;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
