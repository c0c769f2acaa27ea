// Stand-in: NotificationCompat.Builder under its shrunk name; each method is one builder call.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class l_2 {
    final NotificationCompat.Builder builder;

    public l_2(final Context context, final String channelId) {
        builder = new NotificationCompat.Builder(context, channelId);
    }

    public Notification a() {
        return builder.build();
    }

    public void c() {
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
    }

    public void d() {
        builder.setOnlyAlertOnce(true);
    }

    public void f(final PendingIntent intent) {
        builder.setContentIntent(intent);
    }

    public void g(final CharSequence text) {
        builder.setContentText(text);
    }

    public void h(final CharSequence title) {
        builder.setContentTitle(title);
    }

    public void j(final Bitmap icon) {
        builder.setLargeIcon(icon);
    }

    public void k() {
        builder.setAutoCancel(true);
    }

    public void l() {
        builder.setOngoing(true);
    }

    public void m() {
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
    }

    public void n() {
        builder.setLocalOnly(true);
    }

    public void o(final int icon) {
        builder.setSmallIcon(icon);
    }

    public void p(final Uri sound) {
        builder.setSound(sound);
    }

    public void r(final CharSequence ticker) {
        builder.setTicker(ticker);
    }

    public void s(final long[] pattern) {
        builder.setVibrate(pattern);
    }
}
