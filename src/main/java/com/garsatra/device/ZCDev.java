/*
 * Models one ZC device, drawn as a door, gate, garage or barrier row. The constructor takes a type
 * from the id, and getView uses it to choose the icons and either open/close buttons or a single
 * push button. All three buttons send tag "87" messages on this device's channel. onRadioMsg reads
 * tag "80" messages from this device and sets the open, moving or closed status that the next
 * getView draws.
 */
package com.garsatra.device;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsatra.R;
import com.garsatra.RlanService;

import java.util.Locale;

public class ZCDev extends RlanClientDevice {
	public ZCDev(String name, String id, int channel) {
		super(RlanService.getServiceType(id), name, id, channel);
		// device type is the third character of the id
		try {
			// For example, an id whose third character is 3 gives type 3. A non-digit there gives
			// 0, which is drawn with the default door layout.
			mType = Integer.parseInt(id.substring(2, 3));
		} catch (NumberFormatException nfe) {
			mType = 0;
		}
	}

	public int getZCType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public ZCStatus getStatus() {
		return mStatus;
	}

	public void setStatus(ZCStatus status) {
		mStatus = status;
	}

	public enum ZCStatus {eOpen, eMoving, eClosed}

	/**
	 * Null until a status message arrives. getView then shows the open image, since only eClosed
	 * selects the closed one.
	 */
	private ZCStatus mStatus;
	private int mType;

	@Override
	public int getLayoutResource() {
		return R.layout.zc_listitem;
	}

	@Override
	// Custom list item
	public View getView(int position, View convertView, ViewGroup parent) {

		final ZCDev sw = this;
		View rowView = convertView;

		ImageView imgLock = (ImageView) rowView.findViewById(R.id.lock_icon);
		TextView txtName = (TextView) rowView.findViewById(R.id.lock_name);
		ImageButton btnPush = (ImageButton) rowView.findViewById(R.id.btnPush);
		ImageButton btnOpen = (ImageButton) rowView.findViewById(R.id.btnOpen);
		ImageButton btnClose = (ImageButton) rowView.findViewById(R.id.btnClose);

		txtName.setText(getName());
		// up to type

		ZCStatus dev_status = getStatus();

		// Type 1 and the default show separate open and close buttons, while types 2 and 3 show
		// one push button. Moving status shows the open image.
		switch (getZCType()) {
			case 1: // gate
				btnOpen.setImageResource(R.drawable.gate_open_bttn_km);
				btnClose.setImageResource(R.drawable.gate_closed_bttn_km);

				btnPush.setVisibility(View.GONE);
				btnOpen.setVisibility(View.VISIBLE);
				btnClose.setVisibility(View.VISIBLE);
				if (dev_status == ZCStatus.eClosed)
					imgLock.setImageResource(R.drawable.gate_closed_km);
				else
					imgLock.setImageResource(R.drawable.gate_open_km);
				break;
			case 2: // garage
				btnPush.setImageResource(R.drawable.garageopen);

				btnPush.setVisibility(View.VISIBLE);
				btnOpen.setVisibility(View.GONE);
				btnClose.setVisibility(View.GONE);

				if (dev_status == ZCStatus.eClosed)
					imgLock.setImageResource(R.drawable.garageclosed);
				else
					imgLock.setImageResource(R.drawable.garageopenstatus);
				break;
			case 3: // barrier
				btnPush.setImageResource(R.drawable.barrieropen);

				btnPush.setVisibility(View.VISIBLE);
				btnOpen.setVisibility(View.GONE);
				btnClose.setVisibility(View.GONE);

				if (dev_status == ZCStatus.eClosed)
					imgLock.setImageResource(R.drawable.barrierclosed);
				else
					imgLock.setImageResource(R.drawable.barrieropen);
				break;
			default:
				btnOpen.setImageResource(R.drawable.door_open_bttn_km);
				btnClose.setImageResource(R.drawable.door_closed_bttn_km);

				btnPush.setVisibility(View.GONE);
				btnOpen.setVisibility(View.VISIBLE);
				btnClose.setVisibility(View.VISIBLE);

				if (dev_status == ZCStatus.eClosed)
					imgLock.setImageResource(R.drawable.door_closed_km);
				else
					imgLock.setImageResource(R.drawable.door_open_km);
				break;
		}

		btnPush.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Push sends cht<channel>=000001, so channel 2 gives "cht2=000001". Open sends
				// ch<channel>=1 and close sends ch<channel>=0.
				String chMsg = String.format(Locale.US, "cht%d=000001", sw.getChannel());
				mNetworkService.sendRadioMsg(sw.getIdString(), "87",
						chMsg);
			}
		});
		btnOpen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String chMsg = String.format(Locale.US, "ch%d=1", sw.getChannel());
				mNetworkService.sendRadioMsg(sw.getIdString(), "87",
						chMsg);
			}
		});
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String chMsg = String.format(Locale.US, "ch%d=0", sw.getChannel());
				mNetworkService.sendRadioMsg(sw.getIdString(), "87",
						chMsg);
			}
		});
		return rowView;
	}

	@Override
	// Track respond to the list item - response
	public boolean onRadioMsg(String sSender, String sTag, String msg) {
		// Other tags return false and change nothing.
		if (!sTag.equals("80"))
			return false;

		String[] chidx, chpairs = msg.split(",");
		for (String chpair : chpairs) {
			int ch_value = -1, chn = -1;
			chidx = chpair.split("=", 2);
			// The sender is checked per pair, and only chi pairs for this device's channel count.
			// The first pair that applies ends the scan.
			if (chidx.length < 2 || chidx[0].length() < 4)
				continue;
			if (chidx[0].substring(0, 3).equals("chi")) {
				try {
					chn = Integer.parseInt(chidx[0].substring(3, 4));
					ch_value = Integer.parseInt(chidx[1]);
				} catch (NumberFormatException nfe) {
					continue;
				}
				if (!(getIdString().equals(sSender)))
					continue;
				if (getChannel() != chn)
					continue;
				// Below 75 means closed, exactly 75 moving and above 75 open, so "chi2=80" on
				// channel 2 gives eOpen.
				if (ch_value < 75)
					setStatus(ZCStatus.eClosed);
				else if (ch_value == 75)
					setStatus(ZCStatus.eMoving);
				else
					setStatus(ZCStatus.eOpen);
				return true;
			} else if (chidx[0].equals("open") && getIdString().equals(sSender)) {
				setStatus(chidx[1].equals("0") ? ZCStatus.eClosed : ZCStatus.eOpen);
				return true;
			}
		}
		// False when no pair applied, including when every pair named another channel or sender.
		return false;
	}
}
