package it.fenletec.walk_by.bluetooth.entity;

/**
 * One meter reading received over the air: manufacturer, radio serial and value.
 */
public class WalkByModel {
    private final String manufacturerId;
    private final String serial;
    private final String value;

    public WalkByModel(String manufacturerId, String serial, String value) {
        this.manufacturerId = manufacturerId;
        this.serial = serial;
        this.value = value;
    }

    public String getSerial() {
        return serial;
    }

    public String getValue() {
        return value;
    }
}
