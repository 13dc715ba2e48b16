/*
 * Describes one stored profile: an id, a name and its actions, sorted by their integer order.
 */
package com.garsatra;

import java.util.Map;
import java.util.TreeMap;

/**
 * A profile (action list) kept on the gateway. Its actions are held by their order, so the values
 * of getActionMap() come in that order.
 */
public class Profile
{
	public Profile(String id, String name)
	{
		_id = id;
		_name = name;
	}

	public String getId()
	{
		return _id;
	}

	public String getName()
	{
		return _name;
	}

	public void addAction(int order, ProfileAction action)
	{
		// Adding a second action with the same order replaces the first.
		_actions.put(order, action);
	}

	public Map<Integer, ProfileAction> getActionMap()
	{
		// Returns the live map, so changes made through it change the profile.
		return _actions;
	}

	private String _id;
	private String _name;
	private Map<Integer, ProfileAction> _actions = new TreeMap<Integer, ProfileAction>();
}
