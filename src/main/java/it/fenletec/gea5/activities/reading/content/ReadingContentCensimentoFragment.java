/*
 * Builds one survey field's input, loads the field's value into it and writes the entered text
 * back into the object. The fragment takes the Lettura from ReadingContext.letture at its argument
 * index, builds the widget with createView and, on saveCurrentFragment, reads the visible input
 * with readValue and sets the field through reflection with writeValue before saving the reading.
 * The static helpers keep no references to the inputs. createView makes exactly one child of the
 * container visible (a spinner of Choice items, or one of four text boxes), and getInput finds it
 * again by that visibility. Values travel as text: an empty text is written to a numeric field as
 * 0, and an Integer 0 is read back as empty.
 */
package it.fenletec.gea5.activities.reading.content;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.ReadingLetturaFragment;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.reading.ReadingComboItem;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.common.reading.ReadingFieldProperties;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.Locazione;

/**
 * Edits one survey field (config.FieldName) of the reading at letturaIdx in ReadingContext.letture
 * (layout fragment_reading_content_censimento): a combo of catalogues, locations or fixed codes
 * when the field has them (ReadingHelper.getFieldProperties), else a text box. The static helpers
 * build and read the same widget for the content fragment and the extra reading.
 */
public class ReadingContentCensimentoFragment extends ReadingLetturaFragment {
    /**
     * Key of the serialized config, kept in the same arguments Bundle that withLetturaIdx creates.
     */
    private static final String ARG_CONFIG = "p_config";

    private Lettura lettura;
    private ReadingConfigViewCensimento config;
    private View fieldView;

    public static ReadingContentCensimentoFragment newInstance(int letturaIdx, ReadingConfigViewCensimento config) {
        ReadingContentCensimentoFragment fragment = withLetturaIdx(new ReadingContentCensimentoFragment(), letturaIdx);
        // requireArguments() works here only because withLetturaIdx has already set the Bundle;
        // both values travel in it.
        fragment.requireArguments().putSerializable(ARG_CONFIG, config);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The Lettura is the shared object held in ReadingContext.letture, so what
        // saveCurrentFragment writes is also seen by any other screen holding that list.
        lettura = ReadingContext.letture.get(getLetturaIdx());
        config = (ReadingConfigViewCensimento) requireArguments().getSerializable(ARG_CONFIG);
        fieldView = createView(inflater, container, config, lettura, lettura.ente_id, accOf(lettura.acc_nuova, lettura.acc));
        return fieldView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View input = getInput(view);
        // Only a text box takes the keyboard; a combo is left without focus.
        if (config.IsFocusRequested && input instanceof EditText)
            UIHelper.focusAndKeyboard(requireActivity(), (EditText) input);
    }

    /** Writes the value into the reading and stores it. */
    public void saveCurrentFragment() {
        // Before onCreateView has run there is no widget to read, so nothing is written or saved.
        if (fieldView == null)
            return;
        writeValue(lettura, config, readValue(fieldView));
        lettura.save();
    }

    // ---- the survey widget, shared with the content fragment and the extra reading ----

    static String accOf(String accNuova, String acc) {
        // The new acc wins when it has text: accOf("", "A1") gives "A1", and accOf(null, null)
        // gives "".
        return !JavaHelper.isNullOrEmpty(accNuova) ? accNuova : (acc == null ? "" : acc);
    }

    /** One choice of a combo: the stored code and the text shown. */
    static class Choice {
        final String code;
        final String text;

        Choice(String code, String text) {
            this.code = code;
            this.text = text;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows toString(), so the combo lists the text while code is what
            // readValue returns.
            return text;
        }
    }

    /** The choices of the field, or null when it is a free text field. */
    static List<Choice> getChoices(Context context, String fieldName, int enteId, String acc) {
        // The sources are tried in order, and the first that applies gives the list: a catalogue
        // category, then locations, then fixed combo items.
        ReadingFieldProperties props = ReadingHelper.getFieldProperties(context, fieldName);
        List<Choice> choices = new ArrayList<>();
        if (!JavaHelper.isNullOrEmpty(props.CataloghiCategoria)) {
            for (Catalogo item : ReadingDataCache.getCataloghiForSpinner(enteId, props.CataloghiCategoria))
                choices.add(new Choice(String.valueOf(item.catalogo_id), item.descrizione));
        } else if (props.IsLocazione) {
            for (Locazione item : ReadingDataCache.getLocazioniForSpinner(enteId, acc))
                choices.add(new Choice(String.valueOf(item.locazione_id), item.descrizione));
        } else if (props.ComboItems != null) {
            for (ReadingComboItem item : props.ComboItems)
                choices.add(new Choice(item.Code, context.getString(item.DescriptionResId)));
        } else {
            // A null list is what makes createView fall back to a text box.
            return null;
        }
        // The blank choice at index 0 lets the reader pick "no value", whose code "" writeValue
        // turns into 0 or an empty text.
        choices.add(0, new Choice("", ""));
        return choices;
    }

    /** The field's value as text; an empty text or 0 counts as no value. */
    static String getValue(Object target, String fieldName) {
        // An unset field name, such as a missing FieldNameDefault, gives "" so createView's
        // fallback lookup does nothing.
        if (JavaHelper.isNullOrEmpty(fieldName))
            return "";
        Object value = JavaHelper.get(target, fieldName);
        // Only an Integer 0 counts as empty, so an id of 0 selects the blank choice; a long or
        // double 0 comes back as "0".
        if (value == null || (value instanceof Integer && (Integer) value == 0))
            return "";
        return value.toString();
    }

