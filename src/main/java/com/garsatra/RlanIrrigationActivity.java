/*
 * Lets the user send on/off commands to one target device and shows readings reported back by
 * devices whose ids start with mIdCType or mIdSType. Each image button shows a toast and sends a
 * fixed key=value body with tag "17" to the id held in mIdC. onDevList picks that id and asks the
 * service for each matching device's history; OnServiceConnected calls it directly, and the
 * service can also deliver it as a callback. onRadioMsg splits incoming bodies into key=value
 * pairs and routes them by sender prefix and tag into the text fields of the layout.
 */
package com.garsatra;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garsatra.device.RlanClientDevice;
import com.garsatra.service.RlanEvent;
import com.garsatra.service.RlanRadioMessage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RlanIrrigationActivity extends RlanBaseActivity {
	/**
	 * Target id for every command sent by the buttons. It stays empty until onDevList sees a
	 * device id starting with mIdCType, and once set it is never replaced. Because it is static,
	 * the chosen id is shared by every instance of this activity and survives the activity being
	 * recreated.
	 */
	static String mIdC = "";
	
    /**
     * Sender and device id prefixes. mIdCType devices become the command target and report status,
     * mode and error under tag "10"; mIdSType devices report rain, temperatures and a percent
     * value under tag "13".
     */
    static final String mIdCType = "IC1";
    static final String mIdSType = "RS1";

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // The layout must hold every button and text field id used below, because each lookup
        // result is cast and used without a null check.
        setContentView(R.layout.irrigation);
        
        ((ImageButton)findViewById(R.id.btnDemo)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "modeon=vt", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "modeon=vt");
            }
        });
        ((ImageButton)findViewById(R.id.btnDemoOff)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "modeoff=vt", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "modeoff=vt");
            }
        });
        
        ((ImageButton)findViewById(R.id.btnParty)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "modeon=py", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "modeon=py");
            }
        });
        ((ImageButton)findViewById(R.id.btnPartyOff)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "modeoff=py", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "modeoff=py");
            }
        });
 
        ((ImageButton)findViewById(R.id.btnManualOn)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "modeon=pm", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "modeon=pm");
            }
        });
        ((ImageButton)findViewById(R.id.btnManualOff)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "modeoff=pm", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "modeoff=pm");
            }
        });
 
        ((ImageButton)findViewById(R.id.btnSystem)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "modeon=wk", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "modeon=wk");
            }
        });
        ((ImageButton)findViewById(R.id.btnSystemOff)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "modeoff=wk", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "modeoff=wk");
            }
        });
 

        ((ImageButton)findViewById(R.id.btn1)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvon=01", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvon=01");
            }
        });

        ((ImageButton)findViewById(R.id.btn1Off)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvoff=01", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvoff=01");
            }
        });
 

		((ImageButton)findViewById(R.id.btn2)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvon=02", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvon=02");
            }
        });

        ((ImageButton)findViewById(R.id.btn2Off)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvoff=02", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvoff=02");
            }
        });

		((ImageButton)findViewById(R.id.btn3)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvon=03", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvon=03");
            }
        });

        ((ImageButton)findViewById(R.id.btn3Off)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvoff=03", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvoff=03");
            }
        });
     
		((ImageButton)findViewById(R.id.btn4)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvon=04", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvon=04");
            }
        });

        ((ImageButton)findViewById(R.id.btn4Off)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvoff=04", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvoff=04");
            }
        });
  
		((ImageButton)findViewById(R.id.btn5)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvon=05", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvon=05");
            }
        });

        ((ImageButton)findViewById(R.id.btn5Off)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvoff=05", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvoff=05");
            }
        });
 
		((ImageButton)findViewById(R.id.btn6)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvon=06", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvon=06");
            }
        });

        ((ImageButton)findViewById(R.id.btn6Off)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvoff=06", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvoff=06");
            }
        });
 
		((ImageButton)findViewById(R.id.btn7)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvon=07", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvon=07");
            }
        });

        ((ImageButton)findViewById(R.id.btn7Off)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvoff=07", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvoff=07");
            }
        });
 
		((ImageButton)findViewById(R.id.btn8)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvon=08", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvon=08");
            }
        });

        ((ImageButton)findViewById(R.id.btn8Off)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvoff=08", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvoff=08");
            }
        });
 
		((ImageButton)findViewById(R.id.btn9)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvon=09", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvon=09");
            }
        });

        ((ImageButton)findViewById(R.id.btn9Off)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvoff=09", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvoff=09");
            }
        });

		((ImageButton)findViewById(R.id.btn10)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvon=10", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvon=10");
            }
        });

        ((ImageButton)findViewById(R.id.btn10Off)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Toast.makeText(RlanIrrigationActivity.this, "valvoff=10", Toast.LENGTH_SHORT).show();
                mNetworkService.sendRadioMsg(mIdC, "17", "valvoff=10");
            }
        });
 
    }

	/**
	 * Pulls the current device list as soon as the service is bound, so mIdC can be chosen without
	 * waiting for the service to push a list.
	 */
	@Override void OnServiceConnected() {
		onDevList(mNetworkService.getDevList());
	}

	/**
	 * Nothing is cleared on disconnect, so mIdC and the shown values remain in place.
	 */
	@Override void OnServiceDisconnected() {
	}

	/**
	 * Room, profile and event callbacks are not used by this screen.
	 */
	@Override public void onRoomList(List<DeviceGroup> droomlist) {
	}
	
	@Override
	public void onProfileList(List<Profile> profilelist) {}

	@Override
	public void onRadioMsg(RlanRadioMessage rmsg) {
		// Messages from any other sender are ignored, including those from devices not picked as
		// mIdC, so a second controller's reports still update the fields.
		if(rmsg._sSender.startsWith(mIdCType) || rmsg._sSender.startsWith(mIdSType)) {
			// message body is a comma-separated list of key=value pairs
			String[] props = rmsg._sMsgBody.split("\\,");
			for(String prop : props) { 
				// The limit of 2 keeps any further '=' inside the value: "a=b=c" gives key "a" and
				// value "b=c". A pair without '=' yields one item and is skipped.
				String[] items = prop.split("\\=", 2);
				if(items.length < 2) continue;
				// The sender and tag test is repeated for every pair, so a body with several
				// pairs, such as "status=ok,mode=03", updates several fields from one message.
				if(rmsg._sSender.startsWith(mIdCType) && rmsg._sTag.equals("10")) {
						if(items[0].equals("status")) {
							String status = "";
							// An unlisted status code leaves the string empty, which clears the
							// status field instead of keeping the previous text.
							if(items[1].equals("00")) {status = "OFF";}
							else if(items[1].equals("ok")){status = "WORK";}
							else if(items[1].equals("ma")){status = "MANUAL";}
							else if(items[1].equals("pa")){status = "PARTY";}
							else if(items[1].equals("vi")){status = "TEST";}
							else if(items[1].equals("fr")){status = "FROSEN";}
							else if(items[1].equals("rn")){status = "RAIN DELAY";}
							else if(items[1].equals("se")){status = "SEASON END";}
							
	                        final EditText statusValue = (EditText)findViewById(R.id.edtStatus);
	                        statusValue.setText(status);
						} else if(items[0].equals("mode")) {
							String mode;
							// Any value other than "00" is shown as a valve number: "03" becomes
							// "03 VALVE ON". The value is not checked against a range.
							if(items[1].equals("00")) {mode = "ALL CLOSED";}
	                        else mode = items[1] + " VALVE ON";
	                        final EditText modeValue = (EditText)findViewById(R.id.edtMode);
	                        modeValue.setText(mode);
						} else if(items[0].equals("error")) {
							String errorValue;
							// Four letter codes have their own labels, and "01" to "10" become
							// "<n> VALVE". Anything else, such as "11" or "1", gives an empty
							// string and clears the error field.
							if(items[1].equals("we")){errorValue = "WATER WASTE";}
	                        else if(items[1].equals("ww")){errorValue = "WATER LEAKY";}
	                        else if(items[1].equals("rs")){errorValue = "RAIN SENSOR";}
	                        else if(items[1].equals("fs")){errorValue = "FLOW SENSOR";}
	                        else if(items[1].equals("01") || items[1].equals("02") || items[1].equals("03") || items[1].equals("04") || items[1].equals("05") || items[1].equals("06") || items[1].equals("07") || items[1].equals("08") || items[1].equals("09") || items[1].equals("10")){errorValue = items[1] + " VALVE";}
	                        else errorValue = "";
	                        final EditText errorText = (EditText)findViewById(R.id.edtError);
	                        errorText.setText(errorValue);
						}
				}
				// This is a separate if and not an else, but a sender cannot start with both
				// prefixes, so at most one branch matches per pair.
				if(rmsg._sSender.startsWith(mIdSType) && rmsg._sTag.equals("13")) { 
					if(items[0].equals("rain")) {
	                    final EditText rain = (EditText)findViewById(R.id.edtRain);
	                    // Only the exact value "1" shows yes; "0", "true" or anything else shows
	                    // no.
	                    if(items[1].equals("1")) rain.setText(android.R.string.yes);
	                    else rain.setText(android.R.string.no);
					} else if(items[0].equals("mtemp")) {
	                    final EditText temp = (EditText)findViewById(R.id.edtMtemp);
	                    temp.setText(items[1] + " \u2103");
					} else if(items[0].equals("atemp")) {
						final EditText temp = (EditText)findViewById(R.id.edtAtemp);
                        temp.setText(items[1] + " \u2103");
					} else if(items[0].equals("ill")) {
						final EditText sun = (EditText)findViewById(R.id.edtSun);
						// The raw value gets a percent sign: "40" is shown as "40 %".
						sun.setText(items[1] + " %");
					}
				}
			}
		}
	}

	@Override
	public void onDevList(List<RlanClientDevice> devlist) {
		// The set removes duplicate ids, so a device that appears twice in the list still gets
		// only one history request.
		Set<String> found = new HashSet<String>();

		for(RlanClientDevice dev : devlist) {
			String devid = dev.getIdString();
			// Only devices with the two known prefixes are collected; all others are left out of
			// both target selection and history requests.
			if(devid.startsWith(mIdCType) || devid.startsWith(mIdSType)) {
				// the first irrigation controller found becomes the command target
				if(devid.startsWith(mIdCType) && mIdC.equals(""))
					mIdC = devid;
				found.add(devid);
			}
		}
		
	    // Requests are sent after the whole list is scanned, for sensor devices as well as the
	    // target. HashSet iteration order is unspecified, so the order of the requests is too.
	    for(String id : found) {
            mNetworkService.sendHistoryRequest(id);
		}
	}

	
	/**
	 * Events are ignored; this screen only reacts to radio messages and device lists.
	 */
	@Override public void onEvent(RlanEvent msg) {}

	
}
