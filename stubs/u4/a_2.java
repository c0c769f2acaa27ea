// Stand-in: result type of a renamed library interface (c5.a_2); no member is used.
package u4;

public interface a_2 {
}
