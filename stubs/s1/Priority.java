// Stand-in: event priority of a renamed transport library.
package s1;

public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST
}
