/*
 * Adapts a list of DeviceGroup items to rows that show only each group's name. ArrayAdapter holds
 * the same list reference given to the constructor, and getCount reads it, so changes to that list
 * appear after notifyDataSetChanged.
 */
package com.garsatra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class RoomListAdapter extends ArrayAdapter<DeviceGroup> {

    private List<DeviceGroup> mItems = new ArrayList<DeviceGroup>();

    public RoomListAdapter(Context context, int textViewResourceId,List<DeviceGroup> objects) {
        super(context, textViewResourceId, objects);
        mItems = objects;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DeviceGroup currentNode = getItem(position);

        LayoutInflater myInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call. convertView is not reused.
        View myView = myInflater.inflate(R.layout.room_listitem, parent, false);
        
        TextView tv = (TextView) myView.findViewById(R.id.lblRoomName);
        tv.setText(currentNode.getName());
        	
        return myView;
    }
}
