/*
 * Shows a list of profiles, one inflated row per item, each with the profile's name.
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

public class ProfileListAdapter extends ArrayAdapter<Profile> {

    private List<Profile> mItems = new ArrayList<Profile>();

    public ProfileListAdapter(Context context, int textViewResourceId, List<Profile> objects) {
        super(context, textViewResourceId, objects);
        // Keeps the caller's list, which is also the one the superclass holds, so later changes to
        // it are reflected in getCount.
        mItems = objects;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater myInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Every call inflates a new profile_listitem row and fills it from the item at that
        // position.
        View myView = myInflater.inflate(R.layout.profile_listitem, parent, false);

        TextView tv = (TextView) myView.findViewById(R.id.lblProfileName);
        tv.setText(getItem(position).getName());

        return myView;
    }
}
