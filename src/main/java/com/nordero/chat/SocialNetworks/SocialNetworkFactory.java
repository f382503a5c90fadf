package com.nordero.chat.SocialNetworks;

import android.content.Context;

public class SocialNetworkFactory {

    public enum SocialNetworkType {
        GOOGLEPLUS("GOOGLEPLUS"),
        FACEBOOK("FACEBOOK"),
        CONTACTS("CONTACTS"),
        NORDERO("NORDERO");

        private final String value;

        SocialNetworkType(String nativeType) {
            value = nativeType;
        }

        /**
         * Returns the same text as the constant's name.
         */
        public String toString() {
            return value;
        }
    }

    /**
     * Google Plus and Facebook return shared singletons, while CONTACTS creates a new
     * PhoneContacts on each call. NORDERO returns null, and a null type throws.
     */
    public static SocialNetwork get(Context context, SocialNetworkType socialNetworkType) {
        SocialNetwork instance = null;
        switch (socialNetworkType) {
            case GOOGLEPLUS:
                instance = GooglePlus.getInstance(context);
                break;
            case FACEBOOK:
                instance = Facebook.getInstance(context);
                break;
            case CONTACTS:
                instance = new PhoneContacts(context);
                break;
            default:
                break;
        }
        return instance;
    }
}
