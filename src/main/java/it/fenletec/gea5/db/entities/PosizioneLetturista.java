/*
 * Stores one position of the letturista, with coordinates, time, terminal and an int sent flag,
 * all exposed to Gson.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.util.Date;

@Table(name = "posizioni_letturisti")
public class PosizioneLetturista extends Model {

    @Expose
    @Column(notNull = true)
    public int inviato;  //indica se la posizione è stata inviata al server

    @Expose
    @Column(notNull = true)
    public Date dataoraposizione;

    @Expose
    @Column(notNull = true)
    public double latitudine;

    @Expose
    @Column(notNull = true)
    public double longitudine;

    @Expose
    @Column(notNull = true)
    public int terminale;
}
