package it.fenletec.gea5.common;

/**
 * Kind of build, shown in the main menu's version label.
 */
public enum BuildName {
    PRODUCTION("PROD"),
    TEST("TEST");

    public final String value;

    BuildName(String value) {
        this.value = value;
    }
}
