// Stand-in: main-dispatcher factory service type of a renamed coroutines library.
package dispatch;

public interface DispatcherFactory {
}
