package it.fenletec.gea5.db.entities;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A photo taken for a reading (or an extra reading, whose lettura_extra_id goes in lettura_id).
 * foto_id, set from the clock when the photo is taken, is the key column. indice_foto is the slot:
 * 1..6 for foto_1..foto_6, 999 for the certificate photo. inviato stays 0 until the photo is sent.
 */
@Table(name = "letture_foto", id = "foto_id")
public class LetturaFoto extends Model {
    @Column(name = "foto_id")
    public long foto_id;

    @Column(name = "lettura_id")
    public int lettura_id;

    @Column(name = "indice_foto")
    public int indice_foto;

    @Column(name = "nome_file")
    public String nome_file;

    @Column(name = "percorso_file")
    public String percorso_file;

    @Column(name = "inviato")
    public int inviato;
}
