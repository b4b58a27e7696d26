/*
 * Holds one work job row in lavorazione, linked to a site and an ente, and prints its fields as a
 * multi-line string.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(id = "lavorazione_id", name = "lavorazione")
public class Lavorazione extends Model {
    @Expose @Column(name = "lavorazione_id")                               public int    lavorazione_id;
    @Expose @Column(name = "lavorazione_sede_id", notNull = true)          public int    lavorazione_sede_id;
    /**
     * JSON key "ente" fills lavorazione_ente.
     */
    @Expose @SerializedName("ente") @Column(name = "lavorazione_ente", notNull = true)
                                                                           public int    lavorazione_ente;
    @Expose @Column(length = 50, name = "lavorazione_nome")                public String lavorazione_nome;
    @Expose @Column(name = "lavorazione_progressivo", notNull = true)      public int    lavorazione_progressivo;

    /**
     * Builds one "name= value" line per field, each ending in a newline, in the order id, ente,
     * progressivo, sede_id, nome. For id 5 the first line is "lavorazione_id= 5", and a null name
     * gives "lavorazione_nome= null".
     */
    @Override
    public String toString() {
        String s = "";
        s += "lavorazione_id= " + this.lavorazione_id + "\n";
        s += "lavorazione_ente= " + this.lavorazione_ente + "\n";
        s += "lavorazione_progressivo= " + this.lavorazione_progressivo + "\n";
        s += "lavorazione_sede_id= " + this.lavorazione_sede_id + "\n";
        s += "lavorazione_nome= " + this.lavorazione_nome + "\n";
        return s;
    }
}
