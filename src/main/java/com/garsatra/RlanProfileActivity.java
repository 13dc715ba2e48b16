/*
 * An activity with no behaviour of its own: it overrides no lifecycle method, and each
 * network-service callback it overrides ignores its input. Besides extending RlanBaseActivity, it
 * declares RlanNetworkServiceEvents itself.
 */
package com.garsatra;

import com.garsatra.device.RlanClientDevice;
import com.garsatra.service.RlanEvent;
import com.garsatra.service.RlanNetworkServiceEvents;
import com.garsatra.service.RlanRadioMessage;

import java.util.List;

public class RlanProfileActivity extends RlanBaseActivity implements RlanNetworkServiceEvents {

	@Override
	void OnServiceConnected() {
		
	}

	@Override
	void OnServiceDisconnected() {
		
	}

	@Override
	public void onDevList(List<RlanClientDevice> deviceList) {
		
	}

	@Override
	public void onRoomList(List<DeviceGroup> roomList) {
		
	}

	@Override
	public void onProfileList(List<Profile> profileList) {
		
	}

	@Override
	public void onEvent(RlanEvent event) {
		
	}

	@Override
	public void onRadioMsg(RlanRadioMessage rlanRadioMessage) {
		
	}

}
