// Stand-in: dependency-injection provider type of a renamed library.
package x3;

public interface a_2 {
    Object get();
}
