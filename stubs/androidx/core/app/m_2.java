// Stand-in: NotificationCompat.Style under its shrunk name: e(builder) = setBuilder, c() = build.
package androidx.core.app;

import android.app.Notification;

public abstract class m_2 {
    final NotificationCompat.Style style;

    m_2(final NotificationCompat.Style style) {
        this.style = style;
    }

    public void e(final l_2 builder) {
        style.setBuilder(builder.builder);
    }

    public Notification c() {
        return style.build();
    }
}
