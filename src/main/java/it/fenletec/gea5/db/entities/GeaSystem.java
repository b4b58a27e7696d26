package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * Questa entità conterrà informazioni dinamiche necessarie al funzionamento del applicativo
 */
@Table(id = "system_id", name = "system")
public class GeaSystem extends Model {
    @Expose @Column(name = "system_id", notNull = true) public int system_id;

    /**
     * Specifica la modalità di utilizzo gestione presenze della applicazione.
     * 0 = senza gestione presenze (sono sempre tutti presenti)
     * 1 = gestione presenze standard
     * 2 = qualsiasi button che generi dati viene marcato per passaggio di presenza
     */
    @Expose @Column(name = "presenze")                 public int presenze;

    /**
     * Google Maps Key or null
     */
    @Expose @Column        public String google_maps_key;


    /**
     * Bool:    Se impostato a true allora i censimenti delle prese di acqua sono attivi, altrimenti no
     */
    @Expose @Column        public int censimento_prese_acqua;


    /**
     * Bool:    Se impostato a true allora i censimenti delle prese di gas sono attivi, altrimenti no
     */
    @Expose @Column        public int censimento_prese_gas;

    /**
     * Intero:    Secondi di aggiornamento del GPS
     */
    @Expose @Column        public int intervallo_aggiornamento_gps;
}
