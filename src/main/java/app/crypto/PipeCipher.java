/*
 * Encrypts and decrypts byte payloads with one AES key held in static state that every instance
 * shares; setKey derives it from a password, loadKey restores it from a stored config string, and
 * exportKey produces that string. Each instance owns its own CipherEngine and reinitialises it
 * with a nonce on every call: encrypt prepends a fresh nonce and decrypt reads it back from the
 * front. Any failure returns null and goes through showKeyDialogIfDue, which asks the server to
 * refresh the pipe on the sender side or posts a key dialog on the receiver side, both limited to
 * once per two seconds.
 */
package app.crypto;

import com.torvofen.BabyPhone;
import com.torvofen.AppSettings;
import com.torvofen.ReceiverConnection;
import com.torvofen.SessionThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import codec.PayloadCodec;
import engines.AesAlgorithm;
import generators.KeyDerivation;
import modes.CipherEngine;
import params.AesKey;
import params.CipherRequest;
import util.IoUtils;

public final class PipeCipher {
    private static AesKey aesKey;
    private static boolean dialogShown;
    static long lastDialogTime;
    static long lastRefreshTime;
    /**
     * True when encryption was explicitly switched off, which separates a deliberate "no
     * encryption" from "no key yet" in exportKey and showKeyDialogIfNeeded.
     */
    private static boolean noEncryption;
    /**
     * Receiver-side status returned by getKeyStatus; it is -1 after resetStatus until setStatus
     * stores a value.
     */
    private static int pendingStatus = -1;
    private CipherEngine cipher;
    /**
     * Key object used in the last init of this instance's cipher, compared by identity in useKey.
     */
    private AesKey lastKey;
    private int keySize;

    /**
     * The owner type picks the size passed to every CipherRequest: 96 for a ReceiverConnection,
     * 128 for anything else, including null.
     */
    public PipeCipher(final Object owner) {
        if (owner instanceof ReceiverConnection)
            this.keySize = 96;
        else
            this.keySize = 128;
        this.cipher = new CipherEngine(new AesAlgorithm());
        this.lastKey = null;
    }

    /**
     * A null password switches to unencrypted mode and drops the key; otherwise the password's
     * UTF-8 bytes and the salt feed KeyDerivation. Preferences are saved in every case.
     */
    public static void setKey(final String plain) {
        if (plain == null) {
            aesKey = null;
            noEncryption = true;
        } else {
            try {
                final byte[] salt = AddressCodec.decode("");
                final KeyDerivation keyDerivation = new KeyDerivation();
                final char[] chars = plain.toCharArray();
                final byte[] passwordBytes;
                if (chars != null) {
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    try {
                        IoUtils.writeUtf8(chars, stream);
                    } catch (final IOException e) {
                        throw new IllegalStateException("cannot encode string to byte array!");
                    }
                    passwordBytes = stream.toByteArray();
                } else {
                    passwordBytes = new byte[0];
                }
                keyDerivation.init(passwordBytes, salt);
                aesKey = keyDerivation.generateKey();
            } catch (final KeyFormatException ex) {
                aesKey = null;
            }
            // Reached even after a KeyFormatException, so a failed derivation leaves no key with
            // encryption still expected, and a sender's getKeyStatus then reports 0.
            noEncryption = false;
        }
        AppSettings.savePreferences();
    }

    public static int getKeyStatus() {
        if (AppSettings.isSender)
            return aesKey != null ? 1 : 0;
        else
            return pendingStatus;
    }

    /**
     * Takes one snapshot of the static key so a concurrent setKey cannot change it mid-call; with
     * no key it throws, which encrypt and decrypt catch. If the snapshot is the same object as in
     * the previous init, null is passed in its place and only the mode and nonce change.
     */
    private synchronized void useKey(final boolean setupEncryption, final byte[] salt) {
        final AesKey localKey = aesKey;
        if (localKey == null)
            throw new IllegalStateException();
        if (this.lastKey == localKey)
            this.cipher.init(setupEncryption, new CipherRequest(null, this.keySize, salt));
        else {
            this.cipher.init(setupEncryption, new CipherRequest(localKey, this.keySize, salt));
            this.lastKey = localKey;
        }
    }

    public static boolean hasKey() {
        return aesKey != null;
    }

    public static boolean isDialogShown() {
        return dialogShown;
    }

    /**
     * Called after every cipher failure; the sender delegates to refreshPipe, and the receiver
     * posts the show event at most once per two seconds and only while no dialog is marked shown.
     */
    private static synchronized void showKeyDialogIfDue() {
        if (AppSettings.isSender)
            refreshPipe();
        else if (System.currentTimeMillis() > lastDialogTime + 2000) {
            lastDialogTime = System.currentTimeMillis();
            if (!dialogShown) {
                dialogShown = true;
                final BabyPhone.EventType action = BabyPhone.EventType.SHOW_TRANSMITTER_AES_KEY_DIALOG;
                AppSettings.removePendingMessages(action);
                SessionThread.postMessage(action, null, false);
            }
        }
    }

    /**
     * Clearing dialogShown lets the next show request post the dialog again.
     */
    synchronized public static void removeKeyDialogs() {
        dialogShown = false;
        final BabyPhone.EventType action = BabyPhone.EventType.REMOVE_TRANSMITTER_AES_KEY_DIALOGS;
        AppSettings.removePendingMessages(action);
        SessionThread.postMessage(action, null, false);
    }

