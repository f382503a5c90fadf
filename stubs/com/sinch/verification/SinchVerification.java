/*
 * Stand-in for com.sinch.verification.SinchVerification (Sinch verification SDK).
 * It is a stand-in because it is the client of a phone-verification service that is out of reach
 * here.
 * This one plays the service locally: each initiate() gives the number a new random 4-digit
 * code, kept in a static map that a test or host reads with lastCode(number), as the user would
 * read the SMS or call.
 */
package com.sinch.verification;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Makes SMS and flash-call verifications. Both work the same way here: the code is sent to the
 * number and verify() compares what the user entered.
 */
public class SinchVerification {

    private static final Map<String, String> codes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private SinchVerification() {}

    public static Config.Builder config() {
        return new Config.Builder();
    }

    public static Verification createSmsVerification(Config config, String number, VerificationListener listener) {
        return new LocalVerification(number, listener);
    }

    public static Verification createFlashCallVerification(Config config, String number, VerificationListener listener) {
        return new LocalVerification(number, listener);
    }

    /**
     * For a test or host: the code last sent to the number, or null if none was sent.
     */
    public static String lastCode(String number) {
        synchronized (codes) {
            return codes.get(number);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class LocalVerification implements Verification {

        private final String number;
        private final VerificationListener listener;

        LocalVerification(String number, VerificationListener listener) {
            this.number = number;
            this.listener = listener;
        }

        /**
         * Each call sends a new code, and only the newest one is accepted.
         */
        @Override
        public void initiate() {
            String code = String.format(Locale.US, "%04d", random.nextInt(10000));
            synchronized (codes) {
                codes.put(number, code);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitiated(new InitiationResult());
                }
            });
        }

        @Override
        public void verify(String code) {
            String expected;
            synchronized (codes) {
                expected = codes.get(number);
            }
            final boolean matches = expected != null && expected.equals(code);
            post(new Runnable() {
                @Override
                public void run() {
                    if (matches) {
                        listener.onVerified();
                    } else {
                        listener.onVerificationFailed(new Exception("The code does not match"));
                    }
                }
            });
        }
    }
}
