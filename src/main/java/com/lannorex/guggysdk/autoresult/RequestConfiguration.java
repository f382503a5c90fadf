/*
 * Empty generic base that the keyboard request configurations extend.
 */
package com.lannorex.guggysdk.autoresult;

public class RequestConfiguration<T extends RequestConfiguration> {
}
