/*
 * Lists the profiles known to the service. Tapping a row runs that profile. A long press offers
 * delete, which asks for confirmation first, or edit. The options menu adds a new profile. Edit
 * and add both open RlanProfileDetailsActivity, passing either the profile's id or an empty id.
 * The list is filled by onProfileList, which OnServiceConnected calls with the service's cached
 * list. After a delete, a fresh list query refreshes it.
 */
package com.garsatra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garsatra.device.RlanClientDevice;
import com.garsatra.service.RlanEvent;
import com.garsatra.service.RlanNetworkServiceEvents;
import com.garsatra.service.RlanRadioMessage;

import java.util.ArrayList;
import java.util.List;

public class RlanProfileListActivity extends RlanBaseActivity implements RlanNetworkServiceEvents
{
	ListView mList;
	/**
	 * Backing list of mProfileListAdapter, changed through the adapter's clear and add.
	 */
	List<Profile> mProfileList = new ArrayList<Profile>();
	ProfileListAdapter mProfileListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profilelistactivity);
		mList = (ListView) findViewById(R.id.lstProfiles);
		mProfileListAdapter = new ProfileListAdapter(this, android.R.layout.simple_list_item_1, mProfileList);
		mList.setAdapter(mProfileListAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				Profile p = mProfileListAdapter.getItem(position);
				// Tapping a row sends the run command at once, without confirmation.
				mNetworkService.sendCmdExecProfile(p.getId());
			}
		});
	  // Registering the list makes a long press open the menu built in onCreateContextMenu.
	  registerForContextMenu(mList);		
	}


	@Override
	void OnServiceConnected()
	{
		onProfileList(mNetworkService.getProfileList());
	}

	@Override
	void OnServiceDisconnected()
	{
	}

	@Override
	public void onRadioMsg(RlanRadioMessage msg)
	{
	}

	@Override
	public void onConnected()
	{
	}
	@Override
	public void onConnecting()
	{
	}
	@Override
	public void onDisconnected()
	{
	}
	@Override
	public void onConnectFailed()
	{
	}
	@Override
	public void onLoginAns(Boolean bSuccess, int retVal)
	{
	}
	@Override
	public void onRoomList(List<DeviceGroup> roomList)
	{
	}
	@Override
	public void onDevDiscover()
	{
	}
	@Override
	public void onDevList(List<RlanClientDevice> devList)
	{
	}
	@Override
	public void onProfileList(List<Profile> profileList)
	{
		// Replaces the whole list with the one given, so a removed profile disappears on the next
		// update.
		mProfileListAdapter.clear();
		for (Profile profile : profileList)
		{
			mProfileListAdapter.add(profile);
		}
		mProfileListAdapter.notifyDataSetChanged();
	}
	@Override
	public void onEvent(RlanEvent event)
	{
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.profilelistcontext, menu);
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu info is an AdapterContextMenuInfo because the menu was registered on a
		// ListView; its position selects the profile.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final Profile profile = mProfileListAdapter.getItem(info.position);
		switch (item.getItemId())
		{
			case R.id.delProfile:
				// One listener serves both buttons, and only the positive button acts.
				DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener()
				{
				  @Override
				  public void onClick(DialogInterface dialog, int btn)
				  {
					  switch (btn)
					  {
						  case DialogInterface.BUTTON_POSITIVE:
							  mNetworkService.sendCmdDelProfile(profile.getId());
							  // The list query after the delete makes onProfileList redraw without
							  // the removed profile.
							  mNetworkService.sendProfileListQry();
							  break;
					  }
				  }
				};
				// The prompt is the localized label followed by the profile name and a question
				// mark.
				new AlertDialog.Builder(this).setMessage(this.getResources().getString(R.string.lblDeleteProfile) + 
						profile.getName() + "?")
						.setPositiveButton(android.R.string.yes, dcl)
						.setNegativeButton(android.R.string.no, dcl)
						.show();
				return true;
			case R.id.edtProfile:
				Intent intent = new Intent(this, RlanProfileDetailsActivity.class);
				Bundle bundle = new Bundle();
				// The details screen loads the profile with this id when the profile list arrives.
				bundle.putString("id", profile.getId());
				intent.putExtras(bundle);
				this.startActivityForResult(intent, 0);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.profileactivity, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.addProfile:
				{
					Intent intent = new Intent(this, RlanProfileDetailsActivity.class);
					Bundle bundle = new Bundle();
					// An empty id tells the details screen this is a new profile, so it deletes
					// nothing on save.
					bundle.putString("id", "");
					intent.putExtras(bundle);
					this.startActivityForResult(intent, 0);
				}	
		}
		// After the add case runs, control leaves the switch and the superclass result is
		// returned.
		return super.onOptionsItemSelected(item);
	}
}
