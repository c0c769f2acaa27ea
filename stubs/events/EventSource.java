// Stand-in for the consent SDK (Google User Messaging Platform), renamed: holder of the listener told
// when the consent form is dismissed.
package events;

public class EventSource {
    public interface EventListener {
        void onEvent(Event error);
    }
}
