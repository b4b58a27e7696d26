/*
 * Stores a seal code with its kind, one letter P or E, in the table fascette.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(id = "id", name = "fascette")
public class Fascetta extends Model{

    /**
     * Fixed values that callers can compare with tipo; this class never sets tipo to them itself.
     */
    public static final String TIPO_PRESA       = "P";
    public static final String TIPO_EROGAZIONE  = "E";

    /**
     * JSON "id" fills this field; its column, named after the field, is UNIQUE and NOT NULL.
     */
    @Expose
    @Column(notNull = true, unique = true)
    @SerializedName("id")
    public int fascetta_id;

    @Expose
    @Column(notNull = true)
    public String tipo;

    @Expose
    @Column(notNull = true)
    public String codice;
}
