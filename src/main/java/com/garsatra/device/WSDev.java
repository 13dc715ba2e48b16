/*
 * Tracks an open or closed water state for one channel. onRadioMsg turns "chi" readings from
 * message "E0" into that state. getView shows the matching icon and wires plus and minus buttons
 * that send message "E7" commands for this channel.
 */
package com.garsatra.device;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsatra.R;
import com.garsatra.RlanService;

import java.util.Locale;

public class WSDev extends RlanClientDevice{

    public enum WSStatus {
        eOpen,
        eClosed
    }

    private WSStatus mStatus;

    public WSDev(String name, String idString, int channel) {
        super(RlanService.getServiceType(idString), name, idString, channel);
        // Starts closed until the first matching reading arrives.
        mStatus = WSStatus.eClosed;
    }

    WSStatus getStatus()
    {
        return mStatus;
    }



    @Override
    public View getView(int position, View convertView,  ViewGroup parent) {
        final WSDev sw = this;
        ImageButton img = (ImageButton)convertView.findViewById(R.id.btnSwitch);
        TextView txt = (TextView)convertView.findViewById(R.id.edtChName);
        txt.setText(getName());
        switch (getStatus())
        {
            case eClosed:
                img.setImageResource(R.drawable.waterclosed);
                break;
            case eOpen:
                img.setImageResource(R.drawable.wateropen);
                break;
        }

        ImageButton btnPlus = (ImageButton)convertView.findViewById(R.id.btnPlus);
        // Plus sends "ch<n>=1" and minus "ch<n>=0" under message "E7". The displayed state changes
        // only when a later E0 report arrives.
        btnPlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String message = String.format(Locale.US, "ch%d=1", sw.getChannel());
                mNetworkService.sendRadioMsg(sw.getIdString(), "E7", message);
            }
        });

        ImageButton btnMinus = (ImageButton)convertView.findViewById(R.id.btnMinus);
        btnMinus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String message = String.format(Locale.US, "ch%d=0", sw.getChannel());
                mNetworkService.sendRadioMsg(sw.getIdString(), "E7", message);
            }
        });

        return convertView;
    }

    @Override
    public boolean onRadioMsg(String idString, String msgNumber, String payload) {
        // Every "E0" message is consumed, even when it names another id.
        if(!msgNumber.equals("E0")) return  false;

        String[] pairs = payload.split(",");
        for ( String pair : pairs )
        {
            String[] keyValue = pair.split("=", 2);
            // Only the fourth key character is parsed as the channel. Pairs with other prefixes,
            // short keys or non-numeric parts are skipped.
            if (keyValue.length < 2 || keyValue[0].length() < 4) continue;


            if(keyValue[0].substring(0, 3).equals("chi")) {
                int channel = 0;
                int value = 0;

                try {
                    channel  = Integer.parseInt(keyValue[0].substring(3, 4));
                    value = Integer.parseInt(keyValue[1]);
                }
                catch(NumberFormatException e) {
                    continue;
                }

                if(getIdString().equals(idString) && getChannel() == channel){
                    // A reading below 76 means open, and 76 or above means closed. On channel 1,
                    // "chi1=40" opens and "chi1=80" closes.
                    mStatus = value < 76 ? WSStatus.eOpen : WSStatus.eClosed;
                }
            }
        }

        return  true;
    }

    @Override
    public int getLayoutResource()
    {
        return R.layout.ws_listitem;
    }
}
