/*
 * Holds a UPnP device type URN string as a shared constant.
 */
package com.evdelix;

public class UPNP {
	  public static final String DEVICE_RLAN = "urn:schemas-upnp-org:device:RlanDevice:1";  

}