    /** Inflates fragment_reading_content_censimento for the field, filled with its value (or its default's). */
    static View createView(LayoutInflater inflater, ViewGroup parent, ReadingConfigViewCensimento config, Object target, int enteId, String acc) {
        View view = inflater.inflate(R.layout.fragment_reading_content_censimento, parent, false);
        Context context = inflater.getContext();
        TextView label = view.findViewById(R.id.contentReadLabel);
        label.setText(!JavaHelper.isNullOrEmpty(config.Label) ? config.Label : getFieldLabel(context, config.FieldName));

        String value = getValue(target, config.FieldName);
        // The default field is read only when the field itself is empty, so a stored value always
        // takes precedence over the default.
        if (value.isEmpty())
            value = getValue(target, config.FieldNameDefault);

        List<Choice> choices = getChoices(context, config.FieldName, enteId, acc);
        if (choices != null) {
            Spinner combo = view.findViewById(R.id.contentReadCensimentoCombo);
            ArrayAdapter<Choice> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, choices);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            combo.setAdapter(adapter);
            // The loop does not stop at the first match, so the last matching code is selected;
            // with no match the spinner keeps its first item, the blank one.
            for (int i = 0; i < choices.size(); i++)
                if (choices.get(i).code.equals(value))
                    combo.setSelection(i);
            combo.setVisibility(View.VISIBLE);
        } else {
            // The layout holds one EditText per input kind, all hidden; showing only the chosen
            // one is what getInput relies on.
            EditText text = view.findViewById(getTextId(target, config.FieldName));
            text.setText(value);
            text.setVisibility(View.VISIBLE);
        }
        return view;
    }

    private static int getTextId(Object target, String fieldName) {
        Class<?> type = fieldType(target, fieldName);
        // Chosen by the Java type of the target's public field: int or long gives the integer box,
        // double the decimal box, a name starting with "nota", "note" or "ubicazione" the
        // multiline box, anything else the plain one.
        if (type == int.class || type == long.class)
            return R.id.contentReadCensimentoTextInteger;
        if (type == double.class)
            return R.id.contentReadCensimentoTextDecimal;
        if (fieldName != null && (fieldName.startsWith("nota") || fieldName.startsWith("note") || fieldName.startsWith("ubicazione")))
            return R.id.contentReadCensimentoTextMultiline;
        return R.id.contentReadCensimentoTextPlain;
    }

    private static Class<?> fieldType(Object target, String fieldName) {
        try {
            // getField sees public fields only; a missing field or a null target or name is
            // treated as a String field, which gives the plain box.
            return target.getClass().getField(fieldName).getType();
        } catch (NoSuchFieldException | NullPointerException e) {
            return String.class;
        }
    }

    /** The label string named lettura_&lt;field&gt; (e.g. lettura_matricola_nuova), or the field name. */
    static String getFieldLabel(Context context, String fieldName) {
        if (fieldName == null)
            return "";
        // getIdentifier returns 0 when no string of that name exists, and the raw field name is
        // shown instead.
        int id = context.getResources().getIdentifier("lettura_" + fieldName, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : fieldName;
    }

    /** The visible input of a widget made by createView. */
    static View getInput(View view) {
        ViewGroup container = view.findViewById(R.id.contentReadCensimentoContainer);
        // The first visible child is the input; null when none is visible.
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i).getVisibility() == View.VISIBLE)
                return container.getChildAt(i);
        return null;
    }

    /** The value entered: the code of the chosen item or the trimmed text ("" when none). */
    static String readValue(View view) {
        View input = getInput(view);
        if (input instanceof Spinner) {
            Object item = ((Spinner) input).getSelectedItem();
            // The cast holds because createView fills the spinner with Choice items.
            return item == null ? "" : ((Choice) item).code;
        }
        return input == null ? "" : ((EditText) input).getText().toString().trim();
    }

    /**
     * Writes the value into the field (an int field takes 0 for no value). A value equal to the
     * default field's is not written when ignoreIfEqualsDefault is set.
     */
    static void writeValue(Object target, ReadingConfigViewCensimento config, String value) {
        if (JavaHelper.isNullOrEmpty(config.FieldName))
            return;
        // With ignoreIfEqualsDefault set, a value equal to the default field's (for example both
        // "X") leaves the field untouched, so it keeps whatever it held.
        if (config.ignoreIfEqualsDefault && !JavaHelper.isNullOrEmpty(config.FieldNameDefault)
                && value.equals(getValue(target, config.FieldNameDefault)))
            return;
        try {
            Field field = target.getClass().getField(config.FieldName);
            // An empty value becomes 0 for int, long and double fields; a double accepts a decimal
            // comma, so "12,5" is stored as 12.5. A text that does not parse throws
            // NumberFormatException to the caller.
            if (field.getType() == int.class)
                field.setInt(target, value.isEmpty() ? 0 : Integer.parseInt(value));
            else if (field.getType() == long.class)
                field.setLong(target, value.isEmpty() ? 0 : Long.parseLong(value));
            else if (field.getType() == double.class)
                field.setDouble(target, value.isEmpty() ? 0 : Double.parseDouble(value.replace(',', '.')));
            else
                field.set(target, value);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Reflection failures are turned into an unchecked exception naming the field.
            throw new IllegalArgumentException("Campo " + config.FieldName, e);
        }
    }
}
