/*
 * Handler that Promise runs once with the exception that rejected it.
 */
package com.nordero.chat.Promise;

public interface PromiseRunnableReject
{
  public abstract void run (Exception exception);
}
