/*
 * Builds the concrete device object for an id string. The three-character prefix is mapped to a
 * DeviceType, and each type with a dedicated subclass gets that class, while the rest fall back to
 * the base RlanClientDevice.
 */
package com.garsatra.device;

import com.garsatra.RlanService;

public class RlanClientDevCreator {

    public static RlanClientDevice createNew(RlanClientDevice.DeviceType type)
    {
        // Id is only the type prefix, so eRainSensor gives "RS1". eUnknown gives an empty string,
        // which create() maps back to eUnknown.
        String Id = RlanClientDevice.getIdByType(type);
        // Следующие поля нужно ввести
        return create(Id, "", 1);
    }

    public static RlanClientDevice create(String Id, String name, int channel)
    {

        RlanClientDevice.DeviceType dt = RlanClientDevice.getType(Id);
        switch (dt)
        {
            case eSwitch: return new WCDev(name, Id, channel);
            case ePowerOutlet: return new PODev(name, Id, channel);
            case eLightSwitch: return new LCDev(name, Id, channel);
            case eShadeCondroller: return new OCDev(name, Id, channel);
            // The gate, garage and barrier lock types share one class.
            case eGarrageLock: case  eGateLock: case eBarrierLock:
                return new ZCDev(name, Id, channel);
            case eAlarm: return new YCDev(name, Id, channel);
            case eIndoorThermometer: return new ASDev(name, Id, channel);
            case eRainSensor: return new RSDev(name, Id, channel);
            case eSolarPanelSensor: return new PVDev(name, Id, channel);
            case eWaterStop: return new WSDev(name, Id, channel);
            case eIPCamera: return new CMDev(name, Id, channel);
            case eInfraPanel: return new IPDev(name, Id, channel);
            case eInfraBeam: return new IBDev(name, Id, channel);
            case eFan: return new CFDev(name, Id, channel);
            case eInterComm: return new ITDev(name, Id, channel);
            // Types without a case here, such as eFlowSensor, eDoorBell and eUnknown, get the
            // generic device.
            default : return new RlanClientDevice(RlanService.getServiceType(Id), name, Id, channel);
        }
    }

}
