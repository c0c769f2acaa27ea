package com.torvofen;

import java.io.UnsupportedEncodingException;

/**
 * Connection thread variant specifically for the receiver
 */
public final class ReceiverConnection extends ConnectionThread {

    /**
     * Milliseconds of the last keep-alive. It starts at 0, so a sender's first tick sends one at
     * once.
     */
    long lastKeepAliveTime;

    /**
     * Byte data received
     * @param typeByte
     *    Data received
     */
    @Override
    public final void onTypeByte(byte typeByte)
    {
        // Base handling runs before the verification notices below.
        super.onTypeByte(typeByte);

        // Type byte 2 marks a verified device; only the sender side reacts to it.
        if (typeByte == 2) {
            // device verified
            if (AppSettings.isSender) {
                BabyPhone.EventType _e = BabyPhone.EventType.DISMISS_VERIFY_CODE_FOR_RECEIVER_DIALOG;
                AppSettings.removePendingMessages(_e);
                com.torvofen.SessionThread.postMessage(_e, null, false);
                com.torvofen.SessionThread.postMessage(BabyPhone.EventType.NOTIFICATION_DRAWER_REMOVE_MSG_WAITING_FOR_RECEIVER_ADD_NEW_RECEIVER, null, false);
            }
        }

        // toast on verification
        if (typeByte == 2 &&
                AppSettings.isSender &&
                AppSettings.useToastNotifications) {

            if (this.listener != null) {
                // Both commands are queued, but only 15 is sent right away.
                this.listener.queueCommand(15);
                this.listener.queueCommand(16);
                this.listener
                        .sendCommandMessage(15, false);
            }
        }
    }

    /**
     * Byte frame data received
     * @param data
     *    Data frame received
     */
    @Override
    public final void onFrame(byte[] data)
    {
        if (data != null)
        {
            try
            {
                if (this.listener != null)
                {
                    // UTF-8 is always supported in Java, so the catch below is not reached. The
                    // flag is set after the message is added.
                    String tmpStr = new String(data, "UTF-8");
                    listener.messageQueue.add(tmpStr);
                    listener.hasIncomingMessages = true;
                }
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connect loop with additional cleanup after the connection ended
     */
    @Override
    final synchronized void connectLoop() {

        // Evaluated before the loop runs, so the reset below depends on the state at connect time.
        boolean updateState =
                this.listener != null &&
                        !AppSettings.isSender &&
                        this.listener.elapsedOffset != 0;

        // Sending is disabled and audio stopped before the connection loop starts.
        if (this.listener != null)
            this.listener.setSendingEnabled(false);

        if (this.listener != null)
            this.listener.stopAudio(false);
        super.connectLoop();


        if (updateState)
        {
            if (this.listener != null)
                this.listener.elapsedOffset = 0;
        }

        if (AppSettings.isSender)
        {
            if (this.listener != null)
                this.listener.applyTransmissionMode(4);
        }

        // Receiver side only: after the connection ends, it sends commands 11 and 21 to 24 and
        // resets the torch state to -1.
        if (!AppSettings.isSender)
        {
            if (this.listener != null)
                this.listener.sendCommandMessage(11, false);
        }
        if (!AppSettings.isSender)
        {
            AppSettings.setTorchState(-1);
            if (this.listener != null)
            this.listener.sendCommandMessage(21, false);
        }
        if (!AppSettings.isSender)
        {
            if (this.listener != null)
            this.listener.sendCommandMessage(22, false);
        }
        if (!AppSettings.isSender)
        {
            if (this.listener != null)
            this.listener.sendCommandMessage(23, false);
        }
        if (!AppSettings.isSender)
        {
            if (this.listener != null)
            this.listener.sendCommandMessage(24, false);
        }

    }


    /**
     * Send handshake and queue a status for the reconnect target
     * if no session id is set
     */
    @Override
    final void sendHandshake()
    {
        super.sendHandshake();
        // The status is queued only without a session id and with a reconnect target.
        if (sessionId == null && this.listener != null && this.listener.sessionParams != null) {
            this.queueStatus(this.listener.sessionParams, true, true, true);
        }
    }


    /**
     * Periodic tick
     */
    @Override
    final void onTick()
    {
        try {
            // send keep-alive at most once a minute
            if (this.listener != null && AppSettings.isSender && System.currentTimeMillis()
                    - this.lastKeepAliveTime > 1000 * 60 * 1) {
                // Example: with the last keep-alive at t, the next goes out on the first tick
                // after t + 60000 ms.
                if (this.listener != null) {
                    this.listener.queueCommand(14);
                    this.listener.sendCommandMessage(14, false);
                }
                // Taken after sending, so the next interval counts from this send.
                this.lastKeepAliveTime = System.currentTimeMillis();
            }
        }
        catch(NullPointerException ex) { }
    }

    /**
     * Construct receiver
     * 
     * @param session the parent session thread
     * @param address hostname if in callback mode
     * @param port port if in callback mode
     * @param sessionId the id of this session, if in pass through mode
     */
    public ReceiverConnection(int socketId, boolean _callbackMode, SessionThread session,
            int port, String address, String sessionId)
    {
        super(socketId, _callbackMode, session, port, address, sessionId);
    }
}
