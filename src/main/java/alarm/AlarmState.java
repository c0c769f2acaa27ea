/*
 * Scans the active notifications for one posted on a channel whose id begins with the app's
 * channel prefix; any match counts as an alarm already on screen.
 */
package alarm;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.torvofen.AppSettings;

/**
 * Tells whether one of the app's alarm notifications (transmission or crying alarm) is showing,
 * so the fallback crying alert is not raised on top of it.
 */
public final class AlarmState {
	/**
	 * The controller service posts on "controllerService", which lacks this prefix, so its ongoing
	 * notification never counts as an alarm.
	 */
	static final String CHANNEL_PREFIX = "com.torvofen.notificationchannels.";

	public static boolean isActive() {
		Context context = AppSettings.appContext;
		// With no context there is no manager to ask, and channel ids exist only from API 26, so
		// older systems always report no alarm.
		if (context == null || Build.VERSION.SDK_INT < 26)
			return false;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager == null)
			return false;
		for (StatusBarNotification n : manager.getActiveNotifications()) {
			String channel = n.getNotification().getChannelId();
			if (channel != null && channel.startsWith(CHANNEL_PREFIX))
				return true;
		}
		return false;
	}
}
