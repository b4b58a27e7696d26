package it.fenletec.gea5.config.reading;

public class ReadingConfigViewCensimento extends ReadingConfigView {
    /** Field of the reading whose value is shown when FieldName is still empty. */
    public String FieldNameDefault;
    /** Leaves FieldName untouched when the value entered equals the default. */
    public boolean ignoreIfEqualsDefault;

    public ReadingConfigViewCensimento() {
    }

    public ReadingConfigViewCensimento(String fieldName, boolean isRequired, String fieldNameDefault) {
        FieldName = fieldName;
        IsRequired = isRequired;
        FieldNameDefault = fieldNameDefault;
    }
}
