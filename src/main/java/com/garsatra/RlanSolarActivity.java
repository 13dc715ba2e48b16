/*
 * Shows solar controller readings. When the service connects, the device list is scanned for the
 * first id starting with "SC1"; that id is stored in contId and a history request is sent for it.
 * Radio messages from that sender with tag "20" are parsed as comma-separated key=value pairs into
 * four text fields. Until a controller is found, contId stays "EVERYONE".
 */
package com.garsatra;

import android.os.Bundle;
import android.widget.EditText;

import com.garsatra.device.RlanClientDevice;
import com.garsatra.service.RlanEvent;
import com.garsatra.service.RlanRadioMessage;

import java.util.List;

public class RlanSolarActivity extends RlanBaseActivity {
	static final String mSC1Type = "SC1";
	static final String mSS1Type = "SS1";
	static final String mPV1Type = "PV1";
	
	/**
	 * Sender filter for onRadioMsg. It holds its initial value until onDevList finds an SC1
	 * device.
	 */
	String contId = "EVERYONE"; 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        setContentView(R.layout.solar);
 
    }

	@Override
	public void onEvent(RlanEvent e) {	}

	@Override
	public void onProfileList(List<Profile> list) {}

	@Override
	void OnServiceConnected() {
		onDevList(mNetworkService.getDevList());
	}

	@Override
	void OnServiceDisconnected() { }	

	@Override
	public void onRadioMsg(RlanRadioMessage radioMsg) {	
		if (!radioMsg._sSender.equals(contId)) return;
		if (!radioMsg._sTag.equals("20")) return; // history msg

		final EditText wTemp = (EditText) findViewById(R.id.edtWTemp);
		final EditText cTemp = (EditText) findViewById(R.id.edtCTemp);
		final EditText oTemp = (EditText) findViewById(R.id.edtOTemp);
		final EditText pwr = (EditText) findViewById(R.id.edtPowerYield);

		// For example, "t3=45,t0=30,t1=32,mjoul=12" sets the water field to "45 ℃", the collector
		// field to "30 ℃:32 ℃" and the yield field to "12 MJ". Splitting with limit 2 keeps any
		// further '=' inside the value.
		String [] vals = radioMsg._sMsgBody.split(",");
		String sCTemp = "";

		for (int i=0; i<vals.length; i++)
		{
			String [] temp = vals[i].split("=", 2);
			
			if (temp.length < 2) continue; // error
			
			if (temp[0].equals("t3"))
			{
				wTemp.setText(temp[1] + " \u2103"); // degrees celsius sign
			} else if (temp[0].equals("t0") || temp[0].equals("t1"))
			{
				if (!sCTemp.equals("")) sCTemp = sCTemp + ":";
				sCTemp = sCTemp + temp[1] + " \u2103"; // degrees celsius sign
			} else if (temp[0].equals("t8"))
			{
				oTemp.setText(temp[1] + " \u2103"); // degrees celsius sign
			} else if (temp[0].equals("mjoul"))
			{
				pwr.setText(temp[1] + " MJ");
			}
			
			// This runs on every pass, so the collector field ends up showing every t0 and t1
			// value in message order.
			if (!sCTemp.equals("")) cTemp.setText(sCTemp);
		}
	}

	@Override
	public void onDevList(List<RlanClientDevice> devList) {
		// Only the first device with an SC1 prefix is used. The break stops the scan, so one
		// history request is sent.
		for (RlanClientDevice device : devList)
		{
			if (device.getIdString().startsWith(mSC1Type))
			{
				contId = device.getIdString();
				mNetworkService.sendHistoryRequest(contId);
				break;
			}
		}
	}

	@Override
	public void onRoomList(List<DeviceGroup> roomList) {
	}
}
