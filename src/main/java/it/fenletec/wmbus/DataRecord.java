package it.fenletec.wmbus;

/**
 * One data record (DIF, VIF, data) of the application layer, decoded by jMBus.
 */
public class DataRecord {

    /** jMBus's record descriptions, by the same names (the names become RadioDato keys). */
    public enum Description {
        ENERGY, VOLUME, MASS, ON_TIME, OPERATING_TIME, POWER, VOLUME_FLOW, VOLUME_FLOW_EXT, MASS_FLOW,
        FLOW_TEMPERATURE, RETURN_TEMPERATURE, TEMPERATURE_DIFFERENCE, EXTERNAL_TEMPERATURE, PRESSURE, DATE,
        DATE_TIME, VOLTAGE, CURRENT, AVERAGING_DURATION, ACTUALITY_DURATION, FABRICATION_NO, MODEL_VERSION,
        PARAMETER_SET_ID, HARDWARE_VERSION, FIRMWARE_VERSION, ERROR_FLAGS, CUSTOMER, RESERVED,
        OPERATING_TIME_BATTERY, RF_LEVEL, HCA, REACTIVE_ENERGY, TEMPERATURE_LIMIT, MAX_POWER, REACTIVE_POWER,
        REL_HUMIDITY, FREQUENCY, PHASE, EXTENDED_IDENTIFICATION, ADDRESS, NOT_SUPPORTED, MANUFACTURER_SPECIFIC,
        FUTURE_VALUE, USER_DEFINED, APPARENT_ENERGY, CUSTOMER_LOCATION, ACCSESS_CODE_OPERATOR, ACCSESS_CODE_USER,
        PASSWORD, ACCSESS_CODE_SYSTEM_DEVELOPER, OTHER_SOFTWARE_VERSION, ACCSESS_CODE_SYSTEM_OPERATOR, ERROR_MASK,
        SECURITY_KEY, DIGITAL_INPUT, BAUDRATE, DIGITAL_OUTPUT, RESPONSE_DELAY_TIME, RETRY,
        FIRST_STORAGE_NUMBER_CYCLIC, REMOTE_CONTROL, LAST_STORAGE_NUMBER_CYCLIC, SIZE_STORAGE_BLOCK,
        STORAGE_INTERVALL, TARIF_START, DURATION_LAST_READOUT, TIME_POINT, TARIF_DURATION, OPERATOR_SPECIFIC_DATA,
        TARIF_PERIOD, NUMBER_STOPS, LAST_CUMULATION_DURATION, SPECIAL_SUPPLIER_INFORMATION,
        PARAMETER_ACTIVATION_STATE, CONTROL_SIGNAL, WEEK_NUMBER, DAY_OF_WEEK, REMAINING_BATTERY_LIFE_TIME,
        TIME_POINT_DAY_CHANGE, CUMULATION_COUNTER, RESET_COUNTER
    }

    private final org.openmuc.jmbus.DataRecord record;

    DataRecord(org.openmuc.jmbus.DataRecord record) {
        this.record = record;
    }

    public Description getDescription() {
        return Description.valueOf(record.getDescription().name());
    }

    /** The raw value: Long, Bcd, Double, Date, String or byte[] as the DIF says; may be null. */
    public Object getDataValue() {
        return record.getDataValue();
    }

    /** The value times 10^exponent of the VIF (e.g. m³ for VOLUME), or null if not numeric. */
    public Double getScaledDataValue() {
        return record.getScaledDataValue();
    }

    @Override
    public String toString() {
        return record.toString();
    }
}
