// Stand-in: Android detection of a renamed coroutines library.
package dispatch;

public final class CoroutinesCheck {
    /** True when the Android framework is on the class path. */
    public static boolean isFastPathEnabled() {
        try {
            Class.forName("android.os.Build");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
