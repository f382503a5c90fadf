/*
 * Callback that Promise.cancel() runs after cancelling the promise's started tasks.
 */
package com.nordero.chat.Promise;

public interface PromiseRunnableCancel
{
  public abstract void run ();
}
