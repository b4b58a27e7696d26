/*
 * Builds an editable form from the field list in a Form's config_xml when the view is created, and
 * reads and writes the answers as Attivita rows keyed by the entity table, the external entity id
 * and the field name. newInstance packs the arguments, onCreate reads the entity id and class
 * back, and onCreateView parses the XML, inflates a title and an input per field, and fills each
 * input with its stored answer. The fields list built there is shared by validateData and
 * saveCurrentFragment, so both work only after the view has been created. setExternalEntityId
 * replaces the id used by later lookups and saves.
 */
package it.fenletec.gea5.activities.form;

import android.os.Bundle;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import it.fenletec.gea5.R;
import it.fenletec.gea5.db.AttivitaDAO;
import it.fenletec.gea5.db.entities.Attivita;
import it.fenletec.gea5.db.entities.Form;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A form built from Form.config_xml for one entity (punto presa or punto erogazione). The answers
 * are Attivita rows of that entity: entita_tipo = the entity's table, entita_id = its external id,
 * act_name = the field name, act_value = the answer.
 * <p>
 * config_xml lists the fields in order:
 * {@code <form><field name="materiale" label="Materiale" type="string" required="true"/>
 * <field name="profondita" label="Profondità" type="int"/></form>}
 * (type "int" or "string"; required defaults to false).
 */
public class FormFragment extends Fragment {

    private static final String ARG_EXTERNAL_ENTITY_ID = "externalEntityId";
    private static final String ARG_ENTITY_CLASS = "entityClass";
    private static final String ARG_FORM_ID = "formId";
    private static final String ARG_READ_ONLY = "readOnly";

    /**
     * One parsed field; input is set only when onCreateView inflates its EditText.
     */
    private static class FormField {
        String name;
        String label;
        String type;
        boolean required;
        EditText input;
    }

    /**
     * Rebuilt in onCreateView in XML order, which saveCurrentFragment turns into activity_number.
     */
    private final List<FormField> fields = new ArrayList<>();
    private String externalEntityId;
    private Class<? extends Model> entityClass;

    /**
     * entityClass goes into the Bundle as a Serializable, since Class implements Serializable;
     * formId is read again on each onCreateView.
     */
    public static FormFragment newInstance(Long entityId, String externalEntityId, Class<? extends Model> entityClass,
                                           int enteId, Long formId, boolean readOnly) {
        FormFragment fragment = new FormFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EXTERNAL_ENTITY_ID, externalEntityId);
        args.putSerializable(ARG_ENTITY_CLASS, entityClass);
        args.putLong(ARG_FORM_ID, formId);
        args.putBoolean(ARG_READ_ONLY, readOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        externalEntityId = args.getString(ARG_EXTERNAL_ENTITY_ID);
        entityClass = (Class<? extends Model>) args.getSerializable(ARG_ENTITY_CLASS);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_form, container, false);
        Form form = Form.load(Form.class, requireArguments().getLong(ARG_FORM_ID));
        boolean readOnly = requireArguments().getBoolean(ARG_READ_ONLY);

        // Clearing first keeps a recreated view from doubling the fields.
        fields.clear();
        for (FormField field : parse(form.config_xml)) {
            TextView title = (TextView) inflater.inflate(R.layout.textview_title, view, false);
            // A required field's title gets a trailing star, e.g. "Materiale *".
            title.setText(field.required ? field.label + " *" : field.label);
            view.addView(title);

            // "int" picks the numeric input layout; any other type, including the default
            // "string", picks the text one.
            field.input = (EditText) inflater.inflate("int".equals(field.type)
                    ? R.layout.edittextview_value_int : R.layout.edittextview_value_string, view, false);
            // An entity already saved shows its stored answers.
            Attivita stored = getStored(field);
            if (stored != null)
                field.input.setText(stored.act_value);
            // A read-only form still shows the stored answers but cannot be edited.
            field.input.setEnabled(!readOnly);
            view.addView(field.input);
            fields.add(field);
        }
        return view;
    }

    public void setExternalEntityId(String externalEntityId) {
        this.externalEntityId = externalEntityId;
    }

    /**
     * Stores each answer that is new or changed, marked as not sent.
     */
    public void saveCurrentFragment() {
        // An index loop rather than for-each, because the position becomes activity_number.
        for (int i = 0; i < fields.size(); i++) {
            FormField field = fields.get(i);
            // Surrounding spaces are dropped, and a blank input counts as no answer (null).
            String value = field.input.getText().toString().trim();
            if (value.isEmpty())
                value = null;

            Attivita attivita = getStored(field);
            // A field with no row and no answer creates nothing; a new row gets a random uuid and
            // its identity fields only once.
            if (attivita == null) {
                if (value == null)
                    continue;
                attivita = new Attivita();
                attivita.uuid = UUID.randomUUID().toString();
                attivita.entita_tipo = Cache.getTableInfo(entityClass).getTableName();
                attivita.entita_id = externalEntityId;
                attivita.act_name = field.name;
            } else if (Objects.equals(attivita.act_value, value)) {
                continue;
            }
            // For a stored row whose answer was blanked, value is null here, so the row is kept
            // with a null act_value and marked not sent.
            attivita.act_type = field.type;
            attivita.act_description = field.label;
            // Positions are 1-based: the second field in the XML gets activity_number 2.
            attivita.activity_number = i + 1;
            attivita.act_value = value;
            attivita.inviato = false;
            attivita.data_ora = new Date();
            attivita.save();
        }
    }

    /**
     * False when a required answer is missing; each such field shows its error.
     */
    public boolean validateData() {
        // Every field is checked rather than stopping at the first miss, so all missing required
        // fields show their error at once.
        boolean valid = true;
        for (FormField field : fields) {
            if (field.required && field.input.getText().toString().trim().isEmpty()) {
                field.input.setError("Questo campo è obbligatorio.");
                valid = false;
            }
        }
        return valid;
    }

    private Attivita getStored(FormField field) {
        // Without an external id there are no answers to look up, so every field counts as new.
        if (externalEntityId == null)
            return null;
        return AttivitaDAO.getByEntityAndName(entityClass, externalEntityId, field.name);
    }

    /**
     * Reads every field element wherever it sits in the document; other tags are skipped.
     */
    private static List<FormField> parse(String configXml) {
        List<FormField> result = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(configXml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "field".equals(parser.getName())) {
                    FormField field = new FormField();
                    field.name = parser.getAttributeValue(null, "name");
                    field.label = parser.getAttributeValue(null, "label");
                    // A missing label falls back to the name, a missing type to "string", and
                    // required is true only for the exact text "true".
                    if (field.label == null)
                        field.label = field.name;
                    field.type = parser.getAttributeValue(null, "type");
                    if (field.type == null)
                        field.type = "string";
                    field.required = "true".equals(parser.getAttributeValue(null, "required"));
                    result.add(field);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // Malformed XML becomes an unchecked IllegalArgumentException, so onCreateView fails
            // rather than showing the fields parsed before the error.
            throw new IllegalArgumentException("Form non valido", e);
        }
        return result;
    }
}
