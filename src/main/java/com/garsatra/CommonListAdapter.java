/*
 * Adapts a list of RlanClientDevice objects for a list view and lets each device supply both its
 * row layout and its row contents. onRadioMsg forwards an incoming radio message to every device
 * and refreshes the list once if any device reports a change.
 */
package com.garsatra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garsatra.device.RlanClientDevice;
import com.garsatra.service.RlanRadioMessage;

import java.util.ArrayList;
import java.util.List;

public class CommonListAdapter extends ArrayAdapter<RlanClientDevice> 
{
	private List<RlanClientDevice> items = new ArrayList<RlanClientDevice>();
	
	public CommonListAdapter(Context context, int textViewResourceId, List<RlanClientDevice> objects) 
	{
		super(context, textViewResourceId, objects);
    	// Keeps the caller's list reference, so changes the caller makes to that list show up
    	// after the next notifyDataSetChanged.
    	items = objects;
	}
		
	public int getCount(){
		return items.size();
	}
		
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		RlanClientDevice item = items.get(position);
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is ignored, because each device
		// can use a different layout.
		View v = vi.inflate(item.getLayoutResource(), parent, false);
    	return item.getView(position, v, parent);
	}
	
	public void						onRadioMsg(RlanRadioMessage iMsg)
	{
		boolean updated = false;
		for (RlanClientDevice item : items)	
		{
			// Every device sees the message, not only the first match, and updated becomes true if
			// any device returns true.
			if(item.onRadioMsg(iMsg._sSender, iMsg._sTag, iMsg._sMsgBody))
					updated = true;
		}
		
		if(updated)
			notifyDataSetChanged(); 
	}
}
