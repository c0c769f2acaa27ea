/*
 * Invalidates the view from a background thread every 500 ms while its listening flag stays set.
 */
package com.torvofen;

final class ViewRefreshThread extends Thread {
	
	final ViewPush2Listen view;

	ViewRefreshThread(ViewPush2Listen view) {
		super();
		this.view = view;
	}
	@Override
	public final void run() {
		while (this.view.listening) {
			this.view.postInvalidate();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}
}
