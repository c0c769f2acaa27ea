/*
 * Pairs an Android Message with a flag recording whether it has been handled.
 */
package com.torvofen;

import android.os.Message;

final class MessageHolder {
	Message message;
    boolean handled;
}
