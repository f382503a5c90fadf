/*
 * Declares an empty public class with no members or behaviour.
 */
package com.lannorex.guggysdk.util;

public class Util {
}
