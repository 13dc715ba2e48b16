/*
 * Callback set for switch actions, each receiving the affected WCDev.
 */
package com.garsatra.device;

public interface WCDevEvents {
    void onClickOn(WCDev sw);
    void onClickOff(WCDev sw);
    void onClip(WCDev sw);
    void onTimerClick(WCDev sw);
}
