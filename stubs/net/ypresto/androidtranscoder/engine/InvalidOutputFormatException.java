/*
 * Stand-in for net.ypresto.androidtranscoder.engine.InvalidOutputFormatException (Android
 * transcoder library). It is a stand-in because the transcoder library is not served.
 * The copying stand-in never rejects a format, so it never throws this.
 */
package net.ypresto.androidtranscoder.engine;

/**
 * The requested output format cannot be produced.
 */
public class InvalidOutputFormatException extends RuntimeException {

    public InvalidOutputFormatException(String message) {
        super(message);
    }
}
