package it.fenletec.gea5.db;

import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Ente;
import it.fenletec.gea5.db.entities.Lettura;

/** Rows the database tests store through the entities' own save(). */
final class DbTestData {
    private DbTestData() {}

    static Ente ente(int id, String descrizione) {
        Ente ente = new Ente();
        ente.ente_id = id;
        ente.ente_descrizione = descrizione;
        ente.save();
        return ente;
    }

    static Appalto appalto(int id, int enteId) {
        Appalto appalto = new Appalto();
        appalto.appalto_id = id;
        appalto.ente_id = enteId;
        appalto.fornitura = "G";
        appalto.periodicita = "M";
        appalto.pattern_in = "";
        appalto.pattern_out = "";
        appalto.save();
        return appalto;
    }

    static Lettura lettura(int id, String stato, int sequenza, int enteId, int appaltoId) {
        Lettura lettura = new Lettura();
        lettura.lettura_id = id;
        lettura.stato = stato;
        lettura.sequenza = sequenza;
        lettura.ente_id = enteId;
        lettura.appalto_id = appaltoId;
        lettura.matricola = "M" + id;
        lettura.save();
        return lettura;
    }
}
