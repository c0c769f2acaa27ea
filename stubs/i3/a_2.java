// Stand-in: future type of a renamed concurrency library; no member is used.
package i3;

public interface a_2 {
}
