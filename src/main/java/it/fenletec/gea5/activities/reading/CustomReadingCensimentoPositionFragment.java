/*
 * Shows the reading's current position text and a set of radio groups, number fields and
 * checkboxes from which a new position text is built. Every change in any of them calls update,
 * which shows or hides the battery-only controls and previews the text from getPositionText.
 * saveCurrentFragment builds the same text and stores it in ubicazione_nuova of the reading taken
 * from ReadingContext.letture at letturaIdx, which onViewCreated must have loaded first.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.entities.Lettura;

/**
 * Edits the meter's position detail of the reading at letturaIdx (appalti with
 * censimento_dettaglio_ubicazione): where the meter is (ground, pozzetto, battery), for a battery
 * its orientation, side of the comb, meter number and sequence, and whether it is alone in its
 * niche or pozzetto. The choices are written, in words, into ubicazione_nuova.
 */
public class CustomReadingCensimentoPositionFragment extends ReadingLetturaFragment {
    /**
     * Joins the parts of the position text.
     */
    private static final String SEPARATOR = " - ";

    /**
     * Taken from ReadingContext.letture at view creation; null until then.
     */
    private Lettura lettura;
    private RadioGroup position, detail, pettine;
    private EditText counterNumber, sequenceNumber;
    private CheckBox singleNicchia, singlePozzetto;
    private TextView newValue;

    public static CustomReadingCensimentoPositionFragment newInstance(int letturaIdx) {
        return withLetturaIdx(new CustomReadingCensimentoPositionFragment(), letturaIdx);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reading_censimento_veritas, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The index given through withLetturaIdx picks the reading, so ReadingContext.letture must
        // already hold an entry at that index.
        lettura = ReadingContext.letture.get(getLetturaIdx());
        position = view.findViewById(R.id.radio_position);
        detail = view.findViewById(R.id.radio_position_detail);
        pettine = view.findViewById(R.id.radio_pettine);
        counterNumber = view.findViewById(R.id.edit_position_counter_number);
        sequenceNumber = view.findViewById(R.id.edit_sequence_number);
        singleNicchia = view.findViewById(R.id.check_single_nicchia);
        singlePozzetto = view.findViewById(R.id.check_single_pozzetto);
        newValue = view.findViewById(R.id.position_new_value);
        ((TextView) view.findViewById(R.id.position_actual_value)).setText(
                lettura.ubicazione_nuova != null && !lettura.ubicazione_nuova.isEmpty() ? lettura.ubicazione_nuova : lettura.ubicazione);

        // The radio groups, the checkboxes and both number fields share one update, so the preview
        // follows every change.
        RadioGroup.OnCheckedChangeListener groupListener = (group, checkedId) -> update();
        position.setOnCheckedChangeListener(groupListener);
        detail.setOnCheckedChangeListener(groupListener);
        pettine.setOnCheckedChangeListener(groupListener);
        CompoundButton.OnCheckedChangeListener checkListener = (button, checked) -> update();
        singleNicchia.setOnCheckedChangeListener(checkListener);
        singlePozzetto.setOnCheckedChangeListener(checkListener);
        // Only afterTextChanged does anything; getPositionText reads the edited text back itself.
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { update(); }
        };
        counterNumber.addTextChangedListener(watcher);
        sequenceNumber.addTextChangedListener(watcher);
        // Runs once on the initial state, so the battery controls start hidden unless battery is
        // already checked.
        update();
    }

    /** The battery details apply only to a meter in a battery. */
    private void update() {
        // Hidden battery fields keep their values; getPositionText ignores them unless battery is
        // chosen.
        boolean battery = position.getCheckedRadioButtonId() == R.id.radio_position_battery;
        int visibility = battery ? View.VISIBLE : View.GONE;
        detail.setVisibility(visibility);
        pettine.setVisibility(visibility);
        counterNumber.setVisibility(visibility);
        sequenceNumber.setVisibility(visibility);
        newValue.setText(getPositionText());
    }

    /** The position in words, e.g. "Batteria - Orizzontale - Sinistra - Contatore 3 - Sequenza 12". */
    String getPositionText() {
        List<String> parts = new ArrayList<>();
        // A part is added only when chosen, so gaps leave no empty segments: pozzetto with both
        // checkboxes ticked gives three parts joined by " - ".
        int checked = position.getCheckedRadioButtonId();
        if (checked == R.id.radio_position_ground)
            parts.add(getString(R.string.posizione_terra));
        else if (checked == R.id.radio_position_pozz)
            parts.add(getString(R.string.posizione_pozzetto));
        else if (checked == R.id.radio_position_battery) {
            parts.add(getString(R.string.posizione_batteria));
            // Orientation and comb side are optional; with neither checked, the battery text is
            // the battery label plus any numbers.
            if (detail.getCheckedRadioButtonId() == R.id.radio_position_detail_horiz)
                parts.add(getString(R.string.position_horizontal));
            else if (detail.getCheckedRadioButtonId() == R.id.radio_position_detail_vert)
                parts.add(getString(R.string.position_vertical));
            if (pettine.getCheckedRadioButtonId() == R.id.radio_pettine_sx)
                parts.add(getString(R.string.position_pettine) + " " + getString(R.string.left));
            else if (pettine.getCheckedRadioButtonId() == R.id.radio_pettine_dx)
                parts.add(getString(R.string.position_pettine) + " " + getString(R.string.right));
            // The numbers are trimmed and added with their labels; a blank field adds nothing.
            String counter = counterNumber.getText().toString().trim();
            if (!counter.isEmpty())
                parts.add(getString(R.string.censimento_posizione_contatore) + " " + counter);
            String sequence = sequenceNumber.getText().toString().trim();
            if (!sequence.isEmpty())
                parts.add(getString(R.string.censimento_sequenza) + " " + sequence);
        }
        // The niche and pozzetto flags are added whatever the position, even when no position is
        // chosen.
        if (singleNicchia.isChecked())
            parts.add(getString(R.string.contatore_singolo_nicchia));
        if (singlePozzetto.isChecked())
            parts.add(getString(R.string.contatore_singolo_pozzetto));
        // With nothing chosen the parts list is empty and the result is "".
        return String.join(SEPARATOR, parts);
    }

    /** Stores the position chosen in ubicazione_nuova; with nothing chosen the reading is left as it is. */
    public void saveCurrentFragment() {
        // Null until onViewCreated has run.
        if (lettura == null)
            return;
        String text = getPositionText();
        // An empty text means nothing was chosen, so the stored position is kept rather than
        // blanked.
        if (text.isEmpty())
            return;
        lettura.ubicazione_nuova = text;
        lettura.save();
    }
}
