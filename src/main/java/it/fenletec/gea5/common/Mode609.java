package it.fenletec.gea5.common;

/**
 * Build mode for the rules of law 609: A2A builds also check the app's integrity at start-up.
 */
public enum Mode609 {
    DEFAULT,
    A2A
}
