/*
 * Represents one channel of a power outlet controller. It draws the row, sends type 97 commands
 * from its buttons, and applies type 92 reports to its state. onRadioMsg writes mStatus,
 * mCurrTimer and mCurrent for the matching id and channel, and getView turns them into an icon, a
 * timer label and a current reading. The logic attribute inverts both the reported state in
 * setStatus and the on and off commands. The settings methods load the timer, channel and logic
 * into the settings screen and send them back as an add-device command.
 */
package com.garsatra.device;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsatra.R;
import com.garsatra.RlanBaseActivity;
import com.garsatra.RlanService;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class PODev extends RlanClientDevice {
	/**
	 * Values 0, 1 and 2 pick the off, on and timer outlet icons; other values show the off icon.
	 */
	private int mStatus;
	/**
	 * Raw chi value; getView divides it by 10 for display.
	 */
	private int mCurrent;
	/**
	 * Becomes true on the first chi report and stays true; until then the status label stays
	 * blank.
	 */
	private Boolean mCurrentSet = false;
    /**
     * Raw text of the last cht report; only a cht report changes it, and a chs report leaves it as
     * it was.
     */
    private String mCurrTimer = "";

    public PODev(String name, String id, int channel) {
        super(RlanService.getServiceType(id), name, id, channel);
        mStatus = 0;
    }

    public void setStatus(int status) {
    	// this function normalizes the status
    	// There is a custom attribute called logic that prescribes a if ON is logic 0 or logic 1
    	// In some cases there is a switch or relay working with an inverted logic
    	// Therefore the UI need to know if a ON state means we are actually switching OFF
    	String logic = mAttrMap.get("logic");
    	// Under logic "0" only an exact 1 becomes 0; 0 and 2 both become 1.
    	if ((logic != null) && (logic.equals("0"))) {
    		// we switch from close contact not close coil
    		if (status == 1) {
    			this.mStatus = 0;
    		}
    		else {
    			this.mStatus = 1;
    		}
    	}
    	else {
    		// we switch from close coil
    		this.mStatus = status;
    	}

    }
    
    /**
     * Setting the flag here is what lets getView show the reading at all.
     */
    void setCurrent(int current) {
    	this.mCurrent = current;
    	this.mCurrentSet = true;
    }
    
    int getCurrent() {
    	return (this.mCurrent);
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Returns the configured timer attribute rather than the reported one; the timer button sends
     * this value.
     */
    public String getTimer() {
    	return this.mAttrMap.get("timer");
    }

    /**
     * Fills a row that must already contain these ids, because nothing is inflated here. Each call
     * replaces the listeners, so a recycled row sends commands for this device.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PODev sw = this;		// a reference to ourselves to be used by event handlers

    	ImageButton btn = (ImageButton) convertView.findViewById(R.id.btnSwitch);
    	TextView tw = (TextView) convertView.findViewById(R.id.edtChName);
    	TextView twstat = (TextView) convertView.findViewById(R.id.switch_status);
        TextView twTimer = (TextView) convertView.findViewById(R.id.lblTimer);
    	// The first four characters are shown as two pairs, e.g. "0245" gives 02:45; fewer than
    	// four characters give an empty label.
    	if (mCurrTimer.length() >= 4) {
    		twTimer.setText(mCurrTimer.substring(0,2) + ":" + mCurrTimer.substring(2,4));
    	}
    	else {
    		twTimer.setText("");
    	}
    	// A reading of 25 shows as 2.5 and 30 shows as 3, because the pattern drops trailing
    	// zeros.
    	DecimalFormat dfCurrent = new DecimalFormat("##.#");
    	tw.setText(getName());
    	// Text appears only once a reading exists and the status is positive: a positive reading
    	// shows green ON text, and a reading of zero or less shows failure in red.
    	if (mCurrentSet) {
    		if (getStatus() > 0) {
    			if (getCurrent() > 0) {
    				twstat.setText("ON " + dfCurrent.format((double)getCurrent()/10) + " A");
    				twstat.setTextColor(0xFF00FF00);
    			}
    			else {
    				twstat.setText("failure");
    				twstat.setTextColor(0xFFFF0000);
    			}
    		}
    		else {
    			twstat.setText("");
    		}
    	}
    	else {
    		twstat.setText("");
    	}
    	
    	switch (getStatus()) {
    	case 0:
        	btn.setImageResource(R.drawable.outleteuoff); 
        	break;
    	case 1:
        	btn.setImageResource(R.drawable.outleteuon);
        	break;
    	case 2:
        	btn.setImageResource(R.drawable.outleteutimerstat); 
        	break;
        default:
        	btn.setImageResource(R.drawable.outleteuoff); 
    	}

    	ImageButton btnTimer = (ImageButton) convertView.findViewById(R.id.btnTimer);
    	btnTimer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Sends cht<channel>=<timer attribute>, e.g. cht1=000200 for channel 1.
            	String message = String.format(Locale.US, "cht%d=%s", sw.getChannel(), sw.getTimer());
            	mNetworkService.sendRadioMsg(sw.getIdString(), "97", message);
            }
        });
    	
    	ImageButton btnplus = (ImageButton) convertView.findViewById(R.id.btnPlus);
    	btnplus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Logic is looked up when tapped, so inverted wiring sends ch<n>=0 to switch on
            	// even if it was changed after binding.
            	String logic = mAttrMap.get("logic");
            	String message;
            	if ((logic != null) && (logic.equals("0"))) {
            		// close contact not close coil
            		message = String.format(Locale.US, "ch%d=0", sw.getChannel());
            	}
            	else {
            		// close coil
                	message = String.format(Locale.US, "ch%d=1", sw.getChannel());
            	}
            	mNetworkService.sendRadioMsg(sw.getIdString(), "97", message);
            }
        });
    	
    	ImageButton btnminus = (ImageButton) convertView.findViewById(R.id.btnMinus);
    	btnminus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Opposite of the plus button: it sends ch<n>=0, or ch<n>=1 under logic "0".
            	String logic = mAttrMap.get("logic");
            	String message;
            	if ((logic != null) && (logic.equals("0"))) {
            		// close contact not close coil
            		message = String.format(Locale.US, "ch%d=1", sw.getChannel());
            	}
            	else {
            		// close coil
                	message = String.format(Locale.US, "ch%d=0", sw.getChannel());
            	}
            	mNetworkService.sendRadioMsg(sw.getIdString(), "97", message);
            }
        });
    	
    	btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Value 2 is sent without looking at the logic attribute.
            	String message = String.format(Locale.US, "ch%d=2", sw.getChannel());
            	mNetworkService.sendRadioMsg(sw.getIdString(), "97", message);
            }
        });

        return convertView;
    }
    
    @Override
    public boolean onRadioMsg(String deviceID, String msgType, String payload) {
    	// Matched as the text "92". Pairs are handled left to right, so the last pair for a
    	// channel wins.
    	final int SWITCH_MSG = 92;
    	int status, current;
    	
    	if (msgType.equals(SWITCH_MSG+"")) {
        	String[] statuschans = payload.split(",");
    		for (String sc : statuschans) {
    			String[] schan = sc.split("=", 2);
    			if (schan.length >= 2 && schan[0].length() >= 4) {
    				// Keys shorter than four characters are skipped. Only the single character after the
    				// prefix is read as the channel, so "chs12" addresses channel 1.
    				if (schan[0].substring(0, 3).equals("chs")) {
    					// a switch channel status message
    					try {
    						// A bad channel character or value throws, and only that pair is
    						// dropped.
    						int channel = Integer.parseInt(schan[0].substring(3, 4));
    						status = Integer.parseInt(schan[1]);
		    				if (this.getIdString().equals(deviceID) && (getChannel() == channel)) {
		    					// Any positive value becomes 1 before inversion; the timer text is
		    					// not cleared here.
		    					setStatus(status > 0 ? 1 : 0);
		    				}
    					} catch (NumberFormatException nfe) {
    					}
    		    	}
    				else if (schan[0].substring(0, 3).equals("cht")) {
    					// this is a switch channel timer for this switch
    					try {
    						int channel = Integer.parseInt(schan[0].substring(3, 4));
    						// The timer text doubles as the state: cht2=0200 parses to 200, so
    						// status 2, while cht2=0 gives status 0.
    						status = Integer.parseInt(schan[1]);
		    				if (this.getIdString().equals(deviceID) && (getChannel() == channel)) {
		    					setCurrTimer(schan[1]);
		    					setStatus(status > 0 ? 2 : 0);
		    				}
    					} catch (NumberFormatException nfe) {
    					}
    		    	}
    				else if (schan[0].substring(0, 3).equals("chi")) {
    					// this is a switch channel current for this switch
    					try {
    						int channel = Integer.parseInt(schan[0].substring(3, 4));
    						current = Integer.parseInt(schan[1]);
		    				if (this.getIdString().equals(deviceID) && (getChannel() == channel)) {
		    					// Kept raw; getView scales it.
		    					setCurrent(current);
		    				}
    					} catch (NumberFormatException nfe) {
    					}
    		    	}
	    		}
	    	}
    		// True for every type 92 message whether or not a pair matched this device; false
    		// otherwise.
    		return (true);
    	}
    
    	return (false);
    }
    
    private void setCurrTimer(String timer) {
        this.mCurrTimer = timer;
    }

	@Override
    public int settingsLayout() {
    	return (R.layout.posettings);
    }
    
	/**
	 * Binds the channel spinner to R.array.channel_array before selecting a position, then shows
	 * the stored timer and logic.
	 */
	@Override
    public void updateSettingsActivity(RlanBaseActivity activity) {
    	EditText edtTimer = (EditText) activity.findViewById(R.id.edtTimer);
    	CheckBox chkLogic = (CheckBox) activity.findViewById(R.id.chkLogic);
    	Spinner chanSpinner = (Spinner) activity.findViewById(R.id.spnChannel);
    	
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.channel_array,
                android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        chanSpinner.setAdapter(adapter);

        String timer = attr("timer");
        String logic = attr("logic");
        
        // Pads with leading zeros to six characters, e.g. 45 becomes 000045; longer values are
        // left alone.
        while (timer.length() < 6) {
        	timer = "0" + timer;
        }
        edtTimer.setText(timer);
        // Converts the 1-based channel to a 0-based spinner position.
        chanSpinner.setSelection(getChannel()-1);
        // The box is checked exactly when logic is "0".
        chkLogic.setChecked(logic.equals("0"));
    }

	@Override
    public void saveSettings(RlanBaseActivity activity, String id, String name) {
    	EditText edtTimer = (EditText) activity.findViewById(R.id.edtTimer);
    	CheckBox chkLogic = (CheckBox) activity.findViewById(R.id.chkLogic);
    	Spinner chanSpinner = (Spinner) activity.findViewById(R.id.spnChannel);
    	
        String timer = edtTimer.getText().toString();
        // A checked box stores "0" and an unchecked one stores "1".
        String logic = chkLogic.isChecked() ? "0" : "1";
        Map<String, String> attrs = new TreeMap<String, String>();

        attrs.put("timer", timer);
        attrs.put("logic", logic);

        mNetworkService.sendCmdAddDevice(id, chanSpinner.getSelectedItemPosition()+1, name, attrs);
    }
    
    
	@Override
	public int getLayoutResource() {
		return (R.layout.po_listitem);
	}
	
}
