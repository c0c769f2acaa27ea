// Stand-in: event priority of a renamed transport library.
package s1;

public enum d_2 {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
