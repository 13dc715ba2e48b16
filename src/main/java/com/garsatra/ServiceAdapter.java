/*
 * Feeds the service menu and keeps at most one entry per ServiceType. AddService drops NOTYPE and
 * any type already recorded in mServices. getCount returns the size of that set, which matches the
 * list size as long as items are added only through AddService. Both Clear and clear empty the
 * list and the set together.
 */
package com.garsatra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ServiceAdapter extends ArrayAdapter<RlanService> {
    /**
     * Used only to test membership by type. The visible order of rows follows insertion into the
     * adapter's list, not the set's order.
     */
    private Set<RlanService.ServiceType> mServices = new TreeSet<RlanService.ServiceType>();

    public ServiceAdapter(Context context, int textViewResourceId,List<RlanService> objects) {
        super(context, textViewResourceId, objects);
    }

    public void Clear()
    {
    	this.clear();
    	mServices.clear();
    }
    
    public void AddService(RlanService rlanService)
    {
    	if (rlanService.getType() == RlanService.ServiceType.NOTYPE) return; // error

    	// add returns false for a type already present, so adding a second LC service leaves the
    	// list unchanged.
    	if (mServices.add(rlanService.getType())) // returns true if not exist
    	{
    		add(rlanService);
    	}
    	
    }
    
    @Override
    public int getCount() {
        return mServices.size();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        LayoutInflater myInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        
        View myView = myInflater.inflate(R.layout.main_listitem, parent, false);
        // Rows come from the adapter's list in insertion order; pos is an index into that list.
        RlanService service = getItem(pos);
        TextView tv = (TextView) myView.findViewById(R.id.service_name);
        tv.setText(service.getName());
        ImageView iv = (ImageView) myView.findViewById(R.id.service_icon);
        iv.setImageResource(service.getIcon());
        
        return myView;
    }

    /**
     * Overridden so that a direct clear() also resets the type set. Without it, later AddService
     * calls would reject those types.
     */
    @Override
    public void clear() {
    	super.clear();
    	mServices.clear();
    }

}
