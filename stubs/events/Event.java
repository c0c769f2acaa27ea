// Stand-in for the consent SDK (Google User Messaging Platform), renamed: the error of a closed consent
// form (null when it closed without one).
package events;

public class Event {
}
