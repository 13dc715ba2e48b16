/*
 * Callback pair for open and close requests on a WSDev.
 */
package com.garsatra.device;

public interface WSDevEvents {
    void onClickOpen(WSDev sw);
    void onClickClose(WSDev sw);
}
