/*
 * Holds the app's custom permission name strings as constants for use in code.
 */
package com.nordero.chat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.nordero.chat.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.nordero.chat.permission.RECEIVE_ADM_MESSAGE";
    }
}
