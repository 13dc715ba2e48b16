/*
 * Lists the infrared beam sensors from the service's device list, keeps the first controller it
 * finds, and lets the user send alarm, chime or reset commands to that controller. The device list
 * fills the adapter and requests history for every beam and for the controller. Only the
 * controller's "3B" reports are handled: they set the status label and mark each beam as armed or
 * not, with the last event shown on one beam.
 */
package com.garsatra;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsatra.device.IBDev;
import com.garsatra.device.RlanClientDevice;
import com.garsatra.service.RlanEvent;
import com.garsatra.service.RlanRadioMessage;

import java.util.ArrayList;
import java.util.List;

public class RlanInfraActivity extends RlanBaseActivity {
	/**
	 * ID prefixes used by onDevList: IDs starting with IP1 are taken as the controller, and IDs
	 * starting with IB1 as beam sensors.
	 */
	final static String mIdIRBeamType="IB1";
	final static String mIdIRContType="IP1";
	/**
	 * Static, so the controller ID outlives this activity instance. Once onDevList sets it, it is
	 * never replaced. Until then it stays empty, and the buttons send with the empty ID.
	 */
	static String mIdC="";

	CommonListAdapter mIdListAdapter;
	List<RlanClientDevice> mDeviceList = new ArrayList<RlanClientDevice>();
	ListView mList;
	TextView mLblStatus = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infraactivity);

		mLblStatus = (TextView) findViewById(R.id.lblInfraStatus);
		mLblStatus.setText(R.string.lblIRIdle);

		mList = (ListView) findViewById(R.id.lstIRSensors);

		mIdListAdapter = new CommonListAdapter(this,
				android.R.layout.simple_list_item_1, mDeviceList);
		mList.setAdapter(mIdListAdapter);

		final ImageButton buttonAlarm = (ImageButton) findViewById(R.id.btnAlarm);
		// The alarm, chime and reset buttons differ only in the alert value sent to the controller
		// with tag "37": 1, 2 and 0.
		buttonAlarm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mNetworkService.sendRadioMsg(mIdC, "37", "alert=1");
			}
		});

		final ImageButton buttonChime = (ImageButton) findViewById(R.id.btnChime);
		buttonChime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mNetworkService.sendRadioMsg(mIdC, "37", "alert=2");
			}
		});

		final ImageButton buttonReset = (ImageButton) findViewById(R.id.btnReset);
		buttonReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mNetworkService.sendRadioMsg(mIdC, "37", "alert=0");
			}
		});
	}

	@Override
	void OnServiceConnected() {
		// Fills the list from the service's current devices as soon as it is bound, rather than
		// waiting for the next list push.
		onDevList(mNetworkService.getDevList());
	}

	@Override
	void OnServiceDisconnected() {
	}

	@Override
	public void onRadioMsg(RlanRadioMessage msg) {
		// Only the controller's state report ("3B") changes the beams.
		if (msg._sSender.equals(mIdC) == false || msg._sTag.equals("3B") == false)
			return;

		// Starts true and turns false only on state=0. So state=1, state=2 or a report with no
		// state field all leave the beams armed.
		boolean armed = true;
		String ss[] = msg._sMsgBody.split(",");
		Integer lastev = 0;
		String lastdev = "";
		for (int i = 0; i < ss.length; i++) {
			String tag = ss[i];
			// Limit 2 keeps any later '=' inside the value, and entries with no '=' are skipped.
			// Example: "state=2,lastev=5,lastdev=D" shows the chime label, keeps armed true, and
			// gives lastev 5 and lastdev "D".
			String[] nv = tag.split("=", 2);
			if(nv.length<2)continue;
			if (msg._sSender.equals(mIdC) && msg._sTag.equals("3B")) {
				if (nv[0].equals("state")) {
					if (nv[1].equals("0")) {
						armed = false;
						mLblStatus.setText(R.string.lblIRIdle);
					} else if (nv[1].equals("1")) {
						mLblStatus.setText(R.string.lblIRArmed);
					}
					if (nv[1].equals("2")) {
						mLblStatus.setText(R.string.lblIRChime);
					}
				} else if (nv[0].equals("lastev")) {
					try {
						// A non-numeric lastev is ignored and leaves 0.
						lastev = Integer.parseInt(nv[1]);
					} catch (NumberFormatException nfe) {
					}
				} else if (nv[0].equals("lastdev")) {
					lastdev = nv[1];
				}
			}
		}

		// Only the beam whose ID equals lastdev gets the event; every other beam is reset. The
		// cast requires each list item to be an IBDev.
		for (RlanClientDevice d : mDeviceList) {
			if (d.getIdString().equals(lastdev))
				((IBDev) d).setLastEv(lastev);
			else
				((IBDev) d).resetLastEv();
			((IBDev) d).setArmed(armed);
		}
		// Redraws the rows after their IBDev state changed.
		mIdListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onConnecting() {
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onDevList(List<RlanClientDevice> list) {
		// Clears first so that each device-list update rebuilds the rows instead of appending
		// duplicates.
		mIdListAdapter.clear();
		for (RlanClientDevice d : list) {
			String did=d.getIdString();
			if(did.startsWith(mIdIRContType)){
				if(mIdC.equals(""))mIdC=did;
			}else if(did.startsWith(mIdIRBeamType)){
				mIdListAdapter.add(new IBDev(d.getName(), d.getIdString(), d
						.getChannel()));
				mNetworkService.sendHistoryRequest(d.getIdString());
			}
		}
		// Runs after the loop, so the controller's history is requested once per list update.
		if (mIdC!=""){
			mNetworkService.sendHistoryRequest(mIdC);
		}
	}

	@Override
	public void onProfileList(List<Profile> list) {
	}

	@Override
	public void onRoomList(List<DeviceGroup> list) {
	}

	@Override
	public void onEvent(RlanEvent evt) {
	}

}
