/*
 * Callbacks a device row raises to edit or delete its device.
 */
package com.garsatra;

import com.garsatra.device.RlanClientDevice;

interface RlanDeviceItemEvents {
	void OnEdit(RlanClientDevice dev); 
	void OnDelete(RlanClientDevice dev);
}
