package com.nordero.chat.Misc;

import java.util.Comparator;

/**
 * Orders strings the way people read numbers in them: runs of digits compare by their value, so
 * "9" comes before "10" and "file2" before "file10". Any object is compared through its
 * toString(), so files in one folder sort by name.
 */
public class NaturalOrderComparator implements Comparator<Object> {

    @Override
    public int compare(Object object1, Object object2) {
        String string1 = String.valueOf(object1);
        String string2 = String.valueOf(object2);

        int index1 = 0;
        int index2 = 0;

        while (index1 < string1.length() && index2 < string2.length()) {
            char char1 = string1.charAt(index1);
            char char2 = string2.charAt(index2);

            if (Character.isDigit(char1) && Character.isDigit(char2)) {
                int end1 = getEndOfDigits(string1, index1);
                int end2 = getEndOfDigits(string2, index2);

                int result = compareNumbers(string1.substring(index1, end1), string2.substring(index2, end2));
                if (result != 0) {
                    return result;
                }

                index1 = end1;
                index2 = end2;
            } else {
                if (char1 != char2) {
                    return char1 - char2;
                }

                index1++;
                index2++;
            }
        }

        // Equal up to the shorter string: the shorter one comes first.
        return (string1.length() - index1) - (string2.length() - index2);
    }

    private static int getEndOfDigits(String string, int start) {
        int end = start;
        while (end < string.length() && Character.isDigit(string.charAt(end))) {
            end++;
        }
        return end;
    }

    /**
     * Compares two digit runs by value without parsing them, so runs longer than a long still
     * work. With equal values the run with fewer leading zeros comes first ("7" before "007").
     */
    private static int compareNumbers(String digits1, String digits2) {
        String value1 = stripLeadingZeros(digits1);
        String value2 = stripLeadingZeros(digits2);

        if (value1.length() != value2.length()) {
            return value1.length() - value2.length();
        }

        int result = value1.compareTo(value2);
        if (result != 0) {
            return result;
        }

        return digits1.length() - digits2.length();
    }

    private static String stripLeadingZeros(String digits) {
        int start = 0;
        while (start < digits.length() - 1 && digits.charAt(start) == '0') {
            start++;
        }
        return digits.substring(start);
    }
}
