/*
 * Turns a list of client devices into rows showing a type icon, name, id with channel, signal text
 * and a signal-bar icon. showControls picks the row mode. In edit mode a row has a delete button
 * plus clickable name, id and icon. Otherwise it shows a checkbox tied to the device's checked
 * flag. Edit clicks, and delete clicks once a confirmation dialog gets Yes, are passed to every
 * handler registered through RegisterEventHandler.
 */
package com.garsatra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsatra.device.RlanClientDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RlanClientDeviceListAdapter extends ArrayAdapter<RlanClientDevice> {

    /**
     * The same list object is passed to the ArrayAdapter constructor, so the adapter's add and
     * clear change what getCount and getItem read.
     */
    private List<RlanClientDevice> devices = new ArrayList<RlanClientDevice>();

	/**
	 * Scratch references overwritten on each getView call; they only point at the row being built.
	 */
	private TextView deviceName;
	private TextView deviceId;
	private TextView edtFS;
	private ImageView switchIcon;
	private CheckBox chkBox;

	/**
	 * A HashSet, so registering the same handler twice still gives one callback per event.
	 */
	Set<RlanDeviceItemEvents> mClients = new HashSet<RlanDeviceItemEvents>();

	private Boolean mShowControls = true;

	public RlanClientDeviceListAdapter(Context context, int textViewResourceId,
	      List<RlanClientDevice> objects) {
	   super(context, textViewResourceId, objects);
	   this.devices = objects;
	}
	
	public void showControls(Boolean showControls) {
		mShowControls = showControls;
	}

	public int getCount() {	      	
	   return this.devices.size();
	}
	
	public RlanClientDevice getItem(int index) {
	   return this.devices.get(index);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
	   View row = convertView;
	   
       final RlanClientDevice sw = getItem(position);
	   // Inflates only when no recycled row is offered; a recycled row keeps its old content, so
	   // the texts, images, checkbox state and visibility are all set again below.
	   if (row == null) {
	      LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      row = inflater.inflate(R.layout.device_listitem, parent, false);
	   }
		
       chkBox = (CheckBox) row.findViewById(R.id.chkLogic);
       // The listener is replaced before setChecked, so restoring the state on a recycled row
       // writes to this device, not to the device the row showed before.
       chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			sw.setChecked(isChecked);
		}
	    });
       
		chkBox.setChecked(sw.getChecked());
	       
       switchIcon = (ImageView) row.findViewById(R.id.imgDevice);
       int imgRes = 0;
       // Five types get their own image; any other type takes the icon of the service derived from
       // the id.
       switch (RlanClientDevice.getType(sw.getIdString())) {
       case eRainSensor:
    	   imgRes = R.drawable.rainsensor;
    	   break;
       case ePoolSensor:
    	   imgRes = R.drawable.poolsensor;
    	   break;
       case eGarrageLock:
    	   imgRes = R.drawable.garageclosed_80x80;
    	   break;
       case eBarrierLock:
    	   imgRes = R.drawable.barrieropen_80x80;
    	   break;
       case eFan:
    	   imgRes = R.drawable.ceilingfan2_80x80;
    	   break;
       default: {
			RlanService service = new RlanService(row.getContext(),
					RlanService.getServiceType(sw.getIdString()));
    	    imgRes = service.getIcon();
    	    break;
    		}
       }

       switchIcon.setImageResource(imgRes);
       
       deviceName = (TextView) row.findViewById(R.id.edtChName);
       deviceName.setText(sw.getName());
       deviceId = (TextView) row.findViewById(R.id.edtChId);
       deviceId.setText(sw.getIdString() + "(" + Integer.toString(sw.getChannel()) + ")");

       edtFS = (TextView) row.findViewById(R.id.edtFS);
       edtFS.setText(sw.getFS());
       
		int res = R.drawable.signal0;
		// Signal text is read as "<number> dBm". For example, "-55 dBm" parses to -55, which fails
		// > -49 but passes > -59 and gives signal4. Text that is not an integer, or any value of
		// -100 or lower, leaves signal0.
		try {
			int rssi = Integer
					.parseInt(sw.getFS().replace(" dBm", ""));
       if (rssi > -49)
            res = R.drawable.signal5;
         else
         if (rssi > -59)
               res = R.drawable.signal4;
         else
         if (rssi > -69)
               res = R.drawable.signal3;
         else
         if (rssi > -80)
               res = R.drawable.signal2;
         else
         if (rssi > -100)
               res = R.drawable.signal1;
		} catch (NumberFormatException e) {
			
		}
		ImageView imgFS = (ImageView) row.findViewById(R.id.imgFS);
		imgFS.setImageResource(res);

       ImageButton btnDel = (ImageButton) row.findViewById(R.id.btnDel);
       // Edit mode shows the delete button and hides the checkbox; the other mode does the
       // reverse.
       if (mShowControls) {
           btnDel.setVisibility(View.VISIBLE);
           chkBox.setVisibility(View.GONE);
           btnDel.setOnClickListener(new View.OnClickListener() {

        	   // Only the Yes button notifies the handlers; No just closes the dialog.
        	   DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        		   @Override
        		   public void onClick(DialogInterface dialog, int which) {
        			   switch (which){
        			   case DialogInterface.BUTTON_POSITIVE:
        				   for (RlanDeviceItemEvents evt : mClients) 
        					   evt.OnDelete(sw);
        				   break;

        			   case DialogInterface.BUTTON_NEGATIVE:
        				   break;
        			   }
        		   }
        	   };
        	   
        	   
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Delete device: " + sw.getName() + "?")
                           .setPositiveButton("Yes", dialogClickListener)
                           .setNegativeButton("No", dialogClickListener).show();
                }
            });

           // Name, id and icon all raise the same edit callback for this row's device.
           deviceName.setOnClickListener(new View.OnClickListener() {
        	   public void onClick(View v) {
        		   for (RlanDeviceItemEvents evt : mClients) 
    				   evt.OnEdit(sw);
        	   }
           });

           deviceId.setOnClickListener(new View.OnClickListener() {
        	   public void onClick(View v) {
        		   for (RlanDeviceItemEvents evt : mClients) 
    				   evt.OnEdit(sw);
        	   }
           });

           switchIcon.setOnClickListener(new View.OnClickListener() {
        	   public void onClick(View v) {
        		   for (RlanDeviceItemEvents evt : mClients) 
    				   evt.OnEdit(sw);
        	   }
           });
       } else {
           chkBox.setVisibility(View.VISIBLE);
           btnDel.setVisibility(View.GONE);
       }
	    
	   return row;
	}
	
	/**
	 * The set keeps handlers until they are removed, which RlanClientDeviceActivity does in
	 * onDestroy.
	 */
	void RegisterEventHandler(RlanDeviceItemEvents client){
		mClients.add(client);
	}

	void UnregisterEventHandler(RlanDeviceItemEvents client){
		mClients.remove(client);
	}

}
