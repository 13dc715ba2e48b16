/*
 * Detects an alarm state from a device's radio messages and, when run, opens the alarm screen.
 * isMatch checks the chi pairs of a tag "70" message from its source id, and Execute starts
 * AlarmNotificationActivity from a service.
 */
package com.garsatra.device;

import android.app.Service;
import android.content.Intent;

import com.garsatra.AlarmNotificationActivity;
import com.garsatra.service.RlanAlarmBase;
import com.garsatra.service.RlanRadioMessage;

//YC Alarms

public class YCDevAlarm extends RlanAlarmBase {
	public YCDevAlarm(String sID) {
		super(sID);
	}

	@Override
	public Boolean isMatch(RlanRadioMessage msg) {
		if (!_source.equals(msg._sSender))
			return false;

		if (!msg._sTag.equals("70"))
			return false;

		// 20=chi1=10,chi2=11,chi3=12,chi4=13,chm1=41,chm2=4,chm3=5,chm4=6,chs1=71,chs2=8,chs3=9,chs4=10
		Boolean bArmedAway = false;
		Boolean bAlarm = false;
		String[] chidx, chpairs = msg._sMsgBody.split(",");
		for (int ch = 0; ch < chpairs.length; ch++) {
			chidx = chpairs[ch].split("=", 2);
			if (chidx.length < 2 || chidx[0].length() < 4)
				continue;
			if (!chidx[0].substring(0, 3).equals("chi"))
				continue;
			int chn, ch_value;
			try {
				chn = Integer.parseInt(chidx[0].substring(3, 4));
				ch_value = Integer.parseInt(chidx[1]);
			} catch (NumberFormatException nfe) {
				continue;
			}
			// Channels 1 and 2 both count as armed at values up to 100, and channel 4 counts as
			// alarm. For example, "chi2=50,chi4=0" matches.
			if (chn == 1) { // armed away
				if (ch_value <= 100)
					bArmedAway = true;
			}
			if (chn == 2) {
				if (ch_value <= 100)
					bArmedAway = true;
			}
			if (chn == 4) { // alarm
				if (ch_value <= 100)
					bAlarm = true;
			}

		}
		return (bArmedAway && bAlarm);
	}

	@Override
	public void Execute(Service service) {
		Intent dialogIntent = new Intent(service, AlarmNotificationActivity.class);
		dialogIntent.setAction(Intent.ACTION_VIEW);
		// NEW_TASK is required to start an activity from a Service context. REORDER_TO_FRONT
		// brings an existing instance forward instead of creating another.
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		service.startActivity(dialogIntent);
	}
}
