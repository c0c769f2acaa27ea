/*
 * Passes the held phone to AdManager.initIfConsented on every event, whatever the event contains.
 */
package com.torvofen;

import events.Event;
import events.EventSource;

public final class BabyPhoneListener implements EventSource.EventListener {
    public final BabyPhone phone;
    
    public BabyPhoneListener(final BabyPhone phone) {
        this.phone = phone;
    }

    @Override
    public final void onEvent(final Event event) {
        AdManager.initIfConsented(this.phone);
    }
}
