/*
 * Stores a tipo di rilevazione row read from JSON by Gson, with tipo_id serving both as the JSON
 * field and as the table's id column, plus a short code, a label and a default format of the
 * declared lengths.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "tipi_rilevazione", id = "tipo_id")
public class TipoRilevazione extends Model {

    @Expose
    @Column(name = "tipo_id", notNull = true)
    public int tipo_id;

    @Expose
    @Column(name = "tipo_rilevazione", length = 10)
    public String tipo_rilevazione;

    @Expose
    @Column(name = "etichetta", length = 100)
    public String etichetta;

    @Expose
    @Column(name = "formato_default", length = 20)
    public String formato_default;
}
