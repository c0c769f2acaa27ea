// Stand-in for the consent SDK (Google User Messaging Platform), under the name the code uses: the entry
// point to the consent client, the same one consent.ConsentClient.getInstance gives.
package x2;

import android.content.Context;

import consent.ConsentClient;

public class i0_2 {
    public static ConsentClient a(Context context) {
        return ConsentClient.getInstance(context);
    }
}
