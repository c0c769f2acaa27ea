// Stand-in: the shrinker's outline of new NotificationChannel("com.torvofen.notificationchannels.silent_alarm", name, IMPORTANCE_HIGH). Also d(channel): setSound(null, null); c(): an outlined no-op.
package androidx.appcompat.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class u_2 {
    public static NotificationChannel a(final String name) {
        return new NotificationChannel("com.torvofen.notificationchannels.silent_alarm", name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void d(final NotificationChannel channel) {
        channel.setSound(null, null);
    }

    public static void c() {
    }
}
