/*
 * Maps a message to the messaggi table through ActiveAndroid and to JSON through Gson; flag_letto
 * records whether it was read and flag_inviato whether that read state has reached the server.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.util.Date;

@Table(name = "messaggi", id = "id")
public class Messaggio extends Model {

    @Expose
    @Column(name = "id", notNull = true)
    public int id;

    @Expose
    @Column(name = "contenuto", notNull = true)
    public String contenuto;

    @Expose
    @Column(name = "titolo", notNull = true)
    public String titolo;

    @Expose
    @Column(name = "data_ora", notNull = true)
    public Date data_ora;

    @Expose
    @Column(name = "flag_letto", notNull = true)
    public boolean flag_letto;

    @Column(name = "flag_inviato", notNull = true)
    public boolean flag_inviato;      //indica se il flag_letto del messaggio è stato sincronizzato con il server

}
