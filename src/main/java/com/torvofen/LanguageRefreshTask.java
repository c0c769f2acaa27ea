/*
 * Its run method has an empty body, so running it has no effect.
 */
package com.torvofen;

/**
 * Runs at every onStart. Texts are read through AppSettings.appContext each time they are shown,
 * so a language change needs no cached data refreshed; nothing is left to do here.
 */
final class LanguageRefreshTask implements Runnable {
	@Override
	public final void run() {
	}
}
