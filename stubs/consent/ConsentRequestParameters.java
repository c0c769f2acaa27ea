// Stand-in for the consent SDK (Google User Messaging Platform), renamed: the parameters of
// a consent information update, and their builder.
package consent;

public class ConsentRequestParameters {
    public static class Builder {
        public Builder b() {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
