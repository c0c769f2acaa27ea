/*
 * Runnable that scrolls the held ScrollView to the bottom of its content each time it runs.
 */
package com.torvofen;

import android.view.View;
import android.widget.ScrollView;

final class ScrollDownRunnable implements Runnable {
	final ScrollView scrollView;

	ScrollDownRunnable(ScrollView scrollView) {
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.fullScroll(View.FOCUS_DOWN);
	}
}
