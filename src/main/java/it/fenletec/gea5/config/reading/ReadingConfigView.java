package it.fenletec.gea5.config.reading;

import java.io.Serializable;

/**
 * One view of the reading screen, as the appalto's configuration lists it.
 */
public class ReadingConfigView implements Serializable {
    public String Label;
    public String FieldName;
    public int FieldOrder;
    public boolean IsRequired;
    public boolean IsFocusRequested;
}
