/*
 * Callback that reports a button state together with the YCDev concerned.
 */
package com.garsatra.device;

public interface YCDevEvents {
	void onPush(int buttonState, YCDev dev);
}
