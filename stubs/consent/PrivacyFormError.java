// Stand-in for the consent SDK (Google User Messaging Platform), renamed: why a privacy form failed.
package consent;

public class PrivacyFormError {
}
