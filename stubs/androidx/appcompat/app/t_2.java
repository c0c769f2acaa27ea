// Stand-in: the shrinker's outline of new NotificationChannel("com.torvofen.notificationchannels.vibration_alarm", name, IMPORTANCE_HIGH). Also f(channel): setBypassDnd(true).
package androidx.appcompat.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class t_2 {
    public static NotificationChannel n(final String name) {
        return new NotificationChannel("com.torvofen.notificationchannels.vibration_alarm", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void f(final NotificationChannel channel) {
        channel.setBypassDnd(true);
    }
}
