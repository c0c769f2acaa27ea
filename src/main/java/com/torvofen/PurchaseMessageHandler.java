/*
 * Processes one billing reply: the constructor loads the trust store, starts the connection thread
 * and queues the request, and onPayload handles the answer. A reply is picked by its prefix
 * "!10_", "!11_" or "!12_", split on underscores, and its fields are decoded with AddressCodec and
 * read as UTF-8 JSON. Licenses found there are registered with PlayPurchases, AltPurchases or
 * ReceiptHandler, and UI events are posted through SessionThread. Any payload ends the handler,
 * and onTick also ends it once the two-minute deadline has passed, so a handler that never gets an
 * answer does not live on.
 */
package com.torvofen;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import altbilling.AltPurchases;
import app.crypto.AddressCodec;
import app.crypto.KeyFormatException;
import playbilling.PlayPurchases;
import receipts.ReceiptHandler;

/**
 * This thread will be started whenever a purchase message should be processed.
 */
public final class PurchaseMessageHandler extends ConnectionThread {

    /**
     * will kill the handler after 2 minutes.
     */
    long deadline = System.currentTimeMillis() + 120000L;

    /**
     * This constructor starts the handler and queues the given request.
     */
    public PurchaseMessageHandler(final Context context1, final String billingRequestSpam) {
        super(AppSettings.defaultPort, false, null, 0, null, null);

        // Loaded before start() so the trust store is already set when the thread begins running.
        AppSettings.loadTrustStore(context1);

        // The request is queued only after the thread has started; its answer arrives through
        // onPayload, not onFrame.
        start();

        queueStatus(billingRequestSpam, false, false, false);
    }

    /**
     * Raw frames carry nothing this handler needs; all handling happens in onPayload.
     */
    @Override
    public final void onFrame(final byte[] receivedFrame) {
        // do nothing
    }

    /**
     * The deadline is fixed at construction as creation time plus 120000 ms, so each tick after
     * two minutes shuts the handler down.
     */
    @Override
    final void onTick() {
        // timeout
        if (System.currentTimeMillis() > deadline) {
            // kill it now
            shutdown();
        }
    }

    /**
     * Posts the licenses which can be restored, with their remaining hours.
     */
    private static void showRestoredLicenses(final JSONObject licensesToRestore) {
        // A null or key-less object posts no dialog at all.
        if (licensesToRestore != null) {
            try {
                if (licensesToRestore.length() > 0) {
                    // collect the remaining hours of all licenses
                    String detailStringMessage = "";
                    // names() can return null for an object without keys, hence the guard even
                    // after the length check.
                    final JSONArray names = licensesToRestore.names();
                    if (names != null) {
                        for (int ctr = 0; ctr < names.length(); ctr++) {
                            final String key = names.getString(ctr);
                            JSONObject licensePlanPurchase = licensesToRestore.getJSONObject(key);
                            // getString throws JSONException when either hours field is missing;
                            // the catch below then skips the post, so one incomplete entry
                            // suppresses the whole dialog.
                            String remainingHoursOneTimePayment = licensePlanPurchase
                                    .getString("remainingHoursOneTimePayment");
                            String remainingHoursSubscription = licensePlanPurchase
                                    .getString("remainingHoursSubscription");
                            // Example: key "planA" with one-time hours "12" and subscription hours
                            // "0" appends "planA_12_0%"; every entry, the last included, ends with
                            // "%".
                            detailStringMessage += key + "_" + remainingHoursOneTimePayment + "_"
                                    + remainingHoursSubscription + "%";
                        }
                    }
                    // The dialog gets the whole concatenated string in one event, not one event
                    // per license.
                    SessionThread.postMessage(
                            BabyPhone.EventType.BILLING_SHOW_DIALOG_CHOOSE_LICENSE_FOR_RESTORE,
                            detailStringMessage, false);
                }
            } catch (JSONException ignore) {
            }
        }
    }

