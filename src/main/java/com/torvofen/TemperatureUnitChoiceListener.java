/*
 * Adds nothing to SensorChoiceListener: it stores the clicked index in the shared Vector.
 */
package com.torvofen;

import java.util.Vector;

final class TemperatureUnitChoiceListener extends SensorChoiceListener {
	TemperatureUnitChoiceListener(Vector<Integer> choice) {
		super(choice);
	}
}
