// Stand-in for the consent SDK (Google User Messaging Platform), under the name the code uses: the
// parameters of a consent information update, and their builder a_2.
package h3;

public class e_2 {
    public static class a_2 {
        public a_2 b() {
            return this;
        }

        public e_2 a() {
            return new e_2();
        }
    }
}
