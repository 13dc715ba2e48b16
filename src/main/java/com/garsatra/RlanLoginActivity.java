/*
 * Edits the stored connection settings: a name, an id and a password, kept in the private
 * preferences file "rlan_preferences". onCreate fills the three fields from that file, using
 * "home" as the default name and empty strings otherwise. Save writes all three fields back, calls
 * Reset on the network service, and finishes with RESULT_OK. No service callbacks are used.
 */
package com.garsatra;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garsatra.device.RlanClientDevice;
import com.garsatra.service.RlanEvent;
import com.garsatra.service.RlanRadioMessage;

import java.util.List;

public class RlanLoginActivity extends RlanBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

        // Keys read here must match those written in the save handler: "rlanname", "rlanid" and
        // "rlanpassword".
        SharedPreferences prefs = getSharedPreferences("rlan_preferences", MODE_PRIVATE);
        final EditText edtRlanName = (EditText)findViewById(R.id.edtName);
        edtRlanName.setText(prefs.getString("rlanname", "home"));
        final EditText edtRlanid = (EditText)findViewById(R.id.edtId);
        edtRlanid.setText(prefs.getString("rlanid", ""));
        final EditText edtRlanPwd = (EditText)findViewById(R.id.edtPassword);
        edtRlanPwd.setText(prefs.getString("rlanpassword", ""));
	    
	    Button btn = (Button)findViewById(R.id.save);
	    btn.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // Text is stored exactly as typed, with no trimming or validation, so empty fields
	            // are saved as empty strings.
	            SharedPreferences prefs = getSharedPreferences("rlan_preferences", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("rlanid", edtRlanid.getText().toString());                  
                editor.putString("rlanpassword", edtRlanPwd.getText().toString());                  
                editor.putString("rlanname", edtRlanName.getText().toString());                  
                // commit writes synchronously, so the values are on disk before Reset runs and the
                // activity finishes.
                editor.commit();
                mNetworkService.Reset();
	        	Intent result = new Intent();  
	        	// The result intent carries no extras; the caller learns only that the settings
	        	// were saved.
	        	RlanLoginActivity.this.setResult(Activity.RESULT_OK, result);  
	        	RlanLoginActivity.this.finish();  
	        }
	    });
	}

	/**
	 * All service and radio callbacks are left empty, so nothing arriving while this screen is
	 * open changes it.
	 */
	@Override void OnServiceConnected() {
	}

	@Override void OnServiceDisconnected() {
	}

	@Override public void onRoomList(List<DeviceGroup> roomlist) {
	}
	
	@Override
	public void onProfileList(List<Profile> profilelist) {}

	@Override public void onDevList(List<RlanClientDevice> Devlist) {
	}

	@Override
	public void onRadioMsg(RlanRadioMessage rmsg) {
	}

	@Override public void onEvent(RlanEvent msg) {
	}
	
	@Override public void onDisconnected() {
	}
	
    /**
     * Login answers are ignored here, whatever their result.
     */
    public void onLoginAns(Boolean result)
    {
    }

}
