/*
 * Static bridge to ShortcutManagerCompat: callers check isPinShortcutSupported, then pass a
 * LauncherShortcut whose info is pinned.
 */
package shortcut;

import android.content.Context;

import androidx.core.content.pm.ShortcutManagerCompat;

/**
 * Pins launcher shortcuts where the launcher supports it.
 */
public final class ShortcutHelper {
	public static boolean isPinShortcutSupported(Context context) {
		return ShortcutManagerCompat.isRequestPinShortcutSupported(context);
	}

	public static boolean requestPinShortcut(Context context, LauncherShortcut shortcut) {
		// With a null callback, nothing is notified when pinning succeeds; the boolean only
		// reports whether the request was sent.
		return ShortcutManagerCompat.requestPinShortcut(context, shortcut.info, null);
	}
}
