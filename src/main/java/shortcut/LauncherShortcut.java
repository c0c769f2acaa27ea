/*
 * Wraps a ShortcutInfoCompat made through the nested Builder, which forwards icon, short label and
 * intent to ShortcutInfoCompat.Builder. ShortcutHelper reads the package-private info field to pin
 * it.
 */
package shortcut;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.graphics.drawable.IconCompat;

/**
 * A launcher shortcut to pin. The app pins a single one, the quick start of the previous session,
 * so the id is fixed: pinning again replaces it.
 */
public final class LauncherShortcut {
	static final String ID = "quickstart_previous_session";

	final ShortcutInfoCompat info;

	LauncherShortcut(ShortcutInfoCompat info) {
		this.info = info;
	}

	public static final class Builder {
		private final ShortcutInfoCompat.Builder builder;

		public Builder(Context context) {
			// Every Builder uses ID, so every built shortcut shares one id.
			builder = new ShortcutInfoCompat.Builder(context, ID);
		}

		public Builder setIcon(IconCompat icon) {
			builder.setIcon(icon);
			return this;
		}

		public Builder setShortLabel(CharSequence label) {
			builder.setShortLabel(label);
			return this;
		}

		public Builder setIntent(Intent intent) {
			builder.setIntent(intent);
			return this;
		}

		public LauncherShortcut build() {
			// ShortcutInfoCompat.Builder.build throws when no short label or intent was set, so
			// both setters must be called first.
			return new LauncherShortcut(builder.build());
		}
	}
}
