/*
 * Sends on/off commands for the keys mass, circ, light and infra as radio messages with tag "37"
 * to the device id held in mIdC. onDevList takes that id from the device list, where ids starting
 * with "PC1" or "PS1" are kept, and requests history for each kept id. onRadioMsg parses the
 * replies into the water and air temperature fields and a status field, and it starts or stops an
 * alarm sound. The SoundPool is created in onCreate and released in onDestroy.
 */
package com.garsatra;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garsatra.device.RlanClientDevice;
import com.garsatra.service.RlanEvent;
import com.garsatra.service.RlanRadioMessage;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RlanPoolActivity extends RlanBaseActivity {
	/**
	 * Static, so the first id found survives into later instances of this screen. It is set only
	 * while still "", so until a device list arrives, commands are addressed to "".
	 */
	static String mIdC = "";
	static final String mIdCType = "PC1";
	static final String mIdSType = "PS1";
	private SoundPool _soundPool;
	private int _alarm_sound_ID;
	// stream id returned by play(), needed to stop the alarm
	private int _alarm_stream_ID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pool);

		final ImageButton btnMassageOn = (ImageButton) findViewById(R.id.btnMassage);
		btnMassageOn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(RlanPoolActivity.this, "mass=1", Toast.LENGTH_SHORT).show();
				// Each button shows its command as a toast and then sends it; the eight handlers
				// differ only in the key and the 1 or 0.
				mNetworkService.sendRadioMsg(mIdC, "37", "mass=1");
			}
		});

		final ImageButton btnMassageOff = (ImageButton) findViewById(R.id.btnNoMassage);
		btnMassageOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(RlanPoolActivity.this, "mass=0", Toast.LENGTH_SHORT).show();
				mNetworkService.sendRadioMsg(mIdC, "37", "mass=0");
			}
		});

		final ImageButton btnCircleOn = (ImageButton) findViewById(R.id.btnCirc);
		btnCircleOn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(RlanPoolActivity.this, "circ=1", Toast.LENGTH_SHORT).show();
				mNetworkService.sendRadioMsg(mIdC, "37", "circ=1");
			}
		});
		
		final ImageButton btnCircleOff = (ImageButton) findViewById(R.id.btnNoCirc);
		btnCircleOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(RlanPoolActivity.this, "circ=0", Toast.LENGTH_SHORT).show();
				mNetworkService.sendRadioMsg(mIdC, "37", "circ=0");
			}
		});	
	
		final ImageButton btnLightsOn = (ImageButton) findViewById(R.id.btnLights);
		btnLightsOn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(RlanPoolActivity.this, "light=1", Toast.LENGTH_SHORT).show();
				mNetworkService.sendRadioMsg(mIdC, "37", "light=1");
			}
		});
		
		final ImageButton btnLightsOff = (ImageButton) findViewById(R.id.btnNoLights);
		btnLightsOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(RlanPoolActivity.this, "light=0", Toast.LENGTH_SHORT).show();
				mNetworkService.sendRadioMsg(mIdC, "37", "light=0");
			}
		});
		
		final ImageButton btnIRGuardOn = (ImageButton) findViewById(R.id.btnIRGuard);
		btnIRGuardOn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(RlanPoolActivity.this, "infra=1", Toast.LENGTH_SHORT).show();
				mNetworkService.sendRadioMsg(mIdC, "37", "infra=1");
			}
		});
		
		final ImageButton btnIRGuardOff = (ImageButton) findViewById(R.id.btnNoIRGuard);
		btnIRGuardOff.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(RlanPoolActivity.this, "infra=0", Toast.LENGTH_SHORT).show();
				mNetworkService.sendRadioMsg(mIdC, "37", "infra=0");
			}
		});
	
		
		// start sound pool and load the alarm sound
        _soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        _alarm_sound_ID = _soundPool.load(this, R.raw.alarm, 1);
	}

	@Override
	protected void onDestroy() {
		// Releasing here frees the loaded alarm sound along with the pool created in onCreate.
		_soundPool.release();
		super.onDestroy();
	}

	@Override
	void OnServiceConnected() {
		// Uses the device list the service already holds, so history requests go out as soon as
		// the service is bound.
		onDevList(mNetworkService.getDevList());
	}

	@Override
	void OnServiceDisconnected() {
		
	}

	@Override
	public void onDevList(List<RlanClientDevice> deviceList) {
		// A set, so an id listed twice gets only one history request.
		Set<String> DevList = new HashSet<String>();
		for (RlanClientDevice device : deviceList) {
			String sDeviceId = device.getIdString();
			// Ids with neither prefix are skipped. Every matching id is requested, but only the
			// first "PC1" id seen while mIdC is empty becomes the command target.
			if (!sDeviceId.startsWith(mIdCType) && !sDeviceId.startsWith(mIdSType))
				continue;
			if (sDeviceId.startsWith(mIdCType) && mIdC.equals(""))
				mIdC = sDeviceId;
			DevList.add(sDeviceId);
		}
		
		for (String sDeviceId : DevList) {
			mNetworkService.sendHistoryRequest(sDeviceId);
		}
	}

	@Override
	public void onRoomList(List<DeviceGroup> roomList) {
	}

	@Override
	public void onProfileList(List<Profile> profileList) {
	}

	@Override
	public void onRadioMsg(RlanRadioMessage rlanRadioMessage) {
		// Messages from other senders are ignored, and of the rest only tags "33" and "30" are
		// read.
		if (rlanRadioMessage._sSender.startsWith(mIdCType) || rlanRadioMessage._sSender.startsWith(mIdSType)) {
			
			if (rlanRadioMessage._sTag.equals("33") || rlanRadioMessage._sTag.equals("30")) {
				EditText wTemp = (EditText)findViewById(R.id.edtWTemp);
				EditText aTemp = (EditText)findViewById(R.id.edtAirTemp);
				EditText status = (EditText)findViewById(R.id.edtStatus);
	
				// The body is comma-separated pairs split at the first "=". For example,
				// "wtemp=253,atemp=180" gives two pairs, and "a=b=c" gives key "a" with value
				// "b=c". A piece without "=" is skipped.
				String[] sVals = rlanRadioMessage._sMsgBody.split(",");
				DecimalFormat df = new DecimalFormat("#.##");
				for (int i = 0; i < sVals.length; i++) {
					String[] sVal = sVals[i].split("=", 2);
					if (sVal.length < 2) continue;			
					// Tag "33" from a "PS1" sender carries wtemp, atemp and infra, and tag "30"
					// from a "PC1" sender carries circ. Any other sender and tag combination
					// updates nothing.
					if (rlanRadioMessage._sSender.startsWith(mIdSType) && rlanRadioMessage._sTag.equals("33")) {
						// Values are in tenths: "253" shows as 25.3, and "250" shows as 25 because
						// "#.##" drops trailing zeros. An unparsable value skips only this pair.
						try {
							if (sVal[0].equals("wtemp"))
								wTemp.setText(df.format(((double)Integer.parseInt(sVal[1]))/10));
							else if (sVal[0].equals("atemp"))
								aTemp.setText(df.format(((double)Integer.parseInt(sVal[1]))/10));
						} catch (NumberFormatException e) {
							continue;
						}
						// Any nonzero infra value plays the alarm once, at the music stream's
						// current share of its maximum; for example, 6 of 15 gives 0.4 on both
						// channels. A value of 0 stops the stream last started, and a non-number
						// skips the pair.
						if (sVal[0].equals("infra")) {
							try {
								if (Integer.parseInt(sVal[1]) != 0) {
									 	AudioManager mgr = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
									    float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
									    float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
									    float volume = streamVolumeCurrent / streamVolumeMax;
									    _alarm_stream_ID = _soundPool.play(_alarm_sound_ID, volume, volume, 1, 0, 1);
								}
								else
									_soundPool.stop(_alarm_stream_ID);	

							}
							catch (  NumberFormatException e ) {
								continue;
							}
						}
					}
					if (rlanRadioMessage._sSender.startsWith(mIdCType) && rlanRadioMessage._sTag.equals("30")) {
						if (sVal[0].equals("circ")) {
							// Any value other than "off" shows as "circ=on", so "circ=2" shows
							// "circ=on", while "circ=off" is shown as received.
							if (!sVal[1].equals("off")) {
								status.setText(sVal[0]+"=on");
							}
							else
								status.setText(sVal[0]+"="+sVal[1]);
						}
					}
				}
			}
			
		}
	}

	@Override
	public void onEvent(RlanEvent event) {
		
	}


}
