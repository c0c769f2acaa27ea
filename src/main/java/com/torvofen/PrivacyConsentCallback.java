/*
 * Consent-update listener; its callback reads AdManager.initialized into a local and takes no
 * other action.
 */
package com.torvofen;

import consent.ConsentUpdateListener;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PrivacyConsentCallback implements ConsentUpdateListener {
    @Override
    public final void onConsentUpdated()
    {
        AtomicBoolean initialized = AdManager.initialized;
    }
}