    @Override
    public final void onPayload(final byte[] payload) {
        try {
            // The payload is read as UTF-8 text; an UnsupportedEncodingException is caught at the
            // bottom, after which shutdown still runs.
            final String msg = new String(payload, "UTF-8");

            // For "!10_" the code acts only when field 1 is "1": field 2 goes to the restore
            // dialog, field 3 lists licenses to register with PlayPurchases, field 4 is a
            // timestamp.
            if (msg.startsWith("!10_")) {
                // The limit -1 keeps trailing empty fields, e.g. "!10_1_a_b_" gives five parts
                // with an empty last one instead of four.
                final String[] messageParts = msg.split("_", -1);
                try {
                    // A reply with too few fields throws ArrayIndexOutOfBoundsException, caught at
                    // the end of this branch; with only three parts the restore dialog is still
                    // posted, but nothing is registered.
                    if (messageParts[1].equals("1")) {
                        // Decode or JSON errors in field 2 are swallowed on their own, so field 3
                        // is still processed.
                        try {
                            showRestoredLicenses(
                                    new JSONObject(new String(AddressCodec.decode(messageParts[2]), "UTF-8")));
                        } catch (KeyFormatException kfe) {
                        } catch (JSONException je) {
                        }
                        // Read before field 3 is parsed, so a missing timestamp field skips all
                        // registration.
                        String timeStampString = AppSettings.normalizeIdentifier(messageParts[4]);
                        JSONObject licensesToRestore;
                        try {
                            licensesToRestore = new JSONObject(
                                    new String(AddressCodec.decode(messageParts[3]), "UTF-8"));
                            // go through the license plan ids in our json hashmap
                            final JSONArray names = licensesToRestore.names();
                            if (names != null) {
                                for (int ctr = 0; ctr < names.length(); ctr++) {
                                    final String key = names.getString(ctr);
                                    JSONObject licensePurchase = licensesToRestore.getJSONObject(key);
                                    // Entries without "newPayment" count as not new.
                                    boolean newlyCreated = licensePurchase.optBoolean("newPayment",
                                            false);
                                    if (newlyCreated) {
                                        // Posted once per new license, so two new licenses produce
                                        // two events carrying the same timestamp.
                                        SessionThread.postMessage(
                                                BabyPhone.EventType.BILLING_NEW_PURCHASE_REGISTERED,
                                                timeStampString, false);
                                    }
                                    // Each listed key is registered whether or not it is new.
                                    PlayPurchases.registerLicense(key);
                                }
                                // The purchase query is posted once after the loop and only when
                                // field 3 listed at least one license.
                                if (names.length() > 0) {
                                    SessionThread.postMessage(
                                            BabyPhone.EventType.BILLING_GOOGLE_PLAY_QUERY_PURCHASES_ASYNC_AND_SYNC_WITH_BPM_SERVER,
                                            null, false);
                                }
                            }
                        } catch (KeyFormatException kfe) {
                        } catch (JSONException je) {
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException crashHandler) {
                }
            } else if (msg.startsWith("!11_")) {
                // "!11_" replies carry account info in field 2 and, when field 1 is "1", receipt
                // states in field 3 with a timestamp in field 4.
                final String[] messageParts = msg.split("_", -1);
                try {
                    // The account info is processed whenever field 2 exists, independent of field
                    // 1.
                    if (messageParts.length >= 3) {
                        // get account info json
                        String androidAccountInfo;
                        try {
                            androidAccountInfo = new String(AddressCodec.decode(messageParts[2]), "UTF-8");
                            final JSONObject jsonHashMap = new JSONObject(androidAccountInfo);
                            // save the user id if available.
                            String userIdentifier = jsonHashMap.optString("userId", null);
                            if (userIdentifier != null) {
                                ReceiptHandler.setProcessedUserId(userIdentifier);
                            }
                            final JSONObject licensesToRestore = jsonHashMap
                                    .optJSONObject("licenses");
                            if (licensesToRestore != null) {
                                // Licenses nested under "licenses" in the account info feed the
                                // same restore dialog as the other reply types.
                                showRestoredLicenses(licensesToRestore);
                            }
                        } catch (KeyFormatException kfe) {
                        } catch (JSONException je) {
                        }
                    }

                    // Unlike the account-info part, this part needs field 1 to be "1" and fields 3
                    // and 4 to be present.
                    if (messageParts[1].equals("1")) {
                        String timeStampString = AppSettings.normalizeIdentifier(messageParts[4]);
                        JSONObject licensePurchasePlanFirst;
                        try {
                            licensePurchasePlanFirst = new JSONObject(
                                    new String(AddressCodec.decode(messageParts[3]), "UTF-8"));
                            // go through the license plan ids in our json hashmap
                            final JSONArray names = licensePurchasePlanFirst.names();
                            if (names != null) {
                                for (int ctr = 0; ctr < names.length(); ctr++) {
                                    final String key = names.getString(ctr);
                                    JSONObject licensePurchase = licensePurchasePlanFirst
                                            .getJSONObject(key);
                                    boolean newlyCreated = licensePurchase.optBoolean("newPayment",
                                            false);
                                    if (newlyCreated) {
                                        SessionThread.postMessage(
                                                BabyPhone.EventType.BILLING_NEW_PURCHASE_REGISTERED,
                                                timeStampString, false);
                                    }
                                    // A missing "fulfillmentState" is passed on as null.
                                    String state = licensePurchase
                                            .optString("fulfillmentState", null);
                                    // The state is applied before the receipt is removed, so the
                                    // update still sees the stored receipt for this key.
                                    ReceiptHandler.applyReceiptState(key, state);
                                    ReceiptHandler.removeReceipt(key);
                                }
                            }
                        } catch (KeyFormatException kfe) {
                        } catch (JSONException je) {
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException crashHandler) {
                }
            } else if (msg.startsWith("!12_")) {
                // "!12_" follows the same layout as "!10_", but registers with AltPurchases and
                // posts no follow-up purchase query.
                final String[] messageParts = msg.split("_", -1);
                try {
                    if (messageParts[1].equals("1")) {
                        try {
                            showRestoredLicenses(
                                    new JSONObject(new String(AddressCodec.decode(messageParts[2]), "UTF-8")));
                        } catch (KeyFormatException kfe) {
                        } catch (JSONException je) {
                        }
                        String timeStampString = AppSettings.normalizeIdentifier(messageParts[4]);
                        JSONObject licensesToRestore;
                        try {
                            licensesToRestore = new JSONObject(
                                    new String(AddressCodec.decode(messageParts[3]), "UTF-8"));
                            // go through the license plan ids in our json hashmap
                            final JSONArray names = licensesToRestore.names();
                            if (names != null) {
                                for (int ctr = 0; ctr < names.length(); ctr++) {
                                    final String key = names.getString(ctr);
                                    JSONObject licensePurchase = licensesToRestore.getJSONObject(key);
                                    boolean newlyCreated = licensePurchase.optBoolean("newPayment",
                                            false);
                                    if (newlyCreated) {
                                        SessionThread.postMessage(
                                                BabyPhone.EventType.BILLING_NEW_PURCHASE_REGISTERED,
                                                timeStampString, false);
                                    }
                                    // Every listed key is registered, new or not.
                                    AltPurchases.registerLicense(key);
                                }
                            }
                        } catch (KeyFormatException kfe) {
                        } catch (JSONException je) {
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException crashHandler) {
                }
            }
        } catch (UnsupportedEncodingException uio) {
            // The stack trace is printed and processing falls through to shutdown.
            uio.printStackTrace();
        }
        // Reached for every payload, whatever its prefix or however parsing ended, so each handler
        // processes at most one reply.
        shutdown();
    }
}
