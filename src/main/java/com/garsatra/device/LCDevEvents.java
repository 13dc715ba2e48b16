package com.garsatra.device;

/**
 * An interface to connect the device classes with the Devices view.
 *
 * This is the light controller.
 *
 */
public interface LCDevEvents {
    /**
     * Callbacks for an LCDev row; each receives the device concerned.
     */
    void OnClickOn(LCDev dev);
    void OnClickOff(LCDev dev);
    void OnClip(LCDev dev);
	void OnTimerClick(LCDev caller);
}
