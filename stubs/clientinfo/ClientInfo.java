// Stand-in: client description of a renamed Play-services measurement library.
package clientinfo;

import android.content.Context;
import android.os.Build;

public final class ClientInfo {
    public static String describe(Context context) {
        return context.getPackageName() + ";sdk=" + Build.VERSION.SDK_INT;
    }
}
