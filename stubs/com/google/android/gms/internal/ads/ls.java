// Stand-in: Google Mobile Ads JSON-to-future function.
package com.google.android.gms.internal.ads;

import org.json.JSONObject;

public interface ls {
    i3.a_2 a(JSONObject json);
}
