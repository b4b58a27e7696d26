package it.fenletec.gea5.model;

/**
 * Readings done and readings in total, for an address.
 */
public class CounterReading {
    public int mCounterDone;
    public int mCounterTotal;
}
