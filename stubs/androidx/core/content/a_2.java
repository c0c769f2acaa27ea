// Stand-in: the shrinker's outline of ContextCompat.checkSelfPermission(context, permission).
package androidx.core.content;

import android.content.Context;

public final class a_2 {
    public static int a(final Context context, final String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
