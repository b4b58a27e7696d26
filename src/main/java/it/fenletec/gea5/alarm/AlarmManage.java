package it.fenletec.gea5.alarm;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the alarm bits a wM-Bus meter sends into a list of alarms: the ERROR_FLAGS data record
 * (one alarm per set bit) and the status byte of the application layer (EN 13757-3).
 */
public class AlarmManage {

    private final String deviceVersion;

    public AlarmManage(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    /**
     * One alarm per bit set in the error flags; their meaning is the manufacturer's, so each is
     * described by manufacturer, device version and bit number.
     */
    public List<SingleAlarm> getAlarmDescription(int errorFlags, String manufacturerId) {
        List<SingleAlarm> alarms = new ArrayList<>();
        for (int bit = 0; bit < 32; bit++) {
            int value = 1 << bit;
            if ((errorFlags & value) != 0) {
                String version = deviceVersion == null || deviceVersion.isEmpty() ? "" : " v" + deviceVersion;
                alarms.add(new SingleAlarm(value, "Errore " + manufacturerId + version + " bit " + bit));
            }
        }
        return alarms;
    }

    /**
     * Alarms of the status byte: bits 0-1 application state (01 busy, 10 error, 11 abnormal
     * condition), bit 2 power low, bit 3 permanent error, bit 4 temporary error, bits 5-7
     * manufacturer specific.
     */
    public List<SingleAlarm> getStatusDescription(int statusByte, String manufacturerId) {
        List<SingleAlarm> alarms = new ArrayList<>();
        switch (statusByte & 0x03) {
            case 0x01:
                alarms.add(new SingleAlarm(0x01, "Applicazione occupata"));
                break;
            case 0x02:
                alarms.add(new SingleAlarm(0x02, "Errore applicazione"));
                break;
            case 0x03:
                alarms.add(new SingleAlarm(0x03, "Condizione anomala / allarme"));
                break;
        }
        if ((statusByte & 0x04) != 0)
            alarms.add(new SingleAlarm(0x04, "Batteria scarica"));
        if ((statusByte & 0x08) != 0)
            alarms.add(new SingleAlarm(0x08, "Errore permanente"));
        if ((statusByte & 0x10) != 0)
            alarms.add(new SingleAlarm(0x10, "Errore temporaneo"));
        for (int bit = 5; bit < 8; bit++) {
            int value = 1 << bit;
            if ((statusByte & value) != 0)
                alarms.add(new SingleAlarm(value, "Stato " + manufacturerId + " bit " + bit));
        }
        return alarms;
    }
}
