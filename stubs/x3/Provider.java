// Stand-in: dependency-injection provider type of a renamed library.
package x3;

public interface Provider {
    Object get();
}
