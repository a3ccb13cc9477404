/*
 * Abstract Runnable base that exposes a retry count of five.
 */
package com.zenrano.sync;

public abstract class RetryableTask implements Runnable
{
	private int retryCount = 5;

	public int getRetryCount()
	{
		return retryCount;
	}
}
