/*
 * Lettura view with only the base fields; ReadingConfig.getDefault always includes it.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewLettura extends ReadingConfigView {
}
