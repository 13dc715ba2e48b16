/*
 * Lists the devices of one service, or of one room when a roomid extra is given, through
 * CommonListAdapter. When the service connects, the room group is resolved first and the device
 * list filtered afterwards, so room membership is known during filtering. After filtering, history
 * is requested for each device id that passed the service or room test. Radio messages go straight
 * to the adapter.
 */
package com.garsatra;

import android.os.Bundle;
import android.widget.ListView;

import com.garsatra.device.RlanClientDevice;
import com.garsatra.service.RlanEvent;
import com.garsatra.service.RlanRadioMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RlanCommonListActivity extends RlanBaseActivity {
	CommonListAdapter mIdListAdapter;
	ListView mList;
	List<RlanClientDevice> mDeviceList = new ArrayList<RlanClientDevice>();
	String mRoom;
	RlanService mService;
	DeviceGroup mDeviceGroup;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commonlistactivity);
		
		Bundle extras = getIntent().getExtras();
		mRoom = extras.getString("roomid");
		// The serviceType extra is an index into ServiceType.values(); a value outside that range
		// throws.
		mService = new RlanService(this,
				RlanService.ServiceType.values()[extras
						.getInt("serviceType")]);

		// With a room given, the title is set later in onRoomList from the matching group's name.
		if (mRoom == null)
			setTitle(mService.getName());

		mList = (ListView) findViewById(R.id.lstDevices);
		mIdListAdapter = new CommonListAdapter(this,
				android.R.layout.simple_list_item_1, mDeviceList);
		mList.setAdapter(mIdListAdapter);
	}

	@Override
	void OnServiceConnected() {
		onRoomList(mNetworkService.getDevGroupList());
		onDevList(mNetworkService.getDevList());
	}

	@Override
	void OnServiceDisconnected() {
	}

	@Override
	public void onEvent(RlanEvent evt) {

	}

	@Override
	public void onDevList(List<RlanClientDevice> list) {
		mIdListAdapter.clear();
		Set<String> devices = new HashSet<String>();
		for (RlanClientDevice it : list) {
			// A device is kept when it belongs to the service, or, for the ROOM service, when the
			// resolved room group contains it.
			if (!it.isPartOf(mService)
					&& !(mService.getType() == RlanService.ServiceType.ROOM
							&& mDeviceGroup != null && mDeviceGroup.hasDevice(it)))
				continue;
			// Ids are recorded before the type filter, so history is also requested for devices
			// the switch below skips; the set removes duplicate ids.
			devices.add(it.getIdString());
			RlanClientDevice.DeviceType type = it.getType();
			// List only these device types, skipping the app's own device
			switch (type) {
			case eSwitch:
			case ePowerOutlet:
			case eLightSwitch:
			case eShadeCondroller:
			case eGarrageLock:
			case eGateLock:
			case eBarrierLock:
			case eAlarm:
			case eIndoorThermometer:
			case eRainSensor:
			case eSolarPanelSensor:
			case eWaterStop:
			case eIPCamera:
			case eInterComm:
				// The listed types fall through to the eFan break and are added, unless the id
				// matches the stored ownitdev preference.
				if (it.getIdString().equals(
						getSharedPreferences("rlan_preferences", MODE_PRIVATE)
								.getString("ownitdev", "")))
					continue;
			case eFan:
				break;
			default:
				continue;
			}
			mIdListAdapter.add(it);
		}
		for (String id : devices)
			mNetworkService.sendHistoryRequest(id);
	}

	@Override
	public void onRoomList(List<DeviceGroup> list) {
		for (DeviceGroup grp : list) {
			if (grp.getId().equals(mRoom)) {
				mDeviceGroup = grp;
				setTitle(grp.getName());
				break;
			}
		}
	}

	@Override
	public void onProfileList(List<Profile> list) {

	}

	@Override
	public void onRadioMsg(RlanRadioMessage msg) {
		mIdListAdapter.onRadioMsg(msg);
	}

}
