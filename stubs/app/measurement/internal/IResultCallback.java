// Stand-in: Play-services measurement result callback; the service answers through setResult.
package app.measurement.internal;

import android.os.Bundle;

public interface IResultCallback {
    void setResult(Bundle result);
}
