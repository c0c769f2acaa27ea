// Stand-in: the shrinker's outline of new NotificationChannel("com.torvofen.notificationchannels.sound_alarm", name, IMPORTANCE_HIGH). Also i(channel): setLockscreenVisibility(VISIBILITY_PUBLIC).
package androidx.appcompat.widget;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class y_2 {
    public static NotificationChannel d(final String name) {
        return new NotificationChannel("com.torvofen.notificationchannels.sound_alarm", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void i(final NotificationChannel channel) {
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
    }
}
