/*
 * Shows a grid of service tiles and opens the screen for the tapped tile. The header label shows
 * the stored network name, and its colour shows the connection state: white at start, blue on
 * discovery, yellow while connecting, green once logged in, red on disconnect. The grid always
 * ends with the four default tiles. onDevList and onDisconnected clear the grid and rebuild it,
 * putting one tile per reported device first. Settings and login results come back with request
 * code 1, which re-reads the name and rebuilds the grid if the service reports a login.
 */
package com.garsatra;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.garsatra.device.RlanClientDevice;
import com.garsatra.service.RlanEvent;
import com.garsatra.service.RlanRadioMessage;

import java.util.ArrayList;
import java.util.List;

public class RlanMainActivity extends RlanBaseActivity {


	ServiceAdapter mServiceAdapter;
	private List<RlanService> mServiceList = new ArrayList<RlanService>();
	TextView mlblServices = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		SharedPreferences settings = getSharedPreferences("rlan_preferences", MODE_PRIVATE);
		mlblServices = (TextView) findViewById(R.id.lblServices);
		mlblServices.setText(settings.getString("rlanname", "home"));
		mlblServices.setTextColor(Color.WHITE);

		final GridView gridView = (GridView) findViewById(R.id.gridServices);

		// create the adapter
		mServiceAdapter = new ServiceAdapter(this, android.R.layout.simple_list_item_1, mServiceList);
		// calls setAdapter()
		gridView.setAdapter(mServiceAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, final View v, int position, long id) {
				// The tile's ServiceType picks the target screen. Settings uses request code 1, so
				// onActivityResult refreshes the label afterwards; every other screen uses 0,
				// which onActivityResult ignores.
				RlanService.ServiceType selectedService = mServiceAdapter.getItem(position).getType();
				switch (selectedService) {
				case ROOM:
					Intent roomListIntent = new Intent(v.getContext(), RlanRoomListActivity.class);
					startActivityForResult(roomListIntent, 0);
					break;
				case PROFILE:
					Intent profileListIntent = new Intent(v.getContext(), RlanProfileListActivity.class);
					startActivityForResult(profileListIntent, 0);
					break;
				case PC:
					Intent pcIntent = new Intent(v.getContext(), RlanPoolActivity.class);
					startActivityForResult(pcIntent, 0);
					break;
				case SC:
					Intent scIntent = new Intent(v.getContext(), RlanSolarActivity.class);
					startActivityForResult(scIntent, 0);
					break;
				case IC:
					Intent icIntent = new Intent(v.getContext(), RlanIrrigationActivity.class);
					startActivityForResult(icIntent, 0);
					break;
				case IP:
					Intent ipIntent = new Intent(v.getContext(), RlanInfraActivity.class);
					startActivityForResult(ipIntent, 0);
					break;
				case EXIT:
					((RlanApplication) getApplication()).doUnbindService();
				
					Intent exitIntent = new Intent();
					setResult(RESULT_OK, exitIntent);
					finish();
					break;
				case SETTINGS:
					Intent intent = new Intent(v.getContext(), RlanSettingsActivity.class);
					startActivityForResult(intent, 1);
					break;
				default:
					// Types without a screen of their own open the common list, which learns the
					// type through the "serviceType" int extra.
					Intent commonListIntent = new Intent(v.getContext(), RlanCommonListActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("serviceType", selectedService.getValue());

					commonListIntent.putExtras(bundle);
					startActivityForResult(commonListIntent, 0);
				}
			}
		});

		// Tiles are added only after the adapter is set, so the grid shows the four defaults
		// before the service connects.
		addDefaultServices();
		
		setProgressBarVisibility(true);
	}

	/**
	 * Appends ROOM, PROFILE, SETTINGS and EXIT in that order and then notifies the grid. onDevList
	 * and onDisconnected call no notify of their own and rely on this one to redraw.
	 */
	private void addDefaultServices() {
		mServiceAdapter.AddService(new RlanService(this, RlanService.ServiceType.ROOM));
		mServiceAdapter.AddService(new RlanService(this, RlanService.ServiceType.PROFILE));
		mServiceAdapter.AddService(new RlanService(this, RlanService.ServiceType.SETTINGS));
		mServiceAdapter.AddService(new RlanService(this, RlanService.ServiceType.EXIT));
		mServiceAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			SharedPreferences settings = getSharedPreferences("rlan_preferences", MODE_PRIVATE);
			mlblServices = (TextView) findViewById(R.id.lblServices);
			mlblServices.setText(settings.getString("rlanname", "home"));

			// Without a login, or before the service has connected again, the grid keeps its
			// current entries.
			if (mNetworkService != null && mNetworkService.isLoggedIn()) {
				onDevList(mNetworkService.getDevList());
			}

			break;
		}
	}

	// START: Connect events -----
	@Override
	void OnServiceConnected() {
		SharedPreferences settings = getSharedPreferences("rlan_preferences", MODE_PRIVATE);
		String rlanid = settings.getString("rlanid", "");
		// An empty "rlanid" means no network is set up yet, so the login screen opens instead of
		// the device list being shown.
		if ("".equals(rlanid)) {
			Intent setupIntent = new Intent(RlanMainActivity.this, RlanLoginActivity.class);
			// Request code 1, so that onActivityResult shows the name entered there.
			startActivityForResult(setupIntent, 1);
			return;
		} else {
			// The label turns green only after a login; without one it keeps its colour, while the
			// device list is still applied.
			if (mNetworkService.isLoggedIn()) {
				mlblServices.setTextColor(Color.GREEN);
			}
			onDevList(mNetworkService.getDevList());
		}
	}

	@Override
	void OnServiceDisconnected() {

	}

	@Override
	public void onLoginAns(Boolean loggedIn, int status) {
		super.onLoginAns(loggedIn, status);
		if (loggedIn)
			mlblServices.setTextColor(Color.GREEN);			
	}
	// END: Connect events -----

	// START: Device Discovery events -----
	@Override
	public void onDevDiscover() {
		mlblServices.setTextColor(Color.BLUE);
	}
	// END: Device Discovery events -----
	// START: ConnectionService events -----
	@Override
	public void onConnecting() {
		mlblServices.setTextColor(Color.YELLOW);
	}

	@Override
	public void onDisconnected() {
		// A disconnect drops every device tile, leaving only the four defaults.
		mServiceAdapter.Clear();
		addDefaultServices();
		mlblServices.setTextColor(Color.RED);
	}
	// END: ConnectionService events -----

	// START: Devices Related events -----
	@Override
	public void onDevList(List<RlanClientDevice> deviceList) {
		// Rebuilds from scratch: for a list of two devices, AddService is called six times, once
		// per device and then once for each default.
		mServiceAdapter.Clear();
		for (RlanClientDevice device : deviceList) {
			mServiceAdapter.AddService(new RlanService(this, device.getServiceType()));
		}
		addDefaultServices();
	}

	/**
	 * Room, profile, event and radio callbacks are ignored on this screen.
	 */
	@Override
	public void onRoomList(List<DeviceGroup> roomList) {

	}

	@Override
	public void onProfileList(List<Profile> profileList) {

	}

	@Override
	public void onEvent(RlanEvent event) {
	}

	@Override
	public void onRadioMsg(RlanRadioMessage rlanRadioMessage) {
	}
	// END: DEvices Related events -----

}
