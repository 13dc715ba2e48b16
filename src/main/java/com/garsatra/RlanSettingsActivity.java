/*
 * Drives the settings screen, reading and writing the "rlan_preferences" shared preferences. It
 * covers the auto-connect and local-only flags, host address, rlan name, language and alarm tone.
 * Check-box changes are committed at once and passed to mNetworkService, while host and language
 * are saved only when OK is pressed. Other buttons start the login, password, device-edit and
 * ringtone-picker activities with request codes 0, 1, 0 and 2, and onActivityResult handles those
 * codes. Of the network callbacks, only the connection ones do anything here: they refresh the
 * address field.
 */
package com.garsatra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsatra.device.RlanClientDevice;
import com.garsatra.service.RlanEvent;
import com.garsatra.service.RlanRadioMessage;

import java.util.List;
import java.util.Locale;

public class RlanSettingsActivity extends RlanBaseActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
        // The preferences are read once into fields. Their defaults are auto-connect on,
        // local-only off and language "en".
        final SharedPreferences sharedPref = this.getSharedPreferences("rlan_preferences", Context.MODE_PRIVATE);
        mAutoConn = sharedPref.getBoolean("autoconnect", true);
        mLocalOnly = sharedPref.getBoolean("localconnectonly", false);
        mLanguage =  sharedPref.getString("language", "en");
        
        mEdtName = (EditText) findViewById(R.id.edtName);
        mEdtName.setText(sharedPref.getString("rlanname", "home"));
        
        mEdtAddress = (EditText) findViewById(R.id.edtAddress);

        final CheckBox chkLocalOnly = (CheckBox) findViewById(R.id.chkLocalOnly);
        final CheckBox chkBoxAutoConn = (CheckBox) findViewById(R.id.chkAutoConn);
        
        // The address field is editable only when local-only is on and auto-connect is off; every
        // other combination disables it. The auto-connect box itself can be changed only in
        // local-only mode.
        mEdtAddress.setEnabled(mLocalOnly && !mAutoConn);
        mEdtAddress.setFocusable(mLocalOnly && !mAutoConn);
        mEdtAddress.setClickable(mLocalOnly && !mAutoConn);
        mEdtAddress.setFocusableInTouchMode(mLocalOnly && !mAutoConn);
        mEdtAddress.setClickable(mLocalOnly && !mAutoConn);
        chkBoxAutoConn.setEnabled(mLocalOnly);
        
        // With auto-connect on, the field starts empty here and is filled later from the service,
        // in OnServiceConnected or onConnecting.
        if (!mAutoConn)
        {
        	mEdtAddress.setText(sharedPref.getString("host", ""));
        }

        chkBoxAutoConn.setChecked(mAutoConn);
        chkBoxAutoConn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The new flag goes to the service and is committed to preferences immediately,
				// whether or not OK is pressed later.
				mAutoConn = isChecked;
				mNetworkService.setAutoConnect(mAutoConn);
				mEdtAddress.setEnabled(!mAutoConn);
	            mEdtAddress.setFocusable(!mAutoConn);
	            mEdtAddress.setFocusableInTouchMode(!mAutoConn);
	            mEdtAddress.setClickable(!mAutoConn);
	            
	            SharedPreferences.Editor editor = sharedPref.edit();
	            editor.putBoolean("autoconnect", mAutoConn);
	            editor.commit();
			}

		});

        chkLocalOnly.setChecked(mLocalOnly);
        
        chkLocalOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mLocalOnly = isChecked;
				// Toggling local-only also re-derives whether the auto-connect box and the address
				// field are enabled. It uses the same rule as the initial setup, with the current
				// mAutoConn.
				mNetworkService.setLocalConnectOnly(mLocalOnly);
				chkBoxAutoConn.setEnabled(mLocalOnly);
				mEdtAddress.setEnabled(mLocalOnly && !mAutoConn);
	            mEdtAddress.setFocusable(mLocalOnly && !mAutoConn);
	            mEdtAddress.setFocusableInTouchMode(mLocalOnly && !mAutoConn);
	            mEdtAddress.setClickable(mLocalOnly && !mAutoConn);
	            
	            SharedPreferences.Editor editor = sharedPref.edit();
	            editor.putBoolean("localconnectonly", mLocalOnly);
	            editor.commit();
			}

		});

		Button buttonLogin = (Button) findViewById(R.id.btnEditRlanid);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Request code 0: on RESULT_OK, onActivityResult reloads "rlanname" into the name
				// field.
				Intent intent = new Intent(view.getContext(), RlanLoginActivity.class);
				startActivityForResult(intent, 0);
			}
		});
        
		Button buttonUpdPwd = (Button) findViewById(R.id.btnUpdPassword);
        buttonUpdPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(view.getContext(), RlanPasswordActivity.class);
				// Request code 1 has no follow-up action in onActivityResult.
				startActivityForResult(intent, 1);
			}
		});
     
		Spinner spinner = (Spinner)findViewById(R.id.spnLanguage);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.language_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// Stored codes map to spinner positions, "en" to 0 and "hu" to 1, so this order must match
		// language_array. Any other code leaves the spinner's default selection.
		if (mLanguage.equals("en")) spinner.setSelection(0);
		else if (mLanguage.equals("hu")) spinner.setSelection(1);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int nPos, long id) {
				// The selection only updates mLanguage. It is stored and applied when OK is
				// pressed.
				if (nPos == 0) mLanguage = "en";
				else if (nPos == 1) mLanguage = "hu";          	
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}

		});
		
		Button buttonDevices = (Button) findViewById(R.id.btnEditDevices);
        buttonDevices.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Context context = view.getContext();
				final SharedPreferences sPref = context.getSharedPreferences("rlan_preferences", Context.MODE_PRIVATE);
				// The stored local password is read when the button is clicked, so a password
				// changed earlier in the session is the one checked.
				final String password = sPref.getString("rlanpassword", ""); // local password
				
		        LayoutInflater li = LayoutInflater.from(context);
		        View promptsView = li.inflate(R.layout.qpassword, null);
	 
		        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		        alertDialogBuilder.setView(promptsView);
		        final EditText userInput = (EditText) promptsView.findViewById(R.id.edtPassword);
		        
		        // set dialog message
		        alertDialogBuilder
		                .setCancelable(false)
		                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog,int id) {
		                    	// The entered text must equal the stored password exactly. On a
		                    	// match the device editor opens with request code 0, so returning
		                    	// from it with RESULT_OK also refreshes the name field.
		                    	if (userInput.getText().toString().equals(password))
		                    	{
									Intent intent = new Intent(context, RlanClientDeviceActivity.class);
									startActivityForResult(intent, 0);
								} else // error
		                    	{
									// On a mismatch an error dialog is shown. The prompt is not
									// cancelable, so it closes only through OK or Cancel.
									String sMessage = RlanSettingsActivity.this.getString(R.string.strErrPasswordIncorrect);					
			                    	AlertDialog.Builder builder = new AlertDialog.Builder(context); 
			                    	builder.setTitle(R.string.strError); 	
									builder.setMessage(sMessage); 					
									builder.setPositiveButton(android.R.string.ok, null);
									builder.create().show();
								}
		                    }
		                  })
		                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog,int id) {
		                    	dialog.dismiss();
		                   }
		                 });
		 
		                // create alert dialog
		                AlertDialog alertDialog = alertDialogBuilder.create();
		 
		                // show it
		                alertDialog.show();					
			}
		});
        
        // Holds the activity so the anonymous click listener below can call startActivityForResult
        // on it.
        final RlanSettingsActivity that = this;
        
        Button buttonSetAlarmSound = (Button) findViewById(R.id.btnSetAlarmSound);
		buttonSetAlarmSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final SharedPreferences sPref = RlanSettingsActivity.this.getSharedPreferences("rlan_preferences",
						Context.MODE_PRIVATE);
				
				// The picker is preselected with the stored rlanalarm URI, or the system's default
				// alarm URI (none when the system has none) when none is stored.
				Uri currentRingtone = RingtoneManager.getActualDefaultRingtoneUri(view.getContext(),
					    RingtoneManager.TYPE_ALARM);
				if (sPref.contains("rlanalarm"))
					currentRingtone = Uri.parse(sPref.getString("rlanalarm", ""));

			    // The picker is restricted to alarm tones, and its result comes back with request
			    // code 2.
			    Intent intentRingtone = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			    intentRingtone.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
			    intentRingtone.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
			    intentRingtone.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtone);
			    that.startActivityForResult(intentRingtone, 2);
			}
		});        
        
		Button buttonOK = (Button) findViewById(R.id.ok);

		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final SharedPreferences sPref = RlanSettingsActivity.this.getSharedPreferences("rlan_preferences",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sPref.edit();
				
				// The host is taken from the field only when auto-connect is off. Otherwise the
				// stored host is left unchanged.
				if (!mAutoConn)
				{
					String host = mEdtAddress.getText().toString();
					editor.putString("host", host);
					editor.commit(); // before setHost: the reset service reads "host" again
					if (mNetworkService != null) mNetworkService.setHost(host);	
				}
				
				// The language is stored and applied right away. setLocale also starts
				// RlanMainActivity before this activity finishes.
				editor.putString("language", mLanguage);
				setLocale(mLanguage);
				
		        // Commits the language, which was put into the editor after the optional host
		        // commit above.
		        editor.commit(); 
		 
		        Intent resultIntent = new Intent();
		        setResult(RESULT_OK,resultIntent);
		        finish();
			}
		});
    }
    
	@Override
	public void onEvent(RlanEvent e) { }
	
	@Override
	public void onProfileList(List<Profile> list) {}	
	
	@Override
	void OnServiceConnected() {
		// Once bound, the field shows the service's current host, whatever the flags are.
		mEdtAddress.setText(mNetworkService.getHost());
	}
	
	@Override
	void OnServiceDisconnected() {
	}	
	
	@Override
	public void onConnecting()	{ 
		// While auto-connecting, the field shows the host the service is currently using.
		if (mAutoConn && mNetworkService != null) mEdtAddress.setText(mNetworkService.getHost());
	}
	
	@Override
	public void onDisconnected() { }
	
	@Override
	public void onRadioMsg(RlanRadioMessage radioMsg) { }

	@Override
	public void onDevList(List<RlanClientDevice> devList) { }

	@Override
	public void onRoomList(List<DeviceGroup> roomList) { }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, so cancelling the ringtone picker keeps any stored tone.
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
          case 0:
        	  final SharedPreferences sPref = this.getSharedPreferences("rlan_preferences", Context.MODE_PRIVATE);
        	  String sName = sPref.getString("rlanname", "home"); 
        	  final TextView tvName = (TextView) findViewById(R.id.edtName);
        	  tvName.setText(sName);
          	break;
          case 1:
          	break;
          case 2:
        	  	// The picked URI is null when the user chooses no tone. In that case "rlanalarm"
        	  	// is removed, so the next picker opens on the system default alarm.
        	  	Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                SharedPreferences sharedPref = this.getSharedPreferences("rlan_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                if (uri != null)
                {
                    editor.putString("rlanalarm", uri.toString());
                } else {
                	editor.remove("rlanalarm");
                }
                
                editor.commit(); 
        		break;
        }
    }
	
	/**
	 * Builds a Locale from the language code and writes it into the shared resource configuration.
	 * It then starts RlanMainActivity so that screen is rebuilt with the new strings. This
	 * activity is not finished here.
	 */
	public void setLocale(String lang) {

        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        Intent refresh = new Intent(this, RlanMainActivity.class);
        startActivity(refresh);
    }
	
	EditText mEdtAddress = null;
	EditText mEdtName = null;
	boolean mAutoConn;
	boolean mLocalOnly;
	String mLanguage = null;
}
