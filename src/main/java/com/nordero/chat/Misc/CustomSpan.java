/*
 * Contract for spans that remember the matched text, its replacement, and the replaced range's
 * start and end.
 */
package com.nordero.chat.Misc;

public interface CustomSpan {

    void setMatchString(String value);
    void setReplaceString(String value);
    void setReplaceStart(int value);
    void setReplaceEnd(int value);

    String getMatchString();
    String getReplaceString();
    int getReplaceStart();
    int getReplaceEnd();
}
