/*
 * Printer view; ReadingConfig.setField copies the PrintContent attribute into PrintContent.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewPrinter extends ReadingConfigView {
    public String PrintContent;
}
