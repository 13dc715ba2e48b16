/*
 * Shows one channel's power reading in the device list, built from current values in type A3
 * reports; it has no buttons and sends nothing.
 */
package com.garsatra.device;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsatra.R;
import com.garsatra.RlanService;

import java.text.DecimalFormat;

public class PVDev extends RlanClientDevice {
	private int mCurrent;
	/**
	 * False until the first chi report for this channel, so the power label stays blank until
	 * then.
	 */
	private Boolean mCurrentSet = false;
	
    PVDev(String name, String id, int channel) {
        super(RlanService.getServiceType(id), name, id, channel);
    }

    void setCurrent(int current) {
    	this.mCurrent = current;
    	this.mCurrentSet = true;
    }
    
    int getCurrent() {
    	return (this.mCurrent);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	TextView tw = (TextView) convertView.findViewById(R.id.edtChName);
    	tw.setText(getName());
    	
    	TextView twpower = (TextView) convertView.findViewById(R.id.lblPower);
    	DecimalFormat dfpow = new DecimalFormat("##.###");
    	if (mCurrentSet) {
    		// Integer product of the raw reading and 49, e.g. 10 gives 490 W; a whole number gets
    		// no decimals from this pattern.
    		twpower.setText(dfpow.format(getCurrent()*49) + " W");
    	}
    	else {
    		twpower.setText("");
    	}
        return convertView;
    }
    
    @Override
    public boolean onRadioMsg(String deviceID, String msgType, String payload) {
    	final String SWITCH_MSG = "A3";
    	int current;
    	
    	// The type is matched as the literal text A3, and any such message returns true whether or
    	// not a pair matched.
    	if (msgType.equals(SWITCH_MSG)) {
        	String[] statuschans = payload.split(",");
    		for (String sc : statuschans) {
    			String[] schan = sc.split("=", 2);
    			if (schan.length >= 2 && schan[0].length() >= 4) {
    				// Keys shorter than four characters are skipped, and only one channel digit is read.
    				if (schan[0].substring(0, 3).equals("chi")) {
    					// a current status message for channel x
    					try {
    						// A bad channel character or value skips just that pair.
    						int channel = Integer.parseInt(schan[0].substring(3, 4));
    						current = Integer.parseInt(schan[1]);
		    				if (this.getIdString().equals(deviceID) && (getChannel() == channel)) {
		    					setCurrent(current);
		    				}
    					} catch (NumberFormatException nfe) {
    					}
    		    	}
	    		}
	    	}
    		return (true);
    	}
    	
		return (false);
    }

	@Override
	public int getLayoutResource() {
		return (R.layout.pv_listitem);
	}
}
