/*
 * Stand-in for com.facebook.HttpMethod (Facebook SDK).
 * It is a stand-in because the served SDK needs support libraries newer than the ones this app
 * builds with, and there is no Facebook service here.
 */
package com.facebook;

/**
 * The method of a Graph request.
 */
public enum HttpMethod {
    GET
}
