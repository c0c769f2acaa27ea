// Stand-in: clock type of a renamed transport library; no member is used.
package d2;

public interface Clock {
}
