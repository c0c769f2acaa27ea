/*
 * Wraps an l_2 listener as a c_2 callback; when c receives a BillingResult it reads the response
 * code, and both the zero and non-zero branches only pass the listener to Objects.toString.
 */
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.l_2;

import java.util.Objects;

final class BillingStatusListener implements c_2 {
    final l_2 val$listener;

    BillingStatusListener(l_2 listener) {
        this.val$listener = listener;
    }

    @Override // com.android.billingclient.api.c_2
    public final void c(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        l_2 listener = this.val$listener;
        if (responseCode == 0) {
            Objects.toString(listener);
        } else {
            Objects.toString(listener);
        }
    }
}
