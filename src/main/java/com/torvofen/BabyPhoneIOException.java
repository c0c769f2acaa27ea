package com.torvofen;

import java.io.IOException;

@SuppressWarnings("serial")
final class BabyPhoneIOException extends IOException {
	/**
	 * Constructor for exception
	 *
	 * @param s message for exception
	 */
	public BabyPhoneIOException(String s) {
		super(s);
	}
}
