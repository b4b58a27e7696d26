/*
 * Tracks one warehouse item in the table magazzino, with its article, serial number, description,
 * notes, state, and in and out dates.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

@Table(name = "magazzino", id = "id")
public class Magazzino extends Model {

    /**
     * Fixed strings that callers can compare with stato and articolo; this class never assigns
     * them itself.
     */
    public static final String STATO_INSTALLATO     = "installato";
    public static final String ARTICOLO_CONTATORE   = "contatore";

    /**
     * JSON "id" fills magazzino_id, which is UNIQUE and NOT NULL.
     */
    @Column(unique = true, notNull = true)              @Expose @SerializedName("id") public int      magazzino_id;
    @Column(notNull = true)                             @Expose public String                         articolo;
    @Column(notNull = true)                             @Expose public String                         matricola;
    @Column(notNull = true)                             @Expose public String                         descrizione;
    /**
     * Like every text column here, note is NOT NULL, so an item saved with a null note is refused.
     */
    @Column(notNull = true)                             @Expose public String                         note;
    @Column(notNull = true)                             @Expose public String                         stato;
    /**
     * Only these two dates may be null; every other column is NOT NULL.
     */
    @Column(notNull = false)                            @Expose public Date                           data_in;
    @Column(notNull = false)                            @Expose public Date                           data_out;

}
