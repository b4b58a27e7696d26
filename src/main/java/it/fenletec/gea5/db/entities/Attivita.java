/*
 * Maps a row of attivita_generiche, a table apart from ActivityEntity's attivita, that ties an
 * activity name, type and value to an entity through the text fields entita_id and entita_tipo. No
 * field has @SerializedName, so the JSON keys equal the field names.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.util.Date;

@Table(name = "attivita_generiche")
public class Attivita extends Model {

    @Expose
    @Column(name = "act_description")
    public String act_description;

    @Expose
    @Column(name = "act_value")
    public String act_value;

    @Expose
    @Column(name = "act_name", notNull = true)
    public String act_name;

    @Expose
    @Column(name = "act_type", notNull = true)
    public String act_type;

    @Expose
    @Column(name = "activity_number", notNull = true)
    public int activity_number;

    @Expose
    @Column(name = "uuid", notNull = true)
    public String uuid;

    @Expose
    @Column(name = "entita_id", notNull = true)
    public String entita_id;

    @Expose
    @Column(name = "entita_tipo", notNull = true)
    public String entita_tipo;

    /**
     * Primitive boolean, so a new instance starts false and the NOT NULL constraint is always met.
     */
    @Expose
    @Column(name = "inviato", notNull = true)
    public boolean inviato;

    /**
     * Like act_description and act_value, this column has no notNull and may be null.
     */
    @Expose
    @Column(name = "data_ora")
    public Date data_ora;
}
