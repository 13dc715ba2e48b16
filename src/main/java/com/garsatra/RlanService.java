/*
 * Pairs a service type with a display name, taken from the service_name_array resource, and with
 * an icon drawable for the service menu. It also classifies raw device ids into service types by
 * their three-character prefix. The constructor uses the enum's numeric value as an index into the
 * string array, so the array order has to follow the enum numbering. getServiceType is static and
 * builds no instance.
 */
package com.garsatra;

import android.content.Context;

public class RlanService {
	/**
	 * The name comes from service_name_array at index eType.getValue(); for example LC has value 6
	 * and takes the seventh entry. If the array is shorter than that value plus one, an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public RlanService(Context ctx, ServiceType eType)
	{
		_sName = ctx.getResources().getStringArray(R.array.service_name_array)[eType.getValue()];
		_eType = eType;

		// NOTYPE has no case here, so its icon stays at the field's initial value 0.
		switch (eType) {
		case EXIT:
			_nIcon = R.drawable.exit_80x80;
			break;
		case SETTINGS:
			_nIcon = R.drawable.setup_80x80;
			break;
		case ROOM:
			_nIcon = R.drawable.room_80x80;
			break;
		case PROFILE:
			_nIcon = R.drawable.room_80x80;
			break;
		case LC:
			_nIcon = R.drawable.lights_80x80;
			break;
		case SC:
			_nIcon = R.drawable.solar_80x80;
			break;
		case PC:
			_nIcon = R.drawable.pool_80x80;
			break;
		case ZC:
			_nIcon = R.drawable.doors_80x80;
			break;
		case IC:
			_nIcon = R.drawable.irrig_80x80;
			break;
		case OC:
			_nIcon = R.drawable.shades_80x80;
			break;
		case WC:
			_nIcon = R.drawable.switches_80x80;
			break;
		case AC:
			_nIcon = R.drawable.ac_80x80;
			break;
		case YC:
			_nIcon = R.drawable.secur_80x80;
			break;
		case WS:
			_nIcon = R.drawable.valve_80x80;
			break;
		case PV:
			_nIcon = R.drawable.pvsolar_80x80;
			break;
		case PO:
			_nIcon = R.drawable.outleteu_80x80;
			break;
		case IP:
			_nIcon = R.drawable.infra_80x80;
			break;
		case CM:
			_nIcon = R.drawable.camera_80x80;
			break;
		case CF:
			_nIcon = R.drawable.ceilingfan2_80x80;
			break;
		case IT:
			_nIcon = R.drawable.intercom_80x80;
			break;
		}
	}

    /**
     * Only the first three characters of sRaw are compared, case-sensitively; sRaw shorter than
     * three characters makes substring throw. For example "ZC3..." gives ZC, and an unknown prefix
     * gives NOTYPE. This method never returns ROOM, PROFILE, EXIT or SETTINGS.
     */
    public static ServiceType getServiceType(String sRaw)
    {
   		// decide service type by rlan id
       	ServiceType serviceType = ServiceType.NOTYPE;
       	String id = sRaw.substring(0, 3);
    	
       	// The branches are tested in order and the first match wins.
       	if (id.equals("WC1"))  serviceType = ServiceType.WC;
       	else if (id.equals("LC1"))   serviceType = ServiceType.LC;
       	else if (id.equals("OC1"))   serviceType = ServiceType.OC;
       	else if (id.equals("SC1")  || id.equals("SS1") )	serviceType = ServiceType.SC;
       	else if (id.equals("PC1")  || id.equals("PS1") )	serviceType = ServiceType.PC;
       	else if (id.equals("ZC1")  || id.equals("ZC2") || id.equals("ZC3") || id.equals("ZC4")  )	serviceType = ServiceType.ZC;
       	else if (id.equals("AC1")  || id.equals("AS1") || id.equals("RS1") )	serviceType = ServiceType.AC;
       	else if (id.equals("IC1")  || id.equals("RS1") || id.equals("FS1"))	serviceType = ServiceType.IC;
       	else if (id.equals("YC1"))	serviceType = ServiceType.YC;
       	else if (id.equals("WS1"))	serviceType = ServiceType.WS;
       	else if (id.equals("PV1"))	serviceType = ServiceType.PV;
       	else if (id.equals("PO1"))	serviceType = ServiceType.PO;
       	else if (id.equals("IP1") || id.equals("IB1"))	serviceType = ServiceType.IP;
       	else if (id.equals("CM1"))	serviceType = ServiceType.CM;
       	else if (id.equals("CF1"))	serviceType = ServiceType.CF;
       	else if (id.equals("IT1"))	serviceType = ServiceType.IT;
       	    
       	return serviceType;
   	}
   
    public ServiceType getType() { return _eType;  }
    public int getIcon() { return _nIcon;  }
    public String getName() { return _sName;  }
    
	/**
	 * Each value is both an index into service_name_array and the ordering key used by the TreeSet
	 * in ServiceAdapter.
	 */
	public enum ServiceType {
		NOTYPE(0), ROOM(1), PROFILE(2), EXIT(3), SETTINGS(4), WC(5), LC(6), SC(7), OC(8), PC(9), ZC(10), IC(11), YC(12), AC(13), WS(14), PV(15), PO(16), IP(17), CM(18), CF(19), IT(20); // types
		
		private final int mValue;
		
		private ServiceType(int servicePosition) {
		    mValue = servicePosition;
		}
		
		public int getValue() {
			return mValue;
		}
	};

	private int _nIcon = 0;
	private ServiceType _eType = ServiceType.NOTYPE;
	private String _sName = "";
}
