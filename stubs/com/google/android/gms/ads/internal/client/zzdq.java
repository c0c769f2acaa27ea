// Stand-in: Google Mobile Ads video-controller binder interface.
package com.google.android.gms.ads.internal.client;

import android.os.IInterface;

public interface zzdq extends IInterface {
}
