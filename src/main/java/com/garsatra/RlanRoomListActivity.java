/*
 * Lists the rooms (device groups) known to the service. Tapping a room opens
 * RlanCommonListActivity with the ROOM service type and that room's id. A long press offers
 * delete, which asks for confirmation, or edit. The options menu adds a room. Add and edit share
 * one dialog: a name field and every device from the service, each with a checked flag. On OK the
 * handler sends an add-room command, adds each checked device under the returned id, and queries
 * the room list again. Edit first deletes the old room, so the room gets a new id. The list is
 * filled by onRoomList, which OnServiceConnected calls with the cached group list.
 */
package com.garsatra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.garsatra.device.RlanClientDevice;
import com.garsatra.service.RlanEvent;
import com.garsatra.service.RlanNetworkServiceEvents;
import com.garsatra.service.RlanRadioMessage;

import java.util.ArrayList;
import java.util.List;

public class RlanRoomListActivity extends RlanBaseActivity implements RlanNetworkServiceEvents
{
	ListView mList;
	/**
	 * Backing list of mRoomListAdapter, changed through its clear and add.
	 */
	List<DeviceGroup> mRoomList = new ArrayList<DeviceGroup>();
	RoomListAdapter mRoomListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roomlistactivity);
		mList = (ListView) findViewById(R.id.lstRooms);
		mRoomListAdapter = new RoomListAdapter(this, android.R.layout.simple_list_item_1, mRoomList);
		mList.setAdapter(mRoomListAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3)
			{
			    DeviceGroup devGrp = mRoomListAdapter.getItem(position);
				Intent roomIntent = new Intent(view.getContext(), RlanCommonListActivity.class); 
				Bundle b = new Bundle();
				// The target screen gets the ROOM service type as an int and the room id as a
				// string.
				b.putInt("serviceType", RlanService.ServiceType.ROOM.getValue());
				b.putString("roomid", devGrp.getId());
				roomIntent.putExtras(b); 
				startActivityForResult(roomIntent, 0); 
			}
		});
	  registerForContextMenu(mList);		
	}


	@Override
	void OnServiceConnected()
	{
		onRoomList(mNetworkService.getDevGroupList());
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
		// Replaces the whole list with the one given.
		mRoomListAdapter.clear();
		for (DeviceGroup room : roomList)
		{
			mRoomListAdapter.add(room);
		}
		mRoomListAdapter.notifyDataSetChanged();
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
		inflater.inflate(R.menu.roomlistcontext, menu);
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu info is an AdapterContextMenuInfo because the menu is registered on the
		// ListView; its position selects the room.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final DeviceGroup devGrp = mRoomListAdapter.getItem(info.position);
		switch (item.getItemId())
		{
			case R.id.delRoom:
				// One listener serves both buttons, and only the positive button acts.
				DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener()
				{
				  @Override
				  public void onClick(DialogInterface dialog, int button)
				  {
					  switch (button)
					  {
						  case DialogInterface.BUTTON_POSITIVE:
							  mNetworkService.sendCmdDelRoom(devGrp.getId());
							  // The list query after the delete makes onRoomList redraw without
							  // the removed room.
							  mNetworkService.sendRoomListQry();
							  break;
					  }
				  }
				};
				// The prompt is the localized label followed by the room name and a question mark.
				new AlertDialog.Builder(this).setMessage(this.getResources().getString(R.string.lblDeleteRoom) + 
						devGrp.getName() + "?")
						.setPositiveButton(android.R.string.yes, dcl)
						.setNegativeButton(android.R.string.no, dcl)
						.show();
				return true;
			case R.id.edtRoom:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					// Inflated with no parent because the dialog hosts it.
					View textLayout = inflater.inflate(R.layout.qroomdetails, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setView(textLayout);
					// Not cancelable, so the back key and outside taps leave it open; only OK or
					// Cancel close it.
					builder.setCancelable(false);
					final EditText edtName = (EditText) textLayout.findViewById(R.id.edtName);
					edtName.setText(devGrp.getName());
					ListView lstDevices = (ListView) textLayout.findViewById(R.id.lstDevices);
					// Backing list of the dialog's adapter; the OK handler walks it to find
					// checked devices.
					final List<RlanClientDevice> deviceList = new ArrayList<RlanClientDevice>();
					RlanClientDeviceListAdapter adapter = new RlanClientDeviceListAdapter(this, android.R.layout.simple_list_item_1, deviceList);
					adapter.showControls(false);
					lstDevices.setAdapter(adapter);
					adapter.clear();
					for (RlanClientDevice rlanClientDevice : mNetworkService.getDevList())
					{
						// The checked flag is set on each device object itself, pre-checking the
						// devices already in this room; the OK handler reads the flag back.
						rlanClientDevice.setChecked(devGrp.hasDevice(rlanClientDevice));
						adapter.add(rlanClientDevice);
					}
		    		builder.setPositiveButton(android.R.string.ok,
		    				new DialogInterface.OnClickListener()
		    				{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									String roomName = edtName.getText().toString();
				            		// The builder's buttons close the dialog on click, so with an
				            		// empty name the edits are dropped and only the error dialog
				            		// remains.
				            		if (!roomName.equals(""))
				            		{
				            			// The old room is deleted first and a new one added, so
				            			// device membership is rebuilt from the checkboxes and the
				            			// room id changes.
				            			mNetworkService.sendCmdDelRoom(devGrp.getId());
										String id = mNetworkService.sendCmdAddRoom(roomName);
										for (RlanClientDevice rlanClientDevice : deviceList)
										{
											if (rlanClientDevice.getChecked())
											{
												// Each device is added by id string and channel;
												// with five devices listed and two checked, two add
												// commands are sent.
												mNetworkService.sendCmdAddDeviceToRoom(id,
													rlanClientDevice.getIdString(), 
													rlanClientDevice.getChannel());
											}
										}
										// Queries the list so onRoomList shows the renamed or
										// rebuilt room.
										mNetworkService.sendRoomListQry();
				            		}
				            		else
				            		{
				            			// Despite the variable name, the message appears in an
				            			// alert dialog.
				            			String toastText = getString(R.string.errMsgRoomListEmpty);
				            			AlertDialog.Builder builder = new AlertDialog.Builder(RlanRoomListActivity.this);
										builder.setTitle(R.string.strError);
										builder.setMessage(toastText);
										builder.setPositiveButton(android.R.string.ok, null);
										builder.create().show();
				            		}
								}
		    				})
		    		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		    				{
								public void onClick(DialogInterface dialog, int whichButton)
								{
					            	// Nothing is sent to the service on cancel.
					            	dialog.dismiss();
								}
		    				});
					builder.show();
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.roomactivity, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.addRoom:
				{
					LayoutInflater inflater = LayoutInflater.from(this);
					View textLayout = inflater.inflate(R.layout.qroomdetails, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setView(textLayout);
					builder.setCancelable(false);
					final EditText edtName = (EditText) textLayout.findViewById(R.id.edtName);
					ListView lstDevices = (ListView) textLayout.findViewById(R.id.lstDevices);
					final List<RlanClientDevice> deviceList = new ArrayList<RlanClientDevice>();
					RlanClientDeviceListAdapter adapter = new RlanClientDeviceListAdapter(this, android.R.layout.simple_list_item_1, deviceList);
					adapter.showControls(false);
					lstDevices.setAdapter(adapter);
					adapter.clear();
					for (RlanClientDevice rlanClientDevice : mNetworkService.getDevList())
					{
						// A new room starts with every device unchecked, which clears flags left
						// on the device objects by an earlier edit.
						rlanClientDevice.setChecked(false);
						adapter.add(rlanClientDevice);
					}
		    		builder.setPositiveButton(android.R.string.ok,
		    				new DialogInterface.OnClickListener()
		    				{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									String roomName = edtName.getText().toString();
				            		if (!roomName.equals(""))
				            		{
										// The id returned here is the one the checked devices are
										// added to.
										String id = mNetworkService.sendCmdAddRoom(roomName);
										for (RlanClientDevice rlanClientDevice : deviceList)
										{
											if (rlanClientDevice.getChecked())
											{
												mNetworkService.sendCmdAddDeviceToRoom(id,
													rlanClientDevice.getIdString(), 
													rlanClientDevice.getChannel());
											}
										}
										// Queries the list so the new room appears through
										// onRoomList.
										mNetworkService.sendRoomListQry();
				            		}
				            		else
				            		{
				            			String toastText = getString(R.string.errMsgRoomListEmpty);
				            			AlertDialog.Builder builder = new AlertDialog.Builder(RlanRoomListActivity.this);
										builder.setTitle(R.string.strError);
										builder.setMessage(toastText);
										builder.setPositiveButton(android.R.string.ok, null);
										builder.create().show();
				            		}
								}
		    				})
		    		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		    				{
								public void onClick(DialogInterface dialog, int whichButton)
								{
					            	dialog.dismiss();
								}
		    				});
					builder.create().show();
				}	
		}
		// After the add case runs, control leaves the switch and the superclass result is
		// returned.
		return super.onOptionsItemSelected(item);
	}
}
