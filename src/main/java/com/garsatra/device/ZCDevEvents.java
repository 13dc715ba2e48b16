/*
 * Callback that receives the ZCDev on which a push was made.
 */
package com.garsatra.device;

public interface ZCDevEvents {
	void onPush(ZCDev dev);
}
