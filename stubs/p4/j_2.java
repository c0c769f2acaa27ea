// Stand-in: base of a renamed Kotlin strings facade.
package p4;

public class j_2 {
}
