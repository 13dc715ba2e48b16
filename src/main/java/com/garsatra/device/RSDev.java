/*
 * Models a rain-sensor list entry. onRadioMsg parses message "13" payloads addressed to this
 * device into a rain flag and text readings held in fields, and getView later paints those fields
 * into a row inflated from rs_listitem. Values persist between messages, so a key missing from one
 * payload leaves the last shown value in place.
 */
package com.garsatra.device;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsatra.R;
import com.garsatra.RlanService;

public class RSDev extends RlanClientDevice {
	Boolean mHaveRain = false;
	String mIll = "";
	String mAtemp = "";
	String mMtemp = "";
	
	public RSDev(String name, String idString, int channel) {
		super(RlanService.getServiceType(idString), name, idString, channel );
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent ) {
    
		// convertView must already be inflated from getLayoutResource(), since each lookup assumes
		// these ids exist in it.
		ImageView imgRain = (ImageView)convertView.findViewById(R.id.imgRain);
	    TextView txt = (TextView)convertView.findViewById(R.id.edtChName);
	    TextView txtTitle = (TextView)convertView.findViewById(R.id.textName);
	    TextView txtIlluminaton = (TextView) convertView.findViewById(R.id.textIllumination);
	    txt.setText(getName());
	    
	    txtTitle.setText(mMtemp + " \u2103");
    	
		if (mHaveRain)
			imgRain.setImageResource(R.drawable.rain);
		else
			imgRain.setImageResource(R.drawable.sun);
		
	    txtIlluminaton.setText(mIll + " %");
    	return convertView;
    }
    
	@Override
	public boolean onRadioMsg(String idString, String msgNumber, String payload) {

		if (!msgNumber.equals("13")) return false;
		if (!getIdString().equals(idString)) return false;
		
	    // The payload is comma-separated key=value pairs, and split with limit 2 keeps any further
	    // '=' in the value. Pairs without '=' are skipped and unknown keys ignored. For example,
	    // "rain=1,mtemp=21.5,ill=40" gives the rain icon, "21.5 ℃" and "40 %".
	    String[] pairs = payload.split(",");

	    for ( String pair : pairs )
	    {
	    	
	        String[] keyValue = pair.split("=", 2);
	        if (keyValue.length < 2) continue;

	        if (keyValue[0].equals("rain"))
	        {
				// Any value other than exactly "1" clears the flag.
				mHaveRain = keyValue[1].equals("1");
	        } else if (keyValue[0].equals("mtemp")) {
				mMtemp = keyValue[1];
			}
			else if (keyValue[0].equals("atemp")) {
				mAtemp = keyValue[1];
			}
			else if (keyValue[0].equals("ill")) {
				mIll = keyValue[1];
			}
	    	
	    }
	    
		return true;
	}

	@Override
	public int getLayoutResource()
	{
		return R.layout.rs_listitem;
	}


}