    public static void resetStatus() {
        pendingStatus = -1;
    }

    /**
     * A null config clears both the key and unencrypted mode, and a config that fails to decode
     * leaves plain null and so no key. The sentinel text turns on unencrypted mode, the text
     * "null" in any case means no key, and any other text is decoded into key bytes whose count
     * becomes the key length.
     */
    public static void loadKey(final String config) {
        if (config == null) {
            aesKey = null;
            noEncryption = false;
            return;
        }
        String plain = null;
        try {
            plain = PayloadCodec.decode(config, AddressCodec.decode(""), AddressCodec.decode(""));
        } catch (final Exception e) {
        }
        if ("NONE_DO_NOT_ENCRYPT".equals(plain)) {
            noEncryption = true;
            aesKey = null;
        } else {
            noEncryption = false;
            if (plain == null || plain.equalsIgnoreCase("null"))
                aesKey = null;
            else {
                byte[] keyBytes = null;
                try {
                    keyBytes = AddressCodec.decode(plain);
                } catch (final KeyFormatException ex) {

                }
                if (keyBytes != null)
                    aesKey = new AesKey(keyBytes.length, keyBytes);
                else
                    aesKey = null;
            }
        }
    }

    /**
     * Returns null when there is neither a key nor unencrypted mode, or when encoding throws;
     * otherwise the sentinel or the encoded key bytes are wrapped by PayloadCodec in the form
     * loadKey reads back.
     */
    public static String exportKey() {
        final AesKey localKey = aesKey;
        if (localKey == null && !noEncryption)
            return null;
        String out = null;
        try {
            out = PayloadCodec.encode(noEncryption ? "NONE_DO_NOT_ENCRYPT" : AddressCodec.encode(localKey.getKey()),
                    AddressCodec.decode(""), AddressCodec.decode(""));
        } catch (final Exception e) {
        }
        return out;
    }

    /**
     * Sender only; lastRefreshTime keeps the server command to once per two seconds however often
     * failures call this.
     */
    public static void refreshPipe() {
        if (AppSettings.isSender && System.currentTimeMillis() > lastRefreshTime + 2000) {
            lastRefreshTime = System.currentTimeMillis();
            AppSettings.enqueueControllerCommand("refreshPipeOnServer", null);
        }
    }

    public static void setStatus(final int status) {
        pendingStatus = status;
    }

    /**
     * Only a sender in the main session that has no key and has not switched encryption off gets
     * the dialog, and only once until removeKeyDialogs.
     */
    synchronized public static void showKeyDialogIfNeeded() {
        if (!AppSettings.isSender || !AppSettings.isInMainSession || aesKey != null || noEncryption)
            return;
        if (!dialogShown) {
            dialogShown = true;
            final BabyPhone.EventType event = BabyPhone.EventType.SHOW_TRANSMITTER_AES_KEY_DIALOG;
            AppSettings.removePendingMessages(event);
            SessionThread.postMessage(event, null, false);
        }
    }

    /**
     * Unlike showKeyDialogIfNeeded, this ignores role and key state; only a dialog already marked
     * shown stops it.
     */
    synchronized public static void requestKeyDialog() {
        if (!dialogShown) {
            dialogShown = true;
            final BabyPhone.EventType event = BabyPhone.EventType.SHOW_TRANSMITTER_AES_KEY_DIALOG;
            AppSettings.removePendingMessages(event);
            SessionThread.postMessage(event, null, false);
        }
    }

    public synchronized byte[] decrypt(final byte[] payload) {
        // the payload starts with the 12-byte nonce
        try {
            final byte[] iv = new byte[NonceGenerator.IV_LEN];
            // A payload shorter than 12 bytes makes arraycopy throw, which ends in the catch like
            // any key failure.
            System.arraycopy(payload, 0, iv, 0, iv.length);
            useKey(false, iv);
            final int outLength = this.cipher.getOutputSize(payload.length - iv.length);
            final byte[] out = new byte[outLength];
            // Ciphertext is read from offset 12 and written to out from offset 0, and doFinal
            // continues at the count that processBytes returned.
            final int length = this.cipher.processBytes(iv.length, payload.length - iv.length, 0, payload, out);
            this.cipher.doFinal(length, out);
            return out;
        } catch (final Exception ex) {
            showKeyDialogIfDue();
            return null;
        }
    }

    public synchronized byte[] encrypt(final byte[] payload) {
        // the nonce is written in front of the encrypted data
        try {
            final byte[] iv = NonceGenerator.generateNonce();
            useKey(true, iv);
            // For a 100-byte payload the buffer is getOutputSize(100) plus 12. The nonce fills
            // bytes 0 to 11, the ciphertext starts at 12, and length is moved past the nonce so
            // doFinal writes after the processed bytes.
            final int outLength = this.cipher.getOutputSize(payload.length) + iv.length;
            final byte[] out = new byte[outLength];
            System.arraycopy(iv, 0, out, 0, iv.length);
            int length = this.cipher.processBytes(0, payload.length, iv.length, payload, out);
            length += iv.length;
            this.cipher.doFinal(length, out);
            return out;
        } catch (final Exception ex) {
            showKeyDialogIfDue();
            return null;
        }
    }
}
