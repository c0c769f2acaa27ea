// Stand-in: Google Mobile Ads callback argument type; no member is used.
package com.google.android.gms.internal.ads;

public class im {
}
