/*
 * Reads the index stored by TemperatureUnitChoiceListener and sets the temperature unit in
 * SensorRegistry.
 */
package com.torvofen;

import android.content.DialogInterface;

import java.util.Vector;

/**
 * Index 0 is Celsius (unit 1), index 1 Fahrenheit (unit 2).
 */
final class TemperatureUnitOkListener implements DialogInterface.OnClickListener {
	final Vector<Integer> choice;

	TemperatureUnitOkListener(Vector<Integer> choice) {
		this.choice = choice;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Any index other than 1 gives unit 1; a null slot would throw on unboxing.
		SensorRegistry.setTemperatureUnit(choice.get(0) == 1 ? 2 : 1, true);
	}
}
