/*
 * Lets the user change the stored network password. The current-password field must equal the
 * "rlanpassword" preference, and the two new-password fields must match each other. On success the
 * new value is committed to preferences, sent to the network service, the service is reset, and
 * the screen finishes with RESULT_OK. Cancel finishes with RESULT_CANCELED, and each service
 * callback here is empty.
 */
package com.garsatra;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class RlanPasswordActivity extends RlanBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password);
		
		final EditText passwordcurr = (EditText) findViewById(R.id.edtCurrPassword);
		final EditText password = (EditText) findViewById(R.id.edtPassword1);
		final EditText password2 = (EditText) findViewById(R.id.edtPassword2);

		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				SharedPreferences settings = getSharedPreferences("rlan_preferences", MODE_PRIVATE);

				// With no stored password the default is "", so an empty current-password field
				// passes the check.
				String rlanPassword = settings.getString("rlanpassword", "");
				String enteredPassword = passwordcurr.getText().toString();
				
				
				String newPassword = password.getText().toString();
				String newPassword2 = password2.getText().toString();

				
				// A wrong current password only shows a dialog and keeps the screen open; the
				// new-password fields are not compared in that case.
				if (!enteredPassword.equals(rlanPassword)) {
					AlertDialog.Builder alrtDialog = new AlertDialog.Builder(RlanPasswordActivity.this);

					alrtDialog.setMessage(R.string.strErrInvalidPassword);
					alrtDialog.setTitle(R.string.lblModifyPassword);
					alrtDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
					alrtDialog.setCancelable(true);
					alrtDialog.create().show();
				}
				else
					if (newPassword.equals(newPassword2)) {
						// The preference is committed before the request is sent and the service
						// reset, so the local value changes whatever the server later answers.
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("rlanpassword", newPassword);
						editor.commit();
						mNetworkService.sendUpdPasswordRequest(newPassword);
						mNetworkService.Reset();
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();									
					}
					else {	
						AlertDialog.Builder alrtDialog = new AlertDialog.Builder(RlanPasswordActivity.this);

						alrtDialog.setMessage(R.string.errPasswordNoMatch);
						alrtDialog.setTitle(R.string.lblModifyPassword);
						alrtDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {}
						});
						alrtDialog.setCancelable(true);
						alrtDialog.create().show();
					}
			}
		});

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
	}


	/**
	 * The service hooks stay empty because this screen uses mNetworkService only inside the OK
	 * handler.
	 */
	@Override
	void OnServiceConnected() {
		
	}

	@Override
	void OnServiceDisconnected() {
		
	}

	public void onLoginAns(Boolean b) {
	}

	@Override
	public void onDisconnected() {
		
	}


	@Override
	public void onDevList(List<RlanClientDevice> deviceList) {
		
	}


	@Override
	public void onRoomList(List<DeviceGroup> roomList) {
		
	}

	@Override
	public void onProfileList(List<Profile> profileList) {
		
	}

	@Override
	public void onRadioMsg(RlanRadioMessage rlanRadioMessage) {
		
	}

	@Override
	public void onEvent(RlanEvent event) {
		
	}

}
