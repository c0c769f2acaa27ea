// Stand-in for Google Play Billing (com.android.billingclient:billing), under the name the code uses: listener of a
// query that answers with a list (purchases or product details).
package com.android.billingclient.api;

import java.util.List;

public interface n_2 {
    void e(BillingResult result, List list);
}
