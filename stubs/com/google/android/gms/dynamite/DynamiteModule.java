// Stand-in: Play-services dynamic module versions; this host bundles no module and has no module provider.
package com.google.android.gms.dynamite;

import android.content.Context;

public final class DynamiteModule {
    /** Version of the module bundled in the app: its descriptor's MODULE_VERSION, 0 when absent. */
    public static int a(Context context, String moduleId) {
        try {
            Class<?> descriptor = context.getClassLoader().loadClass("com.google.android.gms.dynamite.descriptors." + moduleId + ".ModuleDescriptor");
            return descriptor.getDeclaredField("MODULE_VERSION").getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    /** Version the platform's module provider offers: there is no provider here, so 0. */
    public static int e(Context context, String moduleId, boolean requireHighest) {
        return 0;
    }
}
