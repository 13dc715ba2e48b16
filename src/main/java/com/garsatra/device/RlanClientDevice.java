/*
 * Base device record for every device class: it holds name, id and channel, type codes, attribute
 * and action maps and an alarm list, plus default list-row and settings behaviour that subclasses
 * override. The device type is derived once from the id prefix in the constructor. Radio traffic
 * arrives through onRadioMsg, whose return value tells the caller whether the message was
 * consumed. Network commands go through the service handed over by registerService, so it must be
 * registered before saveSettings or any command is sent.
 */
package com.garsatra.device;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsatra.R;
import com.garsatra.RlanBaseActivity;
import com.garsatra.RlanClientDevId;
import com.garsatra.RlanService;
import com.garsatra.service.RlanAlarmBase;
import com.garsatra.service.RlanNetworkService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RlanClientDevice {

    /**
     * Attribute values keyed by name, kept sorted by the TreeMap. This is the map the default
     * saveSettings sends.
     */
    protected Map<String,String> mAttrMap;
    protected List<RlanAlarmBase> mAlarmList;

    /**
     * Null until registerService and again after unregisterService, and the shown command paths
     * all dereference it.
     */
    protected RlanNetworkService mNetworkService;
    private String mName;
    private DeviceType mType;
    private RlanService.ServiceType mServiceType;
    private boolean mChecked;
    private String mFS;
    protected Map<String,String> mActionMap;

    /**
     * The type is derived from the first three characters of idString. The service type is
     * whatever the subclass passes, which in the shown subclasses is
     * RlanService.getServiceType(idString).
     */
    protected RlanClientDevice(RlanService.ServiceType serviceType, String name, String idString, int channel){
        mFS="";
        mAttrMap = new TreeMap<String, String>();
        mAlarmList = new ArrayList<RlanAlarmBase>();
        mChecked = false;
        mActionMap = new TreeMap<String, String>();
        mServiceType = serviceType;
        mName = name;
        mId = new RlanClientDevId (idString, channel);
        mType = getType(idString);
    }

    public void registerService(RlanNetworkService service) {
        mNetworkService = service;
    }

    void unregisterService() {
        mNetworkService = null;
    }

    /**
     * Only the first three characters count, so "ZC2xyz" yields eGarrageLock. Ids shorter than
     * three characters or with an unlisted prefix yield eUnknown. Each prefix here is the exact
     * inverse of getIdByType.
     */
    public static DeviceType getType(String idString)
    {
        if(idString.length() >= 3) {
            String str = idString.substring(0,3);
            if(str.equals("IC1")) return DeviceType.eIrrigationController;
            if(str.equals("RS1")) return DeviceType.eRainSensor;
            if(str.equals("FS1")) return DeviceType.eFlowSensor;
            if(str.equals("SC1")) return DeviceType.eSoarController;
            if(str.equals("SS1")) return DeviceType.eSolarCollectorSensor;
            if(str.equals("PC1")) return DeviceType.ePoolController;
            if(str.equals("PS1")) return DeviceType.ePoolSensor;
            if(str.equals("OC1")) return DeviceType.eShadeCondroller;
            if(str.equals("LC1")) return DeviceType.eLightSwitch;
            if(str.equals("YC1")) return DeviceType.eAlarm;
            if(str.equals("ZC1")) return DeviceType.eGateLock;
            if(str.equals("ZC2")) return DeviceType.eGarrageLock;
            if(str.equals("ZC3")) return DeviceType.eBarrierLock;
            if(str.equals("WC1")) return DeviceType.eSwitch;
            if(str.equals("AS1")) return DeviceType.eIndoorThermometer;
            if(str.equals("PV1")) return DeviceType.eSolarPanelSensor;
            if(str.equals("CF1")) return DeviceType.eFan;
            if(str.equals("DB1")) return DeviceType.eDoorBell;
            if(str.equals("WS1")) return DeviceType.eWaterStop;
            if(str.equals("PO1")) return DeviceType.ePowerOutlet;
            if(str.equals("IP1")) return DeviceType.eInfraPanel;
            if(str.equals("IB1")) return DeviceType.eInfraBeam;
            if(str.equals("CM1")) return DeviceType.eIPCamera;
            if(str.equals("IT1")) return DeviceType.eInterComm;
        }
        return DeviceType.eUnknown;
    }

    /**
     * Returns the three-character prefix for a type, or an empty string for eUnknown.
     * getType(getIdByType(t)) returns t for each of the other 24 types.
     */
    public static String getIdByType ( DeviceType type) {
        switch (type)
        {
            case eIrrigationController: return "IC1";
            case eRainSensor: return "RS1";
            case eFlowSensor: return "FS1";
            case eSoarController: return "SC1";
            case eSolarCollectorSensor: return "SS1";
            case ePoolController: return "PC1";
            case ePoolSensor: return "PS1";
            case eShadeCondroller: return "OC1";
            case eLightSwitch: return "LC1";
            case eAlarm: return "YC1";
            case eGateLock: return "ZC1";
            case eGarrageLock: return "ZC2";
            case eBarrierLock: return "ZC3";
            case eSwitch: return "WC1";
            case eIndoorThermometer: return "AS1";
            case eSolarPanelSensor: return "PV1";
            case eFan: return "CF1";
            case eDoorBell: return "DB1";
            case eWaterStop: return "WS1";
            case ePowerOutlet: return "PO1";
            case eInfraPanel: return "IP1";
            case eInfraBeam: return "IB1";
            case eIPCamera: return "CM1";
            case eInterComm: return "IT1";
        }
        return "";
    }


    /**
     * The default row shows the name plus a fixed setup icon. convertView must come from
     * genericdev_listitem so both ids resolve, and position and parent are ignored.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView img = (ImageView)convertView.findViewById(R.id.imgDev);
        TextView txt = (TextView)convertView.findViewById(R.id.edtChName);
        txt.setText(mName);
        img.setImageResource(R.drawable.setup_80x80);
        return convertView;
    }

    public String getName()
    {
        return mName;
    }

    public RlanClientDevId getId() {
        return mId;
    }

    public String getIdString() {
        return mId.mId;
    }

    public int getChannel() {
        return mId.mChannel;
    }

    /**
     * Holds the id string and channel together, and getIdString and getChannel read it directly.
     */
    RlanClientDevId mId;
    @Override
    public String toString() {

        return mName;
    }

    public RlanService.ServiceType getServiceType() {
        return mServiceType;
    }

    public void setServiceType(RlanService.ServiceType serviceType) {
        this.mServiceType = serviceType;
    }

    public DeviceType getType() {
        return mType;
    }

    public void setType(DeviceType type) {
        this.mType = type;
    }

    /**
     * A repeated name overwrites the earlier value.
     */
    public void addAttr(String attrName, String value) {
        mAttrMap.put(attrName, value);
    }

    /**
     * A missing attribute reads as an empty string instead of null.
     */
    public String attr(String attrName) {
        if(mAttrMap.containsKey(attrName))
            return mAttrMap.get(attrName);
        else
            return "";
    }

    /**
     * Membership is a plain equality test of this device's service type against the service's
     * type.
     */
    public boolean isPartOf(RlanService service) {
        if(mServiceType == service.getType()) return true;
        return false;
    }

    public void setChecked(boolean checked) {
        this.mChecked = checked;
    }

    public boolean getChecked() {
        return mChecked;
    }

    public List<RlanAlarmBase> getAlarmList() {
        return mAlarmList;
    }

    public void addAction(String actionName, String value) {
        mActionMap.put(actionName, value);
    }

    public Map<String, String> getActionMap() {
        return mActionMap;
    }

    /**
     * Each constant carries an explicit int code returned by getValue. The codes follow
     * declaration order, with eUnknown last.
     */
    public enum DeviceType
    {
        eIrrigationController (0),
        eRainSensor (1),
        eFlowSensor (2),
        eSoarController (3),
        eSolarCollectorSensor (4),
        ePoolController (5),
        ePoolSensor (6),
        eShadeCondroller (7),
        eLightSwitch (8),
        eAlarm (9),
        eGateLock (10),
        eGarrageLock (11),
        eBarrierLock (12),
        eSwitch (13),
        eIndoorThermometer (14),
        eSolarPanelSensor (15),
        eFan (16),
        eDoorBell (17),
        eWaterStop (18),
        ePowerOutlet (19),
        eInfraPanel (20),
        eInfraBeam (21),
        eIPCamera(22),
        eInterComm(23),
        eUnknown (24);

        private final int m_value;
        private DeviceType(int value) {
            this.m_value = value;
        }

        public int getValue() {
            return m_value;
        }
    }

    /**
     * This enum is separate from RlanService.ServiceType, which is what mServiceType and the
     * constructor use.
     */
    public enum ServiceType
    {
        NOTYPE(0),
        ROOM(1),
        EXIT(2),
        SETTINGS(3),
        WC(4),
        LC(5),
        SC(6),
        OC(7),
        PC(8),
        ZC(9),
        IC(10),
        YC(11),
        AC(12),
        WS(13),
        PV(14),
        PO(15),
        IP(16),
        CM(17),
        CF(18),
        IT(19);

        private final int m_value;
        private ServiceType(int value) {
            this.m_value = value;
        }

        public int getValue() {
            return m_value;
        }
    }

    public String getFS() {
        return mFS;
    }

    public void setFS(String fs) {
        mFS = fs;
    }

    /**
     * Subclasses return their own row layout, and getView assumes convertView was inflated from
     * it.
     */
    public int getLayoutResource()
    {
        return R.layout.genericdev_listitem;
    }

    /**
     * Base devices consume no radio messages; the subclasses return true once the message number
     * matches theirs.
     */
    public boolean onRadioMsg(String idString, String msgNumber, String payload)
    {
        return false;
    }

    /**
     * Sends an add-device command with the given id and name, this device's channel and the whole
     * attribute map. mNetworkService must be registered first.
     */
    public void saveSettings(RlanBaseActivity activity, String idStr, String name)
    {
        mNetworkService.sendCmdAddDevice(idStr, getChannel(), name, mAttrMap);
    }


    public int settingsLayout()
    {
        return R.layout.defaultsettings;
    }

    /**
     * Does nothing by default; subclasses fill their settings views from attributes here.
     */
    public void updateSettingsActivity(RlanBaseActivity activity)
    {

    }

}
