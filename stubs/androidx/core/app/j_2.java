// Stand-in: a concrete NotificationCompat style under its shrunk name (BigTextStyle).
package androidx.core.app;

public class j_2 extends m_2 {
    public j_2() {
        super(new NotificationCompat.BigTextStyle());
    }
}
