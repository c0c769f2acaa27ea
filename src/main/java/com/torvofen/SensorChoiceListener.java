/*
 * Single-choice click handler shared by the subclasses; the matching OK listener reads slot 0 of
 * the same Vector.
 */
package com.torvofen;

import android.content.DialogInterface;

import java.util.Vector;

/**
 * Keeps the chosen index of a single-choice list in the Vector the OK button reads.
 */
class SensorChoiceListener implements DialogInterface.OnClickListener {
	final Vector<Integer> choice;

	SensorChoiceListener(Vector<Integer> choice) {
		this.choice = choice;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The Vector must already hold element 0; Vector.set on an empty Vector throws
		// ArrayIndexOutOfBoundsException.
		choice.set(0, which);
	}
}
