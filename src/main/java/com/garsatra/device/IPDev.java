package com.garsatra.device;

import com.garsatra.RlanService;

/**
 * Infra barrier controller; shown with the generic row.
 */
public class IPDev extends RlanClientDevice {
	IPDev(String name, String idString, int channel) {
		super(RlanService.getServiceType(idString), name, idString, channel);
	}
}
