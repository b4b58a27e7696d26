/*
 * Describes a location code of an ente, in locazioni. The JSON key sottende fills acc_implicata,
 * which names the accertamento this location depends on.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@Table(id = "locazione_id", name = "locazioni")
public class Locazione extends Model {
    @Expose @SerializedName("id") @Column(name = "locazione_id") public int    locazione_id;
    /**
     * id_web is kept apart from locazione_id, so the two ids can differ.
     */
    @Expose @Column(name = "id_web")                             public int    id_web;
    @Expose @Column(name = "ente_id")                            public int    ente_id;
    @Expose @Column(length = 10, name = "codice")                public String codice;
    @Expose @Column(length = 50, name = "descrizione")           public String descrizione;
    @Expose @Column(length = 1, name = "posizione")              public String posizione;

    /**
     * identificativo di un accertamento al quale questa locazione è subordinata
     */
    @Expose
    @SerializedName("sottende")
    @Column(name = "acc_implicata")
    public String acc_implicata;

    @Expose @Column public int flag_descrizione_ubicazione; // 0 => Editbox, 1 => Selectbox
}
