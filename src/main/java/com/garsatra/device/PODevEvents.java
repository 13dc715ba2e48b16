/*
 * Declares four callbacks, each receiving the PODev that raised it.
 */
package com.garsatra.device;

public interface PODevEvents {
    void onClickOn(PODev dev);
    void onClickOff(PODev dev);
    void onClip(PODev dev);
	void onTimerClick(PODev caller);
}
