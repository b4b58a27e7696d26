/*
 * Maps an operazione row to an ActiveAndroid model; @SerializedName renames the JSON keys
 * operazione_id, ente_id, sede_id, ordine, codice and descrizione onto the field names.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(name = "operazione", id = "id")
public class ActivityOperation extends Model {

    @Expose
    public int id;

    @Expose
    @SerializedName("operazione_id")
    @Column(name = "operation_id")
    public int operation_id;


    @Expose
    @SerializedName("ente_id")
    @Column(name = "entity_id")
    public int entity_id;

    @Expose
    @SerializedName("sede_id")
    @Column(name = "office_id")
    public int office_id;

    /**
     * The field is order_field, while both the column and the JSON key are ordine.
     */
    @Expose
    @SerializedName("ordine")
    @Column(name = "ordine")
    public int order_field;

    /**
     * Code and description are NOT NULL and must be set before saving; SQLite itself does not
     * enforce the declared lengths.
     */
    @Expose
    @SerializedName("codice")
    @Column(name = "code", length = 5, notNull = true)
    public String code;

    @Expose
    @SerializedName("descrizione")
    @Column(name = "description", length = 100, notNull = true)
    public String description;
}
