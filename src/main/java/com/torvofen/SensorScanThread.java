/*
 * Background thread that decides, under SensorCache.lock, whether the user must pick a sensor of
 * the given type. It reads the stored preference for that type. Unless forced, a stored
 * "NONE_DO_NOT_MEASURE" or an empty sensor list leads straight to a SensorSelectThread with a null
 * choice. Otherwise, if forced, if there is no preference, or if selecting the stored sensor
 * fails, it builds a ";_:_;"-separated string of title, sensor names and default position and
 * shows it in an alert dialog.
 */
package com.torvofen;

import com.belneto.wifibabymonitor.free.R;

import java.util.Vector;

final class SensorScanThread extends Thread {
	SensorScanThread(int sensorType, BabyPhone phone, boolean forceCreation) {
		this.sensorType = sensorType;
		this.force = forceCreation;
		this.phone = phone;
	}
	
	final boolean force;
	final int sensorType;
	final BabyPhone phone;
	
	@Override
	public final void run() {
		// Held until the final unlock, so the preference check, the sensor lookup and the dialog
		// or selection start happen as one unit for other holders of SensorCache.lock.
		SensorCache.lock.lock();
		
		boolean doNoMeasure = false;
		
		String sensorNone;
		String alertTitle;
		int alertType;
		
		switch(this.sensorType) {
		case 1: // ambient temperature
			sensorNone = AppSettings.sensorPreferredAmbientTemperature;
			alertTitle = AppSettings.getString(R.string.ALERT_SENSOR_None_Do_Not_Measure_Temperature);
			alertType = 1023;
			break;
		case 2: // relative humidity
			sensorNone = AppSettings.sensorPreferredRelativeHumidity;
			alertTitle = AppSettings.getString(R.string.ALERT_SENSOR_None_Do_Not_Measure_Humidity);
			alertType = 1025;
			break;
		default:
			throw new RuntimeException("Unknown Sensor Type");
		}
		
		// Unless forced, a stored opt-out skips both the sensor lookup and the dialog.
		if((!this.force) && (sensorNone != null) && (sensorNone.equals("NONE_DO_NOT_MEASURE"))) {
			doNoMeasure = true;
		}
		else {
			Vector<String> sensorList = SensorCache.getSensors(this.phone, this.sensorType);
			
			// Forcing shows the dialog even with an empty list; without forcing, an empty list is
			// handled like an opt-out.
			if((this.force) || (sensorList.size() > 0)) {
				int defaultSensorPosition = 1;
				// The dialog is needed when forced or when no preference is stored; otherwise it
				// is needed only when selectSensor cannot apply the stored sensor.
				boolean doLogin = this.force || sensorNone == null;
				if(!doLogin) {
					doLogin = !SensorCache.selectSensor(this.sensorType, sensorNone, false);
				}
				
				if(doLogin) {
			        StringBuilder sensorListString = new StringBuilder();
			        sensorListString.append(alertTitle + ";_:_;");

			        int count = 0;

					for(String s: sensorList) {
						sensorListString.append(s + ";_:_;");
			        	
						++count;					
						if(sensorNone != null && sensorNone.equals(s)) {
							// Position is 1-based. For example, list [A, B, C] with preference B
							// yields "title;_:_;A;_:_;B;_:_;C;_:_;2".
							defaultSensorPosition = count;
						}
					}
					
			        // Position 0 is used for an empty list or a stored opt-out; a preference that
			        // is not in the list keeps the initial 1.
			        if(count == 0 || (sensorNone != null && sensorNone.equals("NONE_DO_NOT_MEASURE")))
			        	defaultSensorPosition = 0;
			        
			        sensorListString.append(defaultSensorPosition);
			        
			        BabyPhoneAlertDialogFragment.showAlert(this.phone, alertType, sensorListString.toString(), String.valueOf(this.sensorType));
				}
			} else {
				doNoMeasure = true;
			}
		}
		
		if(doNoMeasure) {
			new SensorSelectThread(this.sensorType, null).start();
		}
		
		SensorCache.lock.unlock();
	}
}
