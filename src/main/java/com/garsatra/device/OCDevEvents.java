package com.garsatra.device;

/**
 * An interface to connect the device classes with the Devices view.
 *
 * This is the Open Closed Shader Controller.
 *
 */
public interface OCDevEvents {
	/**
	 * Callbacks for an OCDev row; each receives the device concerned.
	 */
	void onUp(OCDev caller);
	void onDown(OCDev caller);
	void onStop(OCDev caller);
	void onClip(OCDev caller);
}
