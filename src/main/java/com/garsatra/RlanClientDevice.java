/*
 * Holds one radio device's name, id, channel, owning service type, a sorted map of attributes and
 * a checked flag used for selection in lists. The constructor derives the device type once, from
 * the first three characters of the id, through getType; getIdByType maps a type back to that
 * prefix. getView fills a generic list row with the name and a fixed setup icon. onRadioMsg
 * reports every message as unhandled.
 */
package com.garsatra;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

public class RlanClientDevice {
    private String mName;
    private String mId;
    private int mChannel;
    private RlanService.ServiceType mServiceType;
    private int mType;
    /**
     * TreeMap keeps attribute keys sorted; putting an existing key replaces its value, and a
     * missing key reads back as null.
     */
    private Map<String, String> mAttrMap = new TreeMap<String, String>();
    private boolean mChecked = false;

    RlanClientDevice(RlanService.ServiceType serviceType, String name, String id, int channel) {
        mServiceType = serviceType;
        mName = name;
        mId = id;
        mChannel = channel;
        // The type is fixed here from the id; a later setType can replace it without changing the
        // id.
        mType = getType(id);
    }

    /**
     * Matches the id's three-character prefix against the known codes, case-sensitively: "RS1"
     * followed by anything gives eRainSensor (1), while "rs1..." gives eUnknown. Ids shorter than
     * three characters, or with a prefix not listed, also fall through to eUnknown.
     */
    static int getType(String id) {
        if (id.length() >= 3) {
            String type = id.substring(0, 3);
            if (type.equals("IC1"))
                return eIrrigationController;
            else if (type.equals("RS1"))
                return eRainSensor;
            else if (type.equals("FS1"))
                return eFlowSensor;
            else if (type.equals("SC1"))
                return eSoarController;
            else if (type.equals("SS1"))
                return eSolarSensor;
            else if (type.equals("PC1"))
                return ePoolController;
            else if (type.equals("PS1"))
                return ePoolSensor;
            else if (type.equals("OC1"))
                return eShadeCondroller;
            else if (type.equals("LC1"))
                return eLightSwitch;
            else if (type.equals("YC1"))
                return eAlarm;
            else if (type.equals("ZC1"))
                return eGateLock;
            else if (type.equals("ZC2"))
                return eGarrageLock;
            else if (type.equals("ZC3"))
                return eBarrierLock;
            else if (type.equals("WC1"))
                return eSwitch;
            else if (type.equals("AS1"))
                return eIndoorThermometer;
            else if (type.equals("PV1"))
                return eSolarSensorPV1;
            else if (type.equals("CF1"))
                return eFan;
            else if (type.equals("DB1"))
                return eDoorBell;
            else if (type.equals("WS1"))
                return eWaterStop;
            else if (type.equals("PO1"))
                return ePowerOutlet;
        }
        return eUnknown;
    }

    /**
     * Type codes run from 0 to 19 in the order that getType and getIdByType list them; eUnknown
     * stands apart at 9999, outside that range.
     */
    public static final int eIrrigationController = 0;
    public static final int eRainSensor = 1;
    public static final int eFlowSensor = 2;
    public static final int eSoarController = 3;
    public static final int eSolarSensor = 4;
    public static final int ePoolController = 5;
    public static final int ePoolSensor = 6;
    public static final int eShadeCondroller = 7;
    public static final int eLightSwitch = 8;
    public static final int eAlarm = 9;
    public static final int eGateLock = 10;
    public static final int eGarrageLock = 11;
    public static final int eBarrierLock = 12;
    public static final int eSwitch = 13;
    public static final int eIndoorThermometer = 14;
    public static final int eSolarSensorPV1 = 15;
    public static final int eFan = 16;
    public static final int eDoorBell = 17;
    public static final int eWaterStop = 18;
    public static final int ePowerOutlet = 19;

    public static final int eUnknown = 9999;


    /**
     * Uses convertView as given without inflating, so the caller must pass a row that already
     * contains imgDev and edtChName; position and parent are not read.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView img = (ImageView) convertView.findViewById(R.id.imgDev);
        TextView chName = (TextView) convertView.findViewById(R.id.edtChName);
        chName.setText(mName);
        img.setImageResource(R.drawable.setup_80x80);
        return convertView;
    }

    String getName() {
        return mName;
    }

    String getId() {
        return mId;
    }

    int getChannel() {
        return mChannel;
    }

    public String toString() {
        return mName;
    }

    public RlanService.ServiceType getServiceType() {
        return mServiceType;
    }

    public void setServiceType(RlanService.ServiceType serviceType) {
        mServiceType = serviceType;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public void addAttr(String key, String val) {
        mAttrMap.put(key, val);
    }

    public String attr(String key) {
        return mAttrMap.get(key);
    }

    /**
     * A device belongs to a service only when its stored service type equals that service's type.
     */
    public boolean isPartOf(RlanService service) {
        return mServiceType == service.getType();
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public boolean getChecked() {
        return mChecked;
    }

    int getLayoutResource() {
        return R.layout.genericdev_listitem;
    }

    /**
     * Returning false marks the message as not handled by this device.
     */
    public boolean onRadioMsg(String cmd, String id, String data) {
        return false;
    }

    /**
     * Inverse of getType for the known codes, so getIdByType(getType("PO1x")) gives "PO1".
     * eUnknown or any other value yields an empty string.
     */
    static String getIdByType(int type) {
        switch (type) {
            case eIrrigationController:
                return "IC1";
            case eRainSensor:
                return "RS1";
            case eFlowSensor:
                return "FS1";
            case eSoarController:
                return "SC1";
            case eSolarSensor:
                return "SS1";
            case ePoolController:
                return "PC1";
            case ePoolSensor:
                return "PS1";
            case eShadeCondroller:
                return "OC1";
            case eLightSwitch:
                return "LC1";
            case eAlarm:
                return "YC1";
            case eGateLock:
                return "ZC1";
            case eGarrageLock:
                return "ZC2";
            case eBarrierLock:
                return "ZC3";
            case eSwitch:
                return "WC1";
            case eIndoorThermometer:
                return "AS1";
            case eSolarSensorPV1:
                return "PV1";
            case eFan:
                return "CF1";
            case eDoorBell:
                return "DB1";
            case eWaterStop:
                return "WS1";
            case ePowerOutlet:
                return "PO1";
        }

        return "";
    }
}
