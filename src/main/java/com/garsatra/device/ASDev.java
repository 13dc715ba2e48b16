/*
 * Builds the thermometer with the service type derived from its id string, adding nothing else to
 * RlanClientDevice.
 */
package com.garsatra.device;

import com.garsatra.RlanService;

/**
 * Indoor thermometer; shown with the generic row.
 */
public class ASDev extends RlanClientDevice {
	ASDev(String name, String idString, int channel) {
		super(RlanService.getServiceType(idString), name, idString, channel);
	}
}
