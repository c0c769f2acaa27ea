// Stand-in: Play-services measurement initialization parameters.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

public final class zzcl {
    public final long version;
    public final long moduleVersion;
    public final boolean localNewer;
    public final String tag;
    public final String origin;
    public final String appId;
    public final Bundle extras;
    public final String contextInfo;

    public zzcl(long version, long moduleVersion, boolean localNewer, String tag, String origin, String appId, Bundle extras, String contextInfo) {
        this.version = version;
        this.moduleVersion = moduleVersion;
        this.localNewer = localNewer;
        this.tag = tag;
        this.origin = origin;
        this.appId = appId;
        this.extras = extras;
        this.contextInfo = contextInfo;
    }
}
