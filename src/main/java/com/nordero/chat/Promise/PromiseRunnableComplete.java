/*
 * Gets a promise's final value and exception; Promise uses it to nest promises.
 */
package com.nordero.chat.Promise;

public interface PromiseRunnableComplete
{
  public abstract void run (Object result, Exception exception);
}
