/*
 * Holds a found device's host and serial number, filled in by ControlPoint.handle.
 */
package com.evdelix;

public class Device {
	
	public String IP;
	public String serialNumber;

}
