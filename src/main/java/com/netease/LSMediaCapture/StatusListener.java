/*
 * Reports an outcome: success, or an error with a reason string.
 */
package com.netease.LSMediaCapture;

public interface StatusListener
{
	public void onSuccess();
	public void onError(String reason);
}
