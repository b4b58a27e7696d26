/*
 * One combo choice: the code stored in the field and the string resource of its label.
 */
package it.fenletec.gea5.common.reading;

public class ReadingComboItem {
    public String Code;
    public int DescriptionResId;

    public ReadingComboItem(String code, int descriptionResId) {
        Code = code;
        DescriptionResId = descriptionResId;
    }
}
