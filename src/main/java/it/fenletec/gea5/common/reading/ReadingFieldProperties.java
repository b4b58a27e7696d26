/*
 * How a reading field is edited: catalogue, location or fixed choices.
 */
package it.fenletec.gea5.common.reading;

import java.util.List;

public class ReadingFieldProperties {
    public String CataloghiCategoria;
    public boolean IsLocazione;
    public List<ReadingComboItem> ComboItems;
}
