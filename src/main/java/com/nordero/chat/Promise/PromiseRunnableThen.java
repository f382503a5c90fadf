/*
 * One promise step: gets the previous group's results and may return a Promise.
 */
package com.nordero.chat.Promise;

public interface PromiseRunnableThen
{
  public abstract Object run (Object [] arg) throws Exception;
}
