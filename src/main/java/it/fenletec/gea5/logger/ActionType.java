package it.fenletec.gea5.logger;

/**
 * The action reported to the log service together with the app version (LoggerVersionAppTask).
 */
public enum ActionType {
    TRASMISSIONE_COMPLETA,
    TRASMISSIONE_SENZA_NON_LETTURE,
    RIPRISTINA_DATI,
    SVUOTA_DATABASE,
    RIMANDA_LETTURE_GIA_TRASMESSE
}
