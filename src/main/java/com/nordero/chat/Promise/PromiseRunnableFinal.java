/*
 * A callback type in the promise package that takes no arguments and returns nothing.
 */
package com.nordero.chat.Promise;

public interface PromiseRunnableFinal
{
    public abstract void run();
}
