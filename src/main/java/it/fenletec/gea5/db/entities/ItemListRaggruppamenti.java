package it.fenletec.gea5.db.entities;

/**
 * One group row of the navigation lists (ente, comune, indirizzo, civico, zona, lavorazione) with
 * the reading counts of the group. padre is the enclosing group (may be ""), codice the key used
 * to filter by the group, descrizione the text shown.
 */
public class ItemListRaggruppamenti {
    public String padre;
    public String codice;
    public String descrizione;
    public String comune;
    public int totali;
    public int letture;
    public int impossibili;
    public int ordine_vie;
    public int ordine_utenti;
    public int letture_acc_a;
    public int letture_acc_n;
    public int letture_acc_p;

    public ItemListRaggruppamenti(String padre, String codice, String descrizione, int totali, int letture,
                                  int impossibili, int ordine_vie, int ordine_utenti) {
        this.padre = padre;
        this.codice = codice;
        this.descrizione = descrizione;
        this.totali = totali;
        this.letture = letture;
        this.impossibili = impossibili;
        this.ordine_vie = ordine_vie;
        this.ordine_utenti = ordine_utenti;
    }

    public ItemListRaggruppamenti(String padre, String codice, String descrizione, int totali, int letture,
                                  int impossibili, int ordine_vie, int ordine_utenti,
                                  int letture_acc_a, int letture_acc_n, int letture_acc_p) {
        this(padre, codice, descrizione, totali, letture, impossibili, ordine_vie, ordine_utenti);
        this.letture_acc_a = letture_acc_a;
        this.letture_acc_n = letture_acc_n;
        this.letture_acc_p = letture_acc_p;
    }
}
