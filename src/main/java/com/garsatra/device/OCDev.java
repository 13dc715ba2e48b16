/*
 * Represents a shader controller row. Four buttons send fixed type 57 commands, and type 50
 * reports update the state that picks the icon. onRadioMsg stores the first parsable state
 * addressed to this device id, and the next getView call draws it.
 */
package com.garsatra.device;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsatra.R;
import com.garsatra.RlanService;

public class OCDev extends RlanClientDevice {
	/**
	 * Values 0, 1 and 2 select the down, up and half icons; any other value also shows the half
	 * icon.
	 */
	private int mStatus;

	OCDev(String name, String id, int channel) {
        super(RlanService.getServiceType(id), name, id, channel);
        // Starting at 2 shows the half icon until a state report arrives.
        mStatus = 2;
    }

	public void setStatus(int status) {
		mStatus = status;
	}

	public int getStatus()	{
		return (mStatus);
	}

	/**
	 * Works on the row passed in, which must already hold these ids. Listeners are reset on each
	 * call so a recycled row acts for this device.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final OCDev shader = this;

		final ImageButton btnUp = (ImageButton) convertView.findViewById(R.id.btnShaderUp);
		btnUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mNetworkService.sendRadioMsg(shader.getIdString(), "57", "1shdir=1");
			}
		});
		final ImageButton btnDown = (ImageButton) convertView.findViewById(R.id.btnShaderDown);
		btnDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mNetworkService.sendRadioMsg(shader.getIdString(), "57", "1shdir=0");
			}
		});
		final ImageButton btnStop = (ImageButton) convertView.findViewById(R.id.btnShaderStop);
		btnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mNetworkService.sendRadioMsg(shader.getIdString(), "57", "allshdir=stop");
			}
		});

		ImageButton btn = (ImageButton) convertView.findViewById(R.id.shader_icon);

		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the icon itself sends direction 2.
				mNetworkService.sendRadioMsg(shader.getIdString(), "57", "1shdir=2");
			}
		});

		TextView tw = (TextView) convertView.findViewById(R.id.shader_name);
		tw.setText(getName());

		switch (getStatus()) {
			case 0: btn.setImageResource(R.drawable.blinddown); break;
			case 1: btn.setImageResource(R.drawable.blindup); break;
			case 2: btn.setImageResource(R.drawable.blindhalf); break;
			default: btn.setImageResource(R.drawable.blindhalf);
		}
		
		return convertView;
	}

	@Override
	public boolean onRadioMsg(String deviceID, String msgType, String payload) {
		final int OC_MSG 	= 50;
		
		int status;
		// Matches only a type of exactly "50". Any such message returns true even if no state pair
		// addressed this device.
		if (msgType.equals(OC_MSG+"")) {
			// OC Controller status
			String[] trpar = payload.split(",");
			for (String trp: trpar) {
				String[] par = trp.split("=", 2);
				if (par.length >= 2) {
					if (par[0].equals("state")) {
						try {
							status = Integer.parseInt(par[1]);
						} catch (NumberFormatException e) {
							// A non-numeric state skips that pair and scanning continues.
							continue;
						}
						// Only the device id is compared, with no channel check, and the first
						// matching pair ends the scan.
						if (this.getIdString().equals(deviceID)) {
							// this is what we are looking for
							setStatus(status);
							return (true);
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
		return (R.layout.ocshader_listitem);
	}


}
