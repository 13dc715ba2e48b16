/*
 * Holds a group's id, its name and the ids of its assigned devices, and hasDevice tests membership
 * by comparing each stored id with a device's own id.
 */
package com.garsatra;

import com.garsatra.device.RlanClientDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceGroup
{
	public DeviceGroup(String id, String name)
	{
		_id = id;
		_name = name;
	}
	public String getId()
	{
		return _id;
	}
	public void setId(String id)
	{
		_id = id;
	}
	public String getName()
	{
		return _name;
	}
	public void setName(String name)
	{
		_name = name;
	}
	
	public void				addDevice(RlanClientDevId devId)
	{
		_devIds.add(devId);
	}
	
	public boolean 			hasDevice(RlanClientDevice dev)
	{
		for(RlanClientDevId devId : _devIds)
		{
			// Relies on RlanClientDevId.equals matching the value from dev.getId().
			if(devId.equals(dev.getId()))
				return true;
		}
		return false;
	}
	
	/**
	 * addDevice appends without checking, so duplicate ids can be stored, but they do not change
	 * what hasDevice answers.
	 */
	List<RlanClientDevId> _devIds = new ArrayList<RlanClientDevId>();
	
	private String _id;
	private String _name;

}
