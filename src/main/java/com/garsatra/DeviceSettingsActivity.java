/*
 * Edits one device's type, id, name and type-specific settings, then has the device save them.
 * Once the service connects, OnServiceConnected finds the device matching the intent's id and
 * channel and selects its type. That selection fires the spinner listener, which derives the id,
 * builds a new device when the type changes or no device was found, and inflates the device's
 * settings layout into the frame. OK passes the edited id and name to mDev, and Cancel returns
 * RESULT_CANCELED.
 */
package com.garsatra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.garsatra.device.RlanClientDevCreator;
import com.garsatra.device.RlanClientDevice;
import com.garsatra.device.RlanClientDevice.DeviceType;
import com.garsatra.service.RlanEvent;
import com.garsatra.service.RlanRadioMessage;

import java.util.List;

public class DeviceSettingsActivity extends RlanBaseActivity
{
	private String 					mId = "";
	private int	mChannel = 0;
	private String 					mName = "";
	/**
	 * This is either the device found in the service list or a new one built for the chosen type.
	 */
	RlanClientDevice 				mDev = null;
	EditText 						mEdtId = null;
	EditText 						mEdtName = null;
	Spinner 						mSpnType = null;
	FrameLayout 					mFrame = null;
		
	@Override public void onCreate(Bundle iBundle)
	{
		super.onCreate(iBundle);
        setContentView(R.layout.devicesettings);
        Intent start = getIntent();
    	Bundle b = start.getExtras();
    	mId = b.getString("id");
    	mChannel = b.getInt("channel");
    	   	
    	mEdtId = (EditText)findViewById(R.id.edtId);
    	mEdtName = (EditText)findViewById(R.id.edtName);
    	mSpnType = (Spinner)findViewById(R.id.spnType);
    	mFrame = (FrameLayout)findViewById(R.id.frame);  
    	
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.device_type_array, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	mSpnType.setAdapter(adapter);
    	mSpnType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    	{
			@Override public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// Spinner positions map one to one onto DeviceType ordinals, so the type array
				// resource must list the types in enum order.
				DeviceType type = DeviceType.values()[position];
				String id = RlanClientDevice.getIdByType(type);
				String name = mEdtName.getText().toString();
				// This is computed before mDev can be replaced, so a fresh device is built only
				// when the selected type differs from the current one.
				boolean bResetView = (mDev == null || mDev.getType() != type);
				if(mDev == null)
					id = RlanClientDevice.getIdByType(type);
				else
				{
					// keep the suffix of the previous id after the type prefix
					String prevId = mDev.getIdString();
					name = mDev.getName();
					// For example, with a previous id "AB12", switching to a type whose prefix is
					// "CD" gives "CD12". A previous id shorter than the new prefix yields the bare
					// prefix.
					if(prevId.length() >= id.length())
						id += prevId.substring(id.length(), prevId.length());
				}
					
				mId = id;
				mEdtId.setText(id);
				if(mDev != null)
					mEdtName.setText(name);
				
				if(bResetView)
				{
					mDev = RlanClientDevCreator.create(id, name, 1); // with the id and name shown, which a later change keeps
			    	// A newly built device is not taken from the service list, so it needs the
			    	// service connection set here.
			    	mDev.registerService(mNetworkService);
				}						
				
				int resource = mDev.settingsLayout();
		        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // Clearing the frame first leaves only one settings layout in it, and
	            // updateSettingsActivity then fills the newly inflated views.
	            mFrame.removeAllViews();
	            inflater.inflate(resource, mFrame);
	            mDev.updateSettingsActivity(DeviceSettingsActivity.this);
			}
			@Override public void onNothingSelected(AdapterView<?> arg0) {}    	
    	});

        
        Button okButton = (Button) findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() 
        {
           @Override public void onClick(View v) 
           {
        	   mId = mEdtId.getText().toString();
        	   mName = mEdtName.getText().toString();
        	   mDev.saveSettings(DeviceSettingsActivity.this, mId, mName);
        	   setResult(RESULT_OK);
        	   finish();                    
           }
         });

         Button cancelButton = (Button) findViewById(R.id.cancel);
         cancelButton.setOnClickListener(new View.OnClickListener() 
         {
            public void onClick(View v) 
            {
                Intent in = new Intent();
                setResult(RESULT_CANCELED, in);
                finish();                
            }
         });
	}

	@Override void OnServiceConnected()
	{
				
		// A match needs both the id and the channel to be equal. If nothing matches, mDev stays
		// null and the spinner listener creates a device.
		List<RlanClientDevice> list = mNetworkService.getDevList();
		for(RlanClientDevice dev : list)
		{
			if(dev.getId().mId.equals(mId) && dev.getId().mChannel == mChannel)
			{
				mDev = dev;
				break;	
			}			
		}
							
		DeviceType type = RlanClientDevice.getType(mId);
		// Selecting the type drives onItemSelected, which builds the settings view, and an unknown
		// id falls back to the first type.
		if(type != DeviceType.eUnknown)
			mSpnType.setSelection(type.getValue());
		else
			mSpnType.setSelection(0);
		
	}
	
	@Override void OnServiceDisconnected() {}
		
	public void onLoginAns (Boolean loggedIn) {}	
	@Override public void onDisconnected() {}
	@Override public void onRoomList(List<DeviceGroup> iRooms) {}
	@Override public void onProfileList(List<Profile> iProfileList){}
	@Override public void onRadioMsg(RlanRadioMessage iMsg){}
	@Override public void onEvent(RlanEvent iEvent) {}
	@Override public void onDevList(List<RlanClientDevice> iSensorList)  {}
}
