/*
 * Restarts AudioDispatcher on its own thread once this thread starts.
 */
package com.torvofen;

final class StartupTasksThread extends Thread {

	@Override
	public final void run() {
		AudioDispatcher.restart();
	}

	public StartupTasksThread() {
	}

}
