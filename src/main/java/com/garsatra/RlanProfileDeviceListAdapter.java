/*
 * Draws each device as a row with an icon, its name, its id and channel, a spinner of its actions
 * and an add button. Pressing add wraps the chosen action in a ProfileAction and passes it to the
 * owning details activity through addProfileAction. The icon comes from the device type, with a
 * service-type icon for any other type. Row views are recycled, and the action spinner is rebuilt
 * each time a row is bound.
 */
package com.garsatra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsatra.device.RlanClientDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RlanProfileDeviceListAdapter extends ArrayAdapter<RlanClientDevice>
{
    /**
     * Typed as the details activity so the add button can call addProfileAction on it.
     */
    private RlanProfileDetailsActivity mActivity;
    /**
     * These view fields are overwritten on every getView call and hold only the last row bound.
     */
    private TextView deviceName;
    private TextView deviceId;
    private ImageView deviceIcon;
    private Set<RlanDeviceItemEvents> mClients = new HashSet<RlanDeviceItemEvents>();
    /**
     * The same list handed to the superclass, so getCount and getItem see the entries that add and
     * clear change.
     */
    private List<RlanClientDevice> devices = new ArrayList<RlanClientDevice>();

    @Override
    public int getCount()
    {
            return devices.size();
    }
    @Override
    public RlanClientDevice getItem(int i)
    {
            return devices.get(i);
    }

    public RlanProfileDeviceListAdapter(RlanProfileDetailsActivity context, int textViewResourceId,
    		List<RlanClientDevice> rlanDevs)
    {
            super(context, textViewResourceId, rlanDevs);
            mActivity = context;
            this.devices = rlanDevs;
    }

    @Override
    public View getView(int position, View devItemView, ViewGroup parent)
    {
            View view = devItemView;
            // A recycled row is reused as is; a new one is inflated only when none is given, and
            // it is not attached because the ListView does that.
            if (view == null)
            {
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = vi.inflate(R.layout.profile_avail_actions_listitiem, parent, false);
            }
            final RlanClientDevice dev = getItem(position);
            deviceIcon = (ImageView) view.findViewById(R.id.viewDeviceIcon);
            int resid;
            switch (RlanClientDevice.getType(dev.getIdString()))
            {
			case ePoolSensor:
				resid = R.drawable.poolsensor;
				break;
			case eRainSensor:
				resid = R.drawable.rainsensor;
				break;
			case eGarrageLock:
				resid = R.drawable.garageopenstatus;
				break;
			case eBarrierLock:
				resid = R.drawable.barrieropen;
				break;
			default:
				// Any device type not listed above gets the icon of the service type derived from
				// its id string.
				resid = (new RlanService(view.getContext(),
						RlanService.getServiceType(dev.getIdString()))).getIcon();
				break;
			}
            deviceIcon.setImageResource(resid);

            deviceName = (TextView) view.findViewById(R.id.edtDevName);
    		deviceName.setText(dev.getName());
            deviceId = (TextView) view.findViewById(R.id.edtDevId);
    		// A device on channel 3 shows its id string followed by "(3)".
    		deviceId.setText(dev.getIdString() + "(" + Integer.toString(dev.getChannel()) + ")");
    		ImageButton btnAdd = (ImageButton) view.findViewById(R.id.btnAdd);
    		final Spinner spnActions;
			// Pairs an action key with its display name; toString returns the name so the
			// spinner's default row text shows it.
			class ActionItem
			{
				public String _id;
				public String _name;
				public ActionItem(String id, String name)
				{
					_id = id;
					_name = name;
				}

				@Override
				public String toString()
				{
					return _name;
				}
			}
    		// Built anew on every bind, so a rebound row's spinner starts again at its first
    		// action.
    		List<ActionItem> data = new ArrayList<ActionItem>();
    		for (String key : dev.getActionMap().keySet())
    		{
    			data.add(new ActionItem(key, dev.getActionMap().get(key)));
    		}
    		ArrayAdapter<ActionItem> actionAdapter = new ArrayAdapter<ActionItem>(view.getContext(),
    				android.R.layout.simple_spinner_item, data);
    		spnActions = (Spinner) view.findViewById(R.id.spnActions);
    		spnActions.setAdapter(actionAdapter);
    		btnAdd.setOnClickListener(new View.OnClickListener()
    		{
				@Override
				public void onClick(View v)
				{
					// Rows come only from devices with at least one action (see onDevList), so the
					// spinner has a selected item to return.
					ActionItem item = (ActionItem) spnActions.getSelectedItem();
					// The ProfileAction carries the action key, the device and the display name.
					mActivity.addProfileAction(new ProfileAction(item._id, dev, item._name));
				}
			});
            return view;
    }

    void RegisterEventHandler(RlanDeviceItemEvents handler)
    {
    	// Held in a HashSet, so registering the same handler twice keeps one entry.
    	mClients.add(handler);
    }
    void UnregisterEventHandler(RlanDeviceItemEvents handler)
    {
    	mClients.remove(handler);
    }
}
