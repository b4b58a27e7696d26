package it.fenletec.wmbus.callback;

/**
 * Told when an encrypted payload could not be decrypted with the key given for its meter.
 */
public interface DecryptionLogCallback {
    void onDecryptionError(String error);
}
