/*
 * Three argument-free callbacks: prepared, started and stopped.
 */
package com.netease.LSMediaCapture;

public interface MediaEventListener {
	void onPrepared();

	void onStarted();

	void onStopped();
}
