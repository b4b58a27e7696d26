/*
 * ActiveAndroid maps this model to table letture_firme, one row per signature file, tied to a
 * reading through lettura_id.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/** The customer's signature image of a reading. */
@Table(name = "letture_firme")
public class LetturaFirma extends Model {
    @Column(name = "lettura_id")
    public int lettura_id;

    /**
     * Only the file name; percorso_file holds where it sits.
     */
    @Column(name = "nome_file")
    public String nome_file;

    @Column(name = "percorso_file")
    public String percorso_file;
}
