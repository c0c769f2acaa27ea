/*
 * Joins ServiceBase with IMeasurementService and adds only a zero flags constant.
 */
package app.measurement.internal;

public abstract class ServiceStub extends ServiceBase implements IMeasurementService {

    public static final int DEFAULT_FLAGS = 0;
}
