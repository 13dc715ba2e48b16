/*
 * Drives one switched channel. onRadioMsg decodes message "90" status reports into status, timer
 * text and current fields. getView renders these fields and wires buttons that send message "97"
 * commands, while the settings pair loads and saves timer, logic and channel. Status 0, 1 and 2
 * select the off, on and delay icons, and reports for other ids or channels are parsed but
 * ignored. Commands and saves go through mNetworkService, so the device must be registered before
 * any button is pressed.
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

public class WCDev extends RlanClientDevice {


    public WCDev(String name, String idString, int channel) {
        super(RlanService.getServiceType(idString), name, idString, channel);
    }

    /**
     * Stays false until the first current report, so the ON/failure text stays hidden before then.
     */
    private Boolean mCurrentSet = false;
    /**
     * 0 means off, 1 comes from a chs report and 2 from a cht report with a non-zero value.
     */
    private int mStatus = 0;
    private int mCurrent;
    /**
     * Raw timer text from the last cht report; getView shows its first four characters.
     */
    private String mCurrTimer = "";

    public void setStatus(int status) {
        mStatus = status;
    }
    void setCurrent(int current) {
        mCurrent = current;
        mCurrentSet = true;
    }
    int getCurrent() {
        return mCurrent;
    }
    public int getStatus() {
        return mStatus;
    }

    public String getTimer() {
        return  mAttrMap.get("timer");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Captured for the click listeners, which read the channel, the id and mNetworkService
        // only when clicked.
        final WCDev sw = this;

        ImageButton img = (ImageButton)convertView.findViewById(R.id.btnSwitch);
        TextView txt = (TextView)convertView.findViewById(R.id.edtChName);

        TextView txtSwitch = (TextView)convertView.findViewById(R.id.switch_status);
        TextView txtTimer = (TextView)convertView.findViewById(R.id.lblTimer);

        // Shows the first four characters as two pairs, so "0130" becomes "01:30". Shorter text
        // shows nothing.
        if(mCurrTimer.length() >= 4) {
            txtTimer.setText(mCurrTimer.substring(0,2) + ":" + mCurrTimer.substring(2,4));
        }
        else
            txtTimer.setText("");

        DecimalFormat df = new DecimalFormat("##.#");
        txt.setText(getName());

        // Current is in tenths: 123 is shown as "ON 12.3 A" in green. A zero current while
        // switched on shows "failure" in red.
        if (mCurrentSet) {
            if (getStatus() > 0) {
                if (getCurrent() > 0) {
                    txtSwitch.setText("ON " + df.format(getCurrent() / 10.0) + " A");
                    txtSwitch.setTextColor(0xFF00ff00);
                } else {
                    txtSwitch.setText("failure");
                    txtSwitch.setTextColor(0xFFFF0000);
                }
            } else
                txtSwitch.setText("");
        }
        else
            txtSwitch.setText("");

        // Any status other than 1 or 2 falls back to the off icon.
        switch (getStatus()) {
            case 0: //Закрыли
                img.setImageResource(R.drawable.switchstatusoff);
                break;
            case 1:
                img.setImageResource(R.drawable.switchstatuson);
                break;
            case 2:
                img.setImageResource(R.drawable.switchstatusdly);
                break;
            default:
                img.setImageResource(R.drawable.switchstatusoff);
                break;
        }

        ImageButton btnTimer = (ImageButton)convertView.findViewById(R.id.btnTimer);
        btnTimer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends the stored timer attribute for this channel, for example "cht1=000130".
                String message = String.format(Locale.US, "cht%d=%s", sw.getChannel(), sw.getTimer());
                mNetworkService.sendRadioMsg(sw.getIdString(), "97", message);
            }
        });

        ImageButton btnPlus = (ImageButton)convertView.findViewById(R.id.btnPlus);
        btnPlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String message = String.format(Locale.US, "ch%d=1", sw.getChannel());
                mNetworkService.sendRadioMsg(sw.getIdString(), "97", message);
            }
        });

        ImageButton btnMinus = (ImageButton)convertView.findViewById(R.id.btnMinus);
        btnMinus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String message = String.format(Locale.US, "ch%d=0", sw.getChannel());
                mNetworkService.sendRadioMsg(sw.getIdString(), "97", message);
            }
        });

        // Tapping the status icon sends value 2, alongside 1 from plus and 0 from minus.
        img.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                String message = String.format(Locale.US, "ch%d=2", sw.getChannel());
                mNetworkService.sendRadioMsg(sw.getIdString(), "97", message);
            }
        });
        return convertView;
    }

    @Override
    public boolean onRadioMsg(String idString, String msgNumber, String payload) {

        // Any "90" message is consumed, whichever id it came from.
        if(!msgNumber.equals("90")) return  false;

        String[] pairs = payload.split(",");
        for ( String pair : pairs )
        {
            String[] keyValue = pair.split("=", 2);
            // Keys need at least four characters: three for the kind and one for the channel. Only
            // the fourth character is parsed as the channel, so "chs2=1" addresses channel 2.
            if (keyValue.length < 2 || keyValue[0].length() < 4) continue;


            if(keyValue[0].substring(0, 3).equals("chs")) {
                int channel = 0;
                int on = 0;

                try {
                    channel  = Integer.parseInt(keyValue[0].substring(3,4));
                    on = Integer.parseInt(keyValue[1]);
                }
                catch(NumberFormatException e) {
                    // A non-numeric channel or value skips just this pair.
                    continue;
                }

                if(getIdString().equals(idString) && getChannel() == channel){
                    // On channel 2, "chs2=1" sets status 1 and "chs2=0" sets 0.
                    setStatus( on > 0 ? 1 : 0);
                }
            }

            else
            if(keyValue[0].substring(0, 3).equals("cht")) {
                int channel = 0;
                int on = 0;

                try {
                    channel  = Integer.parseInt(keyValue[0].substring(3,4));
                    on = Integer.parseInt(keyValue[1]);
                }
                catch(NumberFormatException e) {
                    continue;
                }

                if(getIdString().equals(idString) && getChannel() == channel){
                    // The raw value is kept as timer text, and a non-zero timer sets status 2. For
                    // example, "cht1=0130" stores "0130" and parses 130.
                    setCurrTimer(keyValue[1]);
                    setStatus( on > 0 ? 2 : 0);
                }
            }

            else
            if(keyValue[0].substring(0, 3).equals("chi")) {
                int channel = 0;
                int current = 0;

                try {
                    channel  = Integer.parseInt(keyValue[0].substring(3,4));
                    current = Integer.parseInt(keyValue[1]);
                }
                catch(NumberFormatException e) {
                    continue;
                }

                if(getIdString().equals(idString) && getChannel() == channel){
                    // Also marks the current as received, which enables the ON/failure text.
                    setCurrent(current);
                }
            }
        }

        return  true;
    }

    private void setCurrTimer(String val) {
        mCurrTimer = val;
    }

    @Override
    public void updateSettingsActivity(RlanBaseActivity activity)
    {
        final EditText edtTimer = (EditText)activity.findViewById(R.id.edtTimer);
        final CheckBox chkLogic = (CheckBox)activity.findViewById(R.id.chkLogic);
        final Spinner spnChannel = (Spinner) activity.findViewById(R.id.spnChannel);
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                activity, R.array.channel_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnChannel.setAdapter(adapter);

        String timer = attr("timer");
        while(timer.length() < 6) timer = "0" + timer;
        edtTimer.setText(timer);
        String logic = attr("logic");
        // Spinner positions are zero-based, so channel 1 is position 0; saveSettings adds the 1
        // back.
        spnChannel.setSelection(getChannel()-1);
        // The box is ticked only for logic "0", matching the "0" that saveSettings writes when it
        // is ticked. A missing logic attribute leaves it unticked.
        chkLogic.setChecked( logic.equals("0") );


    }

    @Override
    public void saveSettings(RlanBaseActivity activity,String idStr, String name) {
        final EditText edtTimer = (EditText)activity.findViewById(R.id.edtTimer);
        final CheckBox chkLogic = (CheckBox)activity.findViewById(R.id.chkLogic);
        final Spinner spnChannel = (Spinner) activity.findViewById(R.id.spnChannel);

        String timer = edtTimer.getText().toString();
        String logic = chkLogic.isChecked() ? "0": "1";
        Map<String, String> params = new TreeMap<String, String>();

        params.put("timer", timer);
        params.put("logic", logic);
        // Unlike the base version, only timer and logic are sent, and the channel comes from the
        // spinner instead of getChannel().
        mNetworkService.sendCmdAddDevice(idStr, spnChannel.getSelectedItemPosition() + 1, name, params);
    }

    @Override
    public int getLayoutResource()
    {
        return R.layout.wc_listitem;
    }

    @Override
    public int settingsLayout() {
        return R.layout.wcsettings;
    }
}
