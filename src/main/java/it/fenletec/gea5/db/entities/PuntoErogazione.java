/*
 * Stores a row of punti_erogazione tied to its PuntoPresa through punto_presa_id, and exchanges it
 * as JSON through Gson. A new one is built from its parent and the census configuration, which
 * decides whether the app generates its id. setCampoCollegato copies a linked value from a
 * Lettura, and getPhotosFolderName places its photos inside the parent's photo folder. The
 * inviato, modificato and codice_utente fields lack @Expose and only track local state.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import it.fenletec.gea5.common.AppConsts;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.db.PreseDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Table(name = "punti_erogazione")
public class PuntoErogazione extends Model {

    //ActiveAndroid requires a no-arg constructor
    public PuntoErogazione() {
    }

    /**
     * When cfg.genera_punto_erogazione_id is set, the id is
     * AppContext.Letturista.letturista_numero followed by the current milliseconds, e.g. 12 and
     * 1000 give "121000"; otherwise punto_erogazione_id stays null and must be assigned before
     * saving, since its column is notNull and unique, and data_ora is also left unset here.
     */
    public PuntoErogazione(PuntoPresa punto_presa, ConfigurazioneCensimentoPrese cfg) {

        if (cfg.genera_punto_erogazione_id) {
            this.punto_erogazione_id = AppContext.Letturista.letturista_numero + String.valueOf(System.currentTimeMillis());
        }
        punto_presa_id = punto_presa.punto_presa_id;
        inviato = false;
    }

    @Column(notNull = true, unique = true)
    @Expose
    public String punto_erogazione_id;      //coincide col codice personalizzato se non generato da app

    @Column(notNull = true)
    @Expose
    public String punto_presa_id;

    @Column(notNull = true)
    public boolean inviato;      //indica se il punto erogazione che è sul server è stato sincronizzato

    @Column(notNull = true)
    @Expose
    public Date data_ora;

    @Column
    public Integer codice_utente;      //interno letturista

    @Column
    @Expose
    public Date data_ora_cancellazione;

    @Column
    @Expose
    public String note;

    @Column(notNull = true)
    public boolean modificato;

    @Column(notNull = true)
    @Expose
    public boolean riapposizione;

    @Column
    @Expose
    public String campo_collegato;

    @Column
    @Expose
    public String posizione;

    @Column
    @Expose
    public Integer riga;

    @Column
    @Expose
    public Integer colonna;

    @Column
    @Expose
    public Integer tipo;

    @Expose
    public List<String> photos = new ArrayList<>();


    /**
     * Returns the id alone, which is null while no id has been assigned.
     */
    @Override
    public String toString() {
        return this.punto_erogazione_id;
    }

    /**
     * Finds the census configuration for the reading's ente_id and fornitura, takes the value
     * JavaHelper.get returns for the lettura and the name in cfg.campo_collegamento, and stores
     * its text form; a null value clears campo_collegato rather than keeping an earlier one.
     */
    public void setCampoCollegato(Lettura lettura) {

        ConfigurazioneCensimentoPrese cfg = PreseDAO.getConfgurazioneByEnteAndFornitura(lettura.ente_id, lettura.fornitura);
        Object collegato = JavaHelper.get(lettura, cfg.campo_collegamento);
        if (collegato != null) {
            this.campo_collegato = collegato.toString();
        } else {
            this.campo_collegato = null;
        }
    }

    /**
     * Ritorna il path delle foto del punto di erogazione corrente
     * @return path della cartella foto
     */
    public String getPhotosFolderName() {

        String ep =  punto_erogazione_id;
        if (ep == null) {
            ep = "new_erogazione";
        }

        // The folder nests inside the parent PuntoPresa's folder: with punto_presa_id "P1" and id
        // "E1" the result is STORAGE_PHOTOS_DIR/P1/E1, and with no id yet it is
        // STORAGE_PHOTOS_DIR/P1/new_erogazione.
        return String.format("%s/%s/%s",  AppConsts.STORAGE_PHOTOS_DIR, punto_presa_id, ep);
    }

}
