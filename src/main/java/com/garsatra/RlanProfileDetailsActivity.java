/*
 * Edits one profile, meaning its name and an ordered list of actions, and shows the devices that
 * have at least one action to pick from. Data arrives through onDevList and onProfileList, which
 * OnServiceConnected first calls with the service's current lists. Each device row's add button
 * calls addProfileAction. Saving removes the old profile by id, adds a new one under the entered
 * name, and re-adds every action with its position. It then requests a fresh profile list and
 * finishes with RESULT_OK.
 */
package com.garsatra;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garsatra.device.RlanClientDevice;
import com.garsatra.service.RlanEvent;
import com.garsatra.service.RlanRadioMessage;

import java.util.ArrayList;
import java.util.List;

public class RlanProfileDetailsActivity extends RlanBaseActivity
{
	private ListView mLstProfileActions;
	private ListView mLstDevices;
	/**
	 * Backing list of the actions adapter; adapter add and clear change this list, and the OK
	 * handler reads it to send the actions.
	 */
	List<ProfileAction> mProfileActionList;
	List<RlanClientDevice> mDeviceList;
	RlanProfileActionsListAdapter mProfileActionsListAdapter;
	RlanProfileDeviceListAdapter mProfileDevicesListAdapter;
	/**
	 * Profile id from the "id" extra, empty for a new profile; after a save it holds the id
	 * returned by sendCmdAddProfile.
	 */
	private String mId;
	private EditText mEdtName;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profiledetails);
		// The launching intent must carry extras with an "id" string, or getExtras() returns null
		// and this line throws.
		mId = getIntent().getExtras().getString("id");
		mEdtName = ((EditText) findViewById(R.id.edtName));
		mLstProfileActions = (ListView) findViewById(R.id.lstActions);
		mProfileActionList = new ArrayList<ProfileAction>();
		mProfileActionsListAdapter = new RlanProfileActionsListAdapter(this, android.R.layout.simple_list_item_1,
				mProfileActionList);
		mLstProfileActions.setAdapter(mProfileActionsListAdapter);
		mLstDevices = (ListView) findViewById(R.id.lstDevices);
		mDeviceList = new ArrayList<RlanClientDevice>();
		mProfileDevicesListAdapter = new RlanProfileDeviceListAdapter(this, android.R.layout.simple_list_item_1,
				mDeviceList);
		mLstDevices.setAdapter(mProfileDevicesListAdapter);
		(findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				String s = mEdtName.getText().toString();
				// An empty name shows an error and returns before finish, so the screen and its
				// unsaved actions stay.
				if (!s.equals(""))
				{
					// A new profile comes with an empty id, and has nothing to remove.
					if (mId != null && !mId.isEmpty())
					{
						// A save replaces the profile rather than editing it, so the profile's id
						// changes on every save.
						mNetworkService.sendCmdDelProfile(mId);
					}
					mId = mNetworkService.sendCmdAddProfile(s);
					// Each action is sent with its list position, so three actions go out with
					// indexes 0, 1 and 2 in display order.
					Integer index = 0;
					for (ProfileAction profileAction : mProfileActionList)
					{
						mNetworkService.sendCmdAddActionToProfile(mId, profileAction.getId(),
								index, profileAction.getDevice().getIdString());
						index++;
					}
					// Asks for the updated list so screens listening to the service see the new
					// profile.
					mNetworkService.sendProfileListQry();
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(RlanProfileDetailsActivity.this);
					builder.setTitle(R.string.strError);
					builder.setMessage("The profile name cannot be empty.");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.create().show();
					// stay on the screen so the user can enter a name
					return;
				}
				Intent intent = new Intent();
				RlanProfileDetailsActivity.this.setResult(RESULT_OK, intent);
				RlanProfileDetailsActivity.this.finish();
			}
		});
		(findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Cancel sends nothing to the service; the profile stays as it was.
				Intent intent = new Intent();
				RlanProfileDetailsActivity.this.setResult(RESULT_CANCELED, intent);
				RlanProfileDetailsActivity.this.finish();
			}
		});
	}

	@Override
	public void onRadioMsg(RlanRadioMessage msg)
	{
	}

	@Override
	public void onRoomList(List<DeviceGroup> roomList)
	{
	}

	@Override
	public void onDevList(List<RlanClientDevice> devList)
	{
		// Rebuilds the device list from scratch each time it is called.
		mProfileDevicesListAdapter.clear();
		for (RlanClientDevice rlanClientDevice : devList)
		{
			// A device with an empty action map would give its row an empty spinner, so it is not
			// listed.
			if (rlanClientDevice.getActionMap().size() > 0)
			{
				mProfileDevicesListAdapter.add(rlanClientDevice);
			}
		}
		mProfileDevicesListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onProfileList(List<Profile> profileList)
	{
		// Any action list arriving here replaces what is shown, including actions added but not
		// yet saved. If no profile matches mId, the list ends up empty and the name field keeps
		// its text.
		mProfileActionsListAdapter.clear();
		for (Profile profile : profileList)
		{
			if (profile.getId().equals(mId))
			{
				mEdtName.setText(profile.getName());
				for (ProfileAction profileAction : profile.getActionMap().values())
				{
					mProfileActionsListAdapter.add(profileAction);
				}
				break;
			}
		}
		mProfileActionsListAdapter.notifyDataSetChanged();
	}

	@Override
	void OnServiceConnected()
	{
		// Devices are loaded first, then the current profile's name and actions.
		onDevList(mNetworkService.getDevList());
		onProfileList(mNetworkService.getProfileList());
	}

	@Override
	void OnServiceDisconnected()
	{
	}

	@Override
	public void onEvent(RlanEvent event)
	{
	}

	public void addProfileAction(ProfileAction profileAction)
	{
		// Appended at the end, so the new action is saved with the highest index.
		mProfileActionsListAdapter.add(profileAction);
		mProfileActionsListAdapter.notifyDataSetChanged();
	}
}
