package com.torvofen;

/**
 * Cancels the pending alarm notification, like AlertOkListener.
 */
final class TransmissionAlarmOkListener extends AlertOkListener {
}
