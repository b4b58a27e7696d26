package it.fenletec.gea5.alarm;

/**
 * One alarm decoded from a meter's error flags or status byte: its bit value and description.
 */
public class SingleAlarm {

    public final int val;
    public final String desc;

    public SingleAlarm(int val, String desc) {
        this.val = val;
        this.desc = desc;
    }
}
