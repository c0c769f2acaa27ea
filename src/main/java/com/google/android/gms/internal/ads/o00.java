/*
 * Single adapter whose tag a picks the branch: 0 casts b to q00 and obj to Map for c, and any
 * other tag casts b to ls and obj to JSONObject for a.
 */
package com.google.android.gms.internal.ads;

import java.util.Map;

import org.json.JSONObject;

public final class o00
  implements ip1 {
  public final int a;
  public final Object b;

  public o00(int n, Object obj) {
    this.a = n;
    this.b = obj;
  }

  @Override
  public final i3.a_2 zza(Object obj) {
    switch (a) {
      case 0: {
        q00 mapTarget = (q00) b;
        Map map = (Map) obj;
        return mapTarget.c(map);
      }
      default: {
        ls jsonTarget = (ls) b;
        JSONObject jSONObject = (JSONObject) obj;
        return jsonTarget.a(jSONObject);
      }
    }
  }
}
