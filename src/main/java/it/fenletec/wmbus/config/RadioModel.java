package it.fenletec.wmbus.config;

/**
 * Bluetooth walk-by receiver of a build (BuildConfig.radioModel). MADDALENA is the build value; the
 * user setting maddalenaRadio picks MADDALENA_ARROW_COLLECT or MADDALENA_UNICO at start.
 * value is the name shown next to the version on the main menu.
 */
public enum RadioModel {
    NO_RADIO("No radio"),
    MBWBLUE("MBW Blue"),
    MADDALENA("Maddalena"),
    MADDALENA_ARROW_COLLECT("Maddalena Arrow Collect"),
    MADDALENA_UNICO("Maddalena UniCo");

    public final String value;

    RadioModel(String value) {
        this.value = value;
    }
}
