// Stand-in: dependency-injection factory type of a renamed library.
package w1;

public interface Factory {
    Object get();
}
