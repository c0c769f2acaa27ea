// Stand-in: the renamed measurement facade that c3.a_2 casts to; it is the MeasurementManager.
package app.measurement.internal;

public class f0_2 extends MeasurementManager {
    public f0_2(IMeasurementService remote) {
        super(remote);
    }
}
