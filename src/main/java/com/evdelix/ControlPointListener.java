/*
 * Callbacks reporting devices added or removed, and changes to a search-state flag.
 */
package com.evdelix;

public interface ControlPointListener {
	
	void onDeviceAdd (Device dev);
	void onDeviceRemove (Device dev);
	void onStateChange (Boolean bSearch);

}
