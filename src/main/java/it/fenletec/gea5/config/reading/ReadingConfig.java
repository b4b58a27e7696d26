package it.fenletec.gea5.config.reading;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Configurazione;
import it.fenletec.gea5.db.entities.Lettura;

/**
 * The reading screen's layout for an appalto: its views in order, read from the config_xml of the
 * Configurazione of the reading's ente and appalto (the one of its lavorazione when there are
 * several). Each child element of the root is one view: its name is the kind (Lettura,
 * Segnalazioni, Censimento, Act, Printer) and its attributes set the view's public fields of the
 * same name, e.g.
 * <pre>
 * &lt;ReadingConfig&gt;
 *   &lt;Lettura Label="Lettura"/&gt;
 *   &lt;Segnalazioni Label="Segnalazione" FieldName="segn1"/&gt;
 *   &lt;Censimento Label="Matricola nuova" FieldName="matricola_nuova" IsRequired="true"/&gt;
 *   &lt;Act Label="Locazione" FieldName="locazione" FieldOrder="1"/&gt;
 *   &lt;Printer Label="Stampa" PrintContent="{pdr} {matricola}"/&gt;
 * &lt;/ReadingConfig&gt;
 * </pre>
 * Unknown kinds and attributes are skipped.
 */
public class ReadingConfig {
    public List<ReadingConfigView> views = new ArrayList<>();

    /** False when no configuration (or no config_xml) was found and the default views are used. */
    public boolean fromConfigurazione;

    /** Lettura and Segnalazioni (segn1): the views used when the appalto has no configuration. */
    public static ReadingConfig getDefault() {
        ReadingConfig config = new ReadingConfig();
        config.views.add(new ReadingConfigViewLettura());
        ReadingConfigViewSegnalazioni segnalazioni = new ReadingConfigViewSegnalazioni();
        segnalazioni.FieldName = "segn1";
        config.views.add(segnalazioni);
        return config;
    }

    public static ReadingConfig load(Lettura lettura) {
        Configurazione found = null;
        for (Configurazione c : ReadingsDAO.getConfigurationForEntity(lettura.ente_id, lettura.appalto_id)) {
            if (c.config_xml == null || c.config_xml.trim().isEmpty())
                continue;
            if (found == null || c.lavorazione_id == lettura.lavorazione_id)
                found = c;
        }
        if (found != null) {
            try {
                ReadingConfig config = parse(found.config_xml);
                config.fromConfigurazione = true;
                return config;
            } catch (Exception e) {
                android.util.Log.e("ReadingConfig", "config_xml " + found.configurazione_id, e);
            }
        }
        return getDefault();
    }

    public static ReadingConfig parse(String xml) throws Exception {
        ReadingConfig config = new ReadingConfig();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event != XmlPullParser.START_TAG || parser.getDepth() != 2)
                continue;
            ReadingConfigView view = newView(parser.getName());
            if (view == null)
                continue;
            for (int i = 0; i < parser.getAttributeCount(); i++)
                setField(view, parser.getAttributeName(i), parser.getAttributeValue(i));
            config.views.add(view);
        }
        return config;
    }

    private static ReadingConfigView newView(String kind) {
        switch (kind) {
            case "Lettura": return new ReadingConfigViewLettura();
            case "Segnalazioni": return new ReadingConfigViewSegnalazioni();
            case "Censimento": return new ReadingConfigViewCensimento();
            case "Act": return new ReadingConfigViewAct();
            case "Printer": return new ReadingConfigViewPrinter();
            default: return null;
        }
    }

    private static void setField(ReadingConfigView view, String name, String value) {
        try {
            Field field = view.getClass().getField(name);
            if (field.getType() == int.class)
                field.setInt(view, Integer.parseInt(value.trim()));
            else if (field.getType() == boolean.class)
                field.setBoolean(view, "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
            else if (field.getType() == String.class)
                field.set(view, value);
        } catch (NoSuchFieldException | NumberFormatException | IllegalAccessException e) {
            // not a field of this kind of view
        }
    }
}
