/*
 * Lets lock succeed for the first caller only until unlock is called.
 */
package com.nordero.chat.Utils;

public class UtilsSemaphore
{
	public int counter;

	public UtilsSemaphore()
	{
		counter = 0;
	}

	public boolean lock()
	{
		boolean result = ++counter < 2;
		if ( !result )
		{
			unlock();
		}
		return result;
	}

	public void unlock()
	{
		--counter;
	}
}
