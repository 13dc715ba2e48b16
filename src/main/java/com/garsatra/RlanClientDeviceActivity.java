/*
 * Shows the network's device list and lets the user add, edit or delete devices. When the service
 * connects, the adapter is filled from the service's cached list. Adding and editing both open
 * DeviceSettingsActivity with request code 0, and a RESULT_OK return sends a fresh list query. Row
 * clicks come back through RlanDeviceItemEvents, whose handler is registered with the adapter in
 * onCreate and removed in onDestroy.
 */
package com.garsatra;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.garsatra.device.RlanClientDevice;
import com.garsatra.service.RlanEvent;
import com.garsatra.service.RlanRadioMessage;

import java.util.ArrayList;
import java.util.List;

public class RlanClientDeviceActivity extends RlanBaseActivity implements
        RlanDeviceItemEvents {
    RlanClientDeviceListAdapter mIdListAdapter;
    ListView mList;
    /**
     * Backing list handed to the adapter; onDevList refills it through the adapter's clear and
     * add.
     */
    List<RlanClientDevice> mDeviceList = new ArrayList<RlanClientDevice>();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devices);

        mList = (ListView) findViewById(R.id.lstDevices);
        mIdListAdapter = new RlanClientDeviceListAdapter(this,
                android.R.layout.simple_list_item_1, mDeviceList);
        mList.setAdapter(mIdListAdapter);
        mIdListAdapter.RegisterEventHandler(this);

        ImageButton btnAdd = (ImageButton) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(),
                        DeviceSettingsActivity.class);
                Bundle extras = new Bundle();
                // An empty id with channel 0 sets adding apart from OnEdit, which passes the
                // device's own id and channel.
                extras.putString("id", "");
                extras.putInt("channel", 0);
                intent.putExtras(extras);

                startActivityForResult(intent, 0);
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class registers this activity with the binder again before the list query
        // below.
        super.onActivityResult(requestCode, resultCode, data);
        // Skipped while the service is unbound; in that case OnServiceConnected loads the list
        // once the connection is made.
        if (requestCode == 0 && resultCode == RESULT_OK && mNetworkService != null) {
            mNetworkService.sendDevListQry();
        }
    }

    @Override
    public void onDestroy() {
        mIdListAdapter.UnregisterEventHandler(this);
        super.onDestroy();
    }

    @Override
    void OnServiceConnected() {
        onDevList(mNetworkService.getDevList());
    }

    @Override
    void OnServiceDisconnected() {
    }

    public void OnDelete(RlanClientDevice dev) {
        // The delete command is followed at once by a list query, so the shown list can be
        // refreshed without the deleted device.
        mNetworkService.sendCmdDelDevice(dev.getIdString(), dev.getChannel());
        mNetworkService.sendDevListQry();
    }

    public void OnEdit(RlanClientDevice dev) {
        Intent intent = new Intent(this.getBaseContext(),
                DeviceSettingsActivity.class);
        Bundle extras = new Bundle();
        extras.putString("id", dev.getId().mId);
        extras.putInt("channel", dev.getId().mChannel);
        intent.putExtras(extras);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onEvent(RlanEvent ev) {

    }

    @Override
    public void onDevList(List<RlanClientDevice> list) {
        // Clears and then re-adds each entry, so devices missing from the new list disappear;
        // notifyDataSetChanged redraws the rows afterwards.
        mIdListAdapter.clear();
        for (RlanClientDevice it : list) {
            mIdListAdapter.add(it);
        }
        mIdListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRoomList(List<DeviceGroup> list) {

    }

    @Override
    public void onProfileList(List<Profile> list) {

    }

    @Override
    public void onRadioMsg(RlanRadioMessage msg) {
    }
}
