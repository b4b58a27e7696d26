/*
 * Stores a row of punti_presa with its coordinates, GPS readings and notes, and carries its
 * PuntoErogazione children and photo names as JSON-only lists for Gson. The constructor seeds a
 * new one from a ConfigurazioneCensimentoPrese, while the inviato and modificato flags, left out
 * of the JSON, track what still needs syncing.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "punti_presa")
public class PuntoPresa extends Model {

    //ActiveAndroid requires a no-arg constructor
    public PuntoPresa() {
    }

    /**
     * Copies ente_id and fornitura from cfg and, when cfg.genera_punto_presa_id is set, builds the
     * id as the letturista number followed by the current milliseconds (12 and 1000 give
     * "121000"); otherwise the notNull, unique id must be set before saving, as must data_ora.
     */
    public PuntoPresa(ConfigurazioneCensimentoPrese cfg) {

        if (cfg.genera_punto_presa_id) {
            this.punto_presa_id = AppContext.Letturista.letturista_numero + String.valueOf(System.currentTimeMillis());
        }
        this.ente_id = cfg.ente_id;
        this.fornitura = cfg.fornitura;
        this.dielettrico = false;
        this.inviato = false;
    }

    @Column(notNull = true, unique = true)
    @Expose
    public String punto_presa_id;      //coincide col codice personalizzato se non generato da app

    @Column(notNull = true)
    @Expose
    public double latitudine;

    @Column(notNull = true)
    @Expose
    public double longitudine;

    @Column
    @Expose
    public Integer catalogo_id;

    @Column(notNull = true)
    @Expose
    public Date data_ora;

    @Column
    @Expose
    public Date data_ora_cancellazione;

    @Column(notNull = true)
    @Expose
    public boolean riapposizione;

    @Column(notNull = true)
    @Expose
    public double gps_latitudine;

    @Column(notNull = true)
    @Expose
    public double gps_longitudine;

    @Column(notNull = true)
    @Expose
    public double gps_altitudine;

    @Column(notNull = true)
    @Expose
    public double gps_accuratezza;

    @Column
    @Expose
    public String note;

    @Column
    @Expose
    public String dispositivo;

    @Column(notNull = true)
    @Expose
    public int ente_id;

    @Column(notNull = true)
    @Expose
    public String fornitura;

    /**
     * Not a column, so the children are not loaded or saved with this row; they live in
     * punti_erogazione linked by punto_presa_id, and this list only carries them in JSON under the
     * key punti_erogazione.
     */
    @Expose
    @SerializedName("punti_erogazione")
    public List<PuntoErogazione> puntiErogazione = new ArrayList<>();

    @Expose
    public List<String> photos = new ArrayList<>();

    @Column
    @Expose
    public boolean dielettrico;


    @Column(notNull = true)
    public boolean inviato;      //indica se il punto di presa e i punti di erogazione collegati (non sono stati cancellati) sono sincronizzati

    @Column(notNull = true)
    public boolean modificato;    //indica se ho modificato il punto di presa (ad esempio aggiungendo foto)

    /**
     * Uses the id as the folder name under STORAGE_PHOTOS_DIR, falling back to a fixed placeholder
     * while no id exists; PuntoErogazione builds its own folders inside this one.
     */
    public String getPhotosFolderName() {
        String pp = punto_presa_id;
        if (pp == null) {
            pp = "/new_presa";
        }
        return String.format("%s/%s",  AppConsts.STORAGE_PHOTOS_DIR, pp);
    }
}
