package com.torvofen;

/**
 * Mute on the connection-lost dialog 1010: silences the alarm and leaves the dialog open.
 */
final class AlarmMuteClickListener extends InfoMuteAlarmClickListener {
}
