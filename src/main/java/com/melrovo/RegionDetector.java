/*
 * Holds a shared static region. While it is negative, detection sets it to 1 when the SIM is ready
 * and reports country code tw.
 */
package com.melrovo;

import android.content.Context;
import android.telephony.TelephonyManager;

public class RegionDetector {
	public static int region;
	
	public int getRegion() {
		return region;
	}
	
	public void setRegion(int region) {
		this.region = region;
	}
	
	public void detectRegion(Context context) {
		// region starts at 0, so detection runs only after setRegion stores a negative value.
		if (region < 0) {
			TelephonyManager telephonyManager =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		    int simState = telephonyManager.getSimState();  
		    if(simState == TelephonyManager.SIM_STATE_READY) {
		        String code = telephonyManager.getSimCountryIso();
		        System.out.println("Locale code:"+ code);
		        if (code.equals("tw")) {
		        	region = 1;
		        }
		    }
		}
	}
}
