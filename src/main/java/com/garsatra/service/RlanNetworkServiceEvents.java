/*
 * Callbacks a network service uses to report connection state changes, raw events, login results,
 * radio messages, device discovery, and parsed device, profile and room lists.
 */
package com.garsatra.service;

import com.garsatra.DeviceGroup;
import com.garsatra.Profile;
import com.garsatra.device.RlanClientDevice;

import java.util.List;

public interface RlanNetworkServiceEvents {

	public void onConnecting();
	public void onConnected();
	public void onDisconnected();
	public void onConnectFailed();
	public void onEvent( RlanEvent event);
	public void onDevList( List<RlanClientDevice> rlanClientDevice);
	/**
	 * Passes whether login succeeded along with the granted authorization level.
	 */
	public void onLoginAns(Boolean bOk, int iAuthLevel);
	public void onRadioMsg( RlanRadioMessage rlanRadioMessage); 
	public void onProfileList( List<Profile> profiles);
	public void onRoomList( List<DeviceGroup> rooms);
	public void onDevDiscover();

	

}
