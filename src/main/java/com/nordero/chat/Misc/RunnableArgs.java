/*
 * Callback taking any number of untyped arguments and returning nothing.
 */
package com.nordero.chat.Misc;

public interface RunnableArgs {
  void run(Object... args);
}
