// Stand-in: base of a renamed Kotlin sequence facade.
package o4;

public class e_2 {
}
