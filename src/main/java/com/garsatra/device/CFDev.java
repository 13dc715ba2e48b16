/*
 * Builds the fan with the service type derived from its id string, adding nothing else to
 * RlanClientDevice.
 */
package com.garsatra.device;

import com.garsatra.RlanService;

/**
 * Ceiling fan; shown with the generic row.
 */
public class CFDev extends RlanClientDevice {
	CFDev(String name, String idString, int channel) {
		super(RlanService.getServiceType(idString), name, idString, channel);
	}
}
