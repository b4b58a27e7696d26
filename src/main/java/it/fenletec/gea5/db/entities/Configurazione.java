package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

/**
 * configurazione_id names both the Model id column and the column of the configurazione_id field.
 */
@Table(id = "configurazione_id", name = "configurazioni")
public class Configurazione extends Model {
    @Expose
    @Column(name = "configurazione_id", notNull = true)
    public int configurazione_id;               // identificativo della configurazione

    @Expose
    @Column(name = "ente_id")
    public int ente_id;                         // identificativo dell' ente

    @Expose
    @Column(name = "lavorazione_id")
    public int lavorazione_id;           // identificativo della lavorazione

    @Expose
    @Column(name = "indice_file")
    public int indice_file;                     // indice del file letture da utilizzare

    @Expose
    @Column(name = "sede_id")
    public int sede_id;                         // identificativo della sede

    @Expose
    @Column(name = "appalto_id")
    public int appalto_id;                      // identificativo appalto

    @Expose
    @Column(name = "periodicita")                // periodicita' della lavorazione
    public String periodicita;

    /**
     * This flag is a String, not a boolean, so any check on it compares text.
     */
    @Expose
    @Column(name = "stato_contatore")
    public String stato_contatore;              // informa sull'obbligatorieta' di selezionare lo stato del contatore prima di salvare una lettura

    @Expose
    @Column(name = "print_label")
    public String print_label;  // quali etichette mostrare quando il letturista cambia utenza durante l'inserimento manuale di una lettura

    @Expose
    @Column(name = "print_label_close")
    public String print_label_close;  // quali etichette mostrare quando il letturista chiude un'utenza durante l'inserimento manuale di una lettura

    @Expose
    @Column(name = "flag_correttore")
    public int flag_correttore;                 // stabilisce se in scrittura bisogna rispedire il campo correttore

    @Expose
    @Column(name = "fornitura")
    public String fornitura;                    // indica se la fornitura e' acqua, gas, etc

    @Expose
    @Column(name = "modalita_preavviso")
    public int modalita_preavviso;              // indica la modalita' di craetura del preavviso per la singola lavorazione

    /**
     * The XML is kept as one raw string, and nothing in this class parses it.
     */
    @Expose
    @Column(name = "config_xml")
    public String config_xml;
}
