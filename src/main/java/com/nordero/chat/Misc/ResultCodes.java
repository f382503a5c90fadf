package com.nordero.chat.Misc;

public class ResultCodes {
    /**
     * Same value as Activity.RESULT_OK.
     */
    public static final int RESULT_CODE_OK                  = -1;
    private static int counter                              = 2000;

    /**
     * Values are assigned in declaration order from counter: IDLE is 2000, GO_BACK is 2001. New
     * codes must be declared after counter.
     */
    public static final int RESULT_CODE_IDLE                = counter++;
    public static final int RESULT_CODE_GO_BACK             = counter++;
}
