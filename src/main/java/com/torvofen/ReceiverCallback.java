/*
 * Receives what a stream reader produces: decoded frames and payloads, bare type bytes, read
 * progress, and the end of reading.
 */
package com.torvofen;

interface ReceiverCallback {
    void onEnd();
    void onFrame(byte[] frame);
    void onPayload(byte[] payload);

    /**
     * Called for a received type byte that is not followed by a frame or payload.
     *
     * @param typeByte
     *            the received type byte
     */
    void onTypeByte(byte typeByte);
    void onProgress();
}
