// Stand-in: the shrinker's outline of new NotificationChannel("com.torvofen.notificationchannels.fallback_alarm", name, IMPORTANCE_HIGH).
package androidx.appcompat.widget;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class v_2 {
    public static NotificationChannel b(final String name) {
        return new NotificationChannel("com.torvofen.notificationchannels.fallback_alarm", name, NotificationManager.IMPORTANCE_HIGH);
    }
}
