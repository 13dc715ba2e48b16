/*
 * Pairs an action id and name with the RlanClientDevice it applies to; all three values are set
 * once in the constructor and exposed only through getters.
 */
package com.garsatra;

import com.garsatra.device.RlanClientDevice;

public class ProfileAction
{
	public ProfileAction(String id, RlanClientDevice dev, String name)
	{
		_id = id;
		_dev = dev;
		_name = name;
	}
		
	public String 					getId() { return _id; }
	public RlanClientDevice 		getDevice() { return _dev; }
	public String 					getName() { return _name; }
	
	
	private RlanClientDevice 		_dev;
	private String 					_id;
	private String 					_name;
		
}
