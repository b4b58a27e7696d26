/*
 * Describes a meter model row in the table contatore, read from JSON through the @Expose fields
 * and saved by ActiveAndroid.
 */
package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(id = "id", name = "contatore")
public class Contatore extends Model {
    /**
     * The Java field id is read from the JSON key "id" but saved in column contatore_id, whose
     * UNIQUE constraint rejects a second row with the same value.
     */
    @Expose
    @Column(name = "contatore_id", notNull = true, unique = true)
    public int id;

    @Expose
    @Column(name = "marca")
    public String marca;

    @Expose
    @Column(name = "modello")
    public String modello;

    /**
     * The declared length is only part of the column type; SQLite does not cut longer strings.
     */
    @Expose
    @Column(length = 2, name = "separatore")
    public String separatore;

    @Expose
    @Column(name = "numero_voci")
    public int numero_voci;

    @Expose
    @Column(name = "nota")
    public int nota;

    @Expose
    @Column(name = "num_obbligo_voci")
    public int num_obbligo_voci;

    @Expose
    @Column(name = "num_obbligo_note")
    public int num_obbligo_note;

    @Expose
    @Column(length = 10, name = "codice_identificativo")
    public String codice_identificativo;

    @Expose
    @Column(name = "foto")
    public int foto;

    @Expose
    @Column(name = "codice_batteria")
    public String codice_batteria;
}
