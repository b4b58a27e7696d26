/*
 * Segnalazioni view with only the base fields; the default configuration uses FieldName segn1.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewSegnalazioni extends ReadingConfigView {
}
