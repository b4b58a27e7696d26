/*
 * Act view with no fields beyond those of ReadingConfigView; ReadingConfig.newView builds it.
 */
package it.fenletec.gea5.config.reading;

public class ReadingConfigViewAct extends ReadingConfigView {
}
