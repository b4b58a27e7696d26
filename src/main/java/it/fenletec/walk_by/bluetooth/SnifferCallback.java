package it.fenletec.walk_by.bluetooth;

/**
 * Told after each received frame has been handed to the sniffer.
 */
public interface SnifferCallback {
    void snifferNotify();
}
