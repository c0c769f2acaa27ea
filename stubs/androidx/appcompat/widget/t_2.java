// Stand-in: the shrinker's outline of new NotificationChannel("com.torvofen.notificationchannels.sound_vibration_alarm", name, IMPORTANCE_HIGH).
package androidx.appcompat.widget;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class t_2 {
    public static NotificationChannel c(final String name) {
        return new NotificationChannel("com.torvofen.notificationchannels.sound_vibration_alarm", name, NotificationManager.IMPORTANCE_HIGH);
    }
}
