/*
 * Shows and edits one reading of ReadingActivity's pager, from the reading's configured views down
 * to storing it as done. bind() rebuilds the detail container from ReadingConfig.load(lettura) and
 * fills parallel lists (value boxes, segnalazione sections, survey configs and views, activity
 * sections), which currentValues, validate and applyValues walk in the same order. The snapshot
 * taken by bind and store is compared with currentValues to detect unsaved data. Saving runs
 * validate, then applyValues, then starts ReadingSummaryActivity from the activity; its result
 * comes back through onActivityResult, and store() then writes the reading, broadcasts the change
 * and locks the page. ReadingContext.currentContentFragment, currentLetturaIdx and config are
 * shared with the activity and set by makeCurrent and bind.
 */
package it.fenletec.gea5.activities.reading.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.map.MapActivity;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.activities.reading.ReadingContentPageAdapter;
import it.fenletec.gea5.activities.reading.ReadingLetturaFragment;
import it.fenletec.gea5.activities.reading.ReadingSummaryActivity;
import it.fenletec.gea5.activities.reading.camera.CameraActivity;
import it.fenletec.gea5.activities.reading.camera.PhotoPreviewActivity;
import it.fenletec.gea5.activities.reading.defalchi.DefalchiActivity;
import it.fenletec.gea5.activities.reading.printer.PrinterActivity;
import it.fenletec.gea5.activities.reading.printer.PrinterActivity2;
import it.fenletec.gea5.activities.reading.signature.SignatureActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfig;
import it.fenletec.gea5.config.reading.ReadingConfigView;
import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigViewLettura;
import it.fenletec.gea5.config.reading.ReadingConfigViewPrinter;
import it.fenletec.gea5.config.reading.ReadingConfigViewSegnalazioni;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.Appalto;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFirma;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.LetturaRilevazione;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.Segnalazione;
import it.fenletec.gea5.db.entities.SottoSegnalazione;
import it.fenletec.gea5.db.entities.TipoRilevazione;

/**
 * Shows and edits one reading of ReadingActivity's pager (layout fragment_reading_content): a
 * header with the customer, then one section per view of the appalto's reading configuration
 * (values of the rilevazioni, segnalazioni, survey fields, activities, printing), then the photos.
 * Saving checks the values and codes (ReadingHelper), shows the summary for confirmation and then
 * stores the reading as done ("LET"), which locks the page until it is unlocked.
 * The page shown is ReadingContext.currentContentFragment, which receives the activity's results.
 */
public class ReadingContentFragment extends ReadingLetturaFragment {
    /**
     * Action of the local broadcast sent by store(), carrying the stored reading's lettura_id as
     * the extra "id".
     */
    public static final String BROADCAST_LETTURA_UPDATED = "it.fenletec.gea5.BROADCAST_LETTURA_UPDATED";

    /**
     * Request codes of the screens started through requireActivity().startActivityForResult, so
     * their results arrive at the activity before this page.
     */
    public static final int REQ_SUMMARY = 5200;
    public static final int REQ_PHOTO = 5201;
    public static final int REQ_SIGNATURE = 5202;
    public static final int REQ_PRINT = 5203;
    private static final int REQ_CRYPTO_NFC = 5101;
    /**
     * PHOTO_BUTTONS has one row per photo slot: row i holds the camera, view and delete buttons of
     * slot i + 1.
     */
    private static final int PHOTO_SLOTS = 3;
    private static final int[][] PHOTO_BUTTONS = {
            {R.id.contentReadPhotoBtnCamera, R.id.contentReadPhotoBtnView, R.id.contentReadPhotoBtnDelete},
            {R.id.contentReadPhotoBtnCamera2, R.id.contentReadPhotoBtnView2, R.id.contentReadPhotoBtnDelete2},
            {R.id.contentReadPhotoBtnCamera3, R.id.contentReadPhotoBtnView3, R.id.contentReadPhotoBtnDelete3}};

    /**
     * The same object as ReadingContext.letture[letturaIdx]; discardChanges replaces both together
     * so they stay one object.
     */
    public Lettura lettura;
    private int letturaIdx;
    /**
     * Reloaded on every bind; the checks that read it all accept null.
     */
    private Appalto appalto;
    private View root;
    /**
     * The container that bind empties and refills with the configured sections and the photos.
     */
    private ViewGroup detail;

    /** The value box of each rilevazione, in the order of lettura.Rilevazioni. */
    private final List<EditText> valueInputs = new ArrayList<>();
    /**
     * Each of these lists is filled in the order of the configuration's views;
     * censimentoConfigs[i] and censimentoViews[i] belong to the same field.
     */
    private final List<SegnalazioneSection> segnalazioni = new ArrayList<>();
    private final List<ReadingConfigViewCensimento> censimentoConfigs = new ArrayList<>();
    private final List<View> censimentoViews = new ArrayList<>();
    private final List<ActSection> acts = new ArrayList<>();
    /**
     * When several printer views exist, the last one bound is kept.
     */
    private ReadingConfigViewPrinter printerConfig;
    /** PrinterActivity2 came back with the label printed. */
    private boolean printed;
    /** The inputs as last loaded or stored; any difference is unsaved data. */
    private String snapshot = "";
    /** The values passed the checks and wait for the summary's confirmation. */
    private boolean pendingStore;
    /**
     * Kept so that hasModifiedData does not open a second dialog over one still showing.
     */
    private AlertDialog unsavedDialog;

    public static ReadingContentFragment newInstance(int letturaIdx) {
        return withLetturaIdx(new ReadingContentFragment(), letturaIdx);
    }

    // ---------------------------------------------------------------- life cycle

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reading_content, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        root = view;
        detail = view.findViewById(R.id.readingContentDetailcontainer);
        letturaIdx = getLetturaIdx();
        // With no list or an index past its end, lettura stays null, and onResume, saveLettura and
        // save return early on that.
        if (ReadingContext.letture == null || letturaIdx >= ReadingContext.letture.size())
            return;
        lettura = ReadingContext.letture.get(letturaIdx);

        // These buttons sit outside the detail container, so bind's rebuild leaves their listeners
        // in place.
        view.findViewById(R.id.custDataBtnMap).setOnClickListener(v -> openMap());
        view.findViewById(R.id.photoButton).setOnClickListener(v -> openSignature());
        view.findViewById(R.id.letturaDefalchi).setOnClickListener(v -> openDefalchi());
        view.findViewById(R.id.readingContentBtnLock).setOnClickListener(v -> unlock());
        bind();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lettura == null)
            return;
        // Claiming first lets the check below see whether this page is now the current one.
        claimCurrent();
        // edits made by the other reading screens (notes, survey fields, map) show up here
        if (ReadingContext.currentContentFragment == this && !hasChanges() && !pendingStore)
            bind();
    }

    /**
     * Becomes the current page when the current one belongs to no open reading screen (the first
     * page shown, or the page of a reading screen the user came back to), or when the pager moved
     * to this page's reading before showing it (a finger drag).
     */
    public void claimCurrent() {
        ReadingContentFragment current = ReadingContext.currentContentFragment;
        // Four cases make this page current: no current page, a current page detached from its
        // activity, a current page of another activity, or another page while this page's index is
        // the current index.
        if (current == null || current.getActivity() == null || current.getActivity() != getActivity()
                || current != this && letturaIdx == ReadingContext.currentLetturaIdx)
            makeCurrent();
    }

    private void makeCurrent() {
        ReadingContext.currentContentFragment = this;
        ReadingContext.currentLetturaIdx = letturaIdx;
        // The configuration is loaded per reading, so moving between readings can change the
        // shared config.
        ReadingContext.config = ReadingConfig.load(lettura);
    }

    /**
     * Called on the current page after the pager moved to ReadingContext.currentLetturaIdx: the
     * page shown there becomes the current one and shows its reading afresh. On a drag's release
     * the pager shows that page only once the scroll settles: the page claims itself as it resumes.
     */
    public void loadFragment() {
        ReadingContentFragment page = this;
        // The page to refresh is the adapter's primary fragment, not necessarily this one; without
        // a ReadingActivity and its adapter this page is used.
        if (getActivity() instanceof ReadingActivity && ((ReadingActivity) getActivity()).viewPager.getAdapter() instanceof ReadingContentPageAdapter) {
            ReadingContentFragment primary = ((ReadingContentPageAdapter) ((ReadingActivity) getActivity()).viewPager.getAdapter()).getPrimaryFragment();
            // If the primary fragment is not yet the one at the target index, nothing happens
            // here; that page claims itself in onResume.
            page = primary != null && primary.letturaIdx == ReadingContext.currentLetturaIdx ? primary : null;
        }
        if (page == null || page.lettura == null)
            return;
        page.makeCurrent();
        // A page with unsaved values keeps them; only the current state is switched.
        if (page.root != null && !page.hasChanges())
            page.bind();
    }

    // ---------------------------------------------------------------- building the page

    private void bind() {
        // bind can be reached after the view is gone; without the fragment attached or a root view
        // there is nothing to build.
        if (!isAdded() || root == null)
            return;
        appalto = CommonsDAO.getAppaltoById(lettura.appalto_id);
        ReadingConfig config = ReadingConfig.load(lettura);
        // Only the current page updates the shared config and shows the warning, so neighbouring
        // pages that the pager builds off screen leave both alone.
        if (ReadingContext.currentContentFragment == this)
            ReadingContext.config = config;
        if (!config.fromConfigurazione && ReadingContext.currentContentFragment == this)
            Toast.makeText(requireContext(), R.string.wrn_missing_config_xml, Toast.LENGTH_SHORT).show();

        bindHeader();
        LayoutInflater inflater = getLayoutInflater();
        // Every list is emptied with the views; leftover entries would misalign the indexes that
        // validate and applyValues use.
        detail.removeAllViews();
        valueInputs.clear();
        segnalazioni.clear();
        censimentoConfigs.clear();
        censimentoViews.clear();
        acts.clear();
        printerConfig = null;

        // The configuration's order is the order on the page; a view of any other type adds
        // nothing.
        for (ReadingConfigView view : config.views) {
            if (view instanceof ReadingConfigViewLettura)
                addLettura((ReadingConfigViewLettura) view, inflater);
            else if (view instanceof ReadingConfigViewSegnalazioni)
                addSegnalazioni((ReadingConfigViewSegnalazioni) view, inflater);
            else if (view instanceof ReadingConfigViewCensimento)
                addCensimento((ReadingConfigViewCensimento) view, inflater);
            else if (view instanceof ReadingConfigViewAct)
                addAct((ReadingConfigViewAct) view, inflater);
            else if (view instanceof ReadingConfigViewPrinter)
                addPrinter((ReadingConfigViewPrinter) view, inflater);
        }
        // The photo section is added after all configured views.
        addPhotos(inflater);
        // Taken after the inputs are filled, so it reflects the values as loaded from the reading.
        snapshot = currentValues();
        updateLock();
    }

    private void bindHeader() {
        ((TextView) root.findViewById(R.id.nominativoText)).setText(lettura.utente);
        ((TextView) root.findViewById(R.id.indirizzoText)).setText(lettura.indirizzo == null ? "" : lettura.getIndirizzoCompleto());
        // With a new meter number the line reads "A -> B"; without one only "A".
        String matricola = lettura.matricola == null ? "" : lettura.matricola;
        if (!JavaHelper.isNullOrEmpty(lettura.matricola_nuova))
            matricola += " -> " + lettura.matricola_nuova;
        ((TextView) root.findViewById(R.id.matricolaText)).setText(getString(R.string.cust_matricola) + ": " + matricola);
        ((TextView) root.findViewById(R.id.pdrText)).setText(getString(R.string.cust_pdr) + ": " + (lettura.pdr == null ? "" : lettura.pdr));
        // The button shows only when the appalto enables it and the reading has a meter number to
        // pass to DefalchiActivity.
        boolean defalchi = appalto != null && appalto.flag_defalchi == 1 && !JavaHelper.isNullOrEmpty(lettura.matricola);
        root.findViewById(R.id.letturaDefalchi).setVisibility(defalchi ? View.VISIBLE : View.GONE);
    }

    private void addLettura(ReadingConfigViewLettura config, LayoutInflater inflater) {
        // One row per rilevazione, all from the same config view; the box at valueInputs[i]
        // belongs to Rilevazioni[i], which validate and applyValues rely on.
        for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
            View row = inflater.inflate(R.layout.fragment_reading_content_lettura, detail, false);
            String label = !JavaHelper.isNullOrEmpty(config.Label) ? config.Label : getString(R.string.contentLetturaTitle);
            TipoRilevazione tipo = new Select().from(TipoRilevazione.class).where("tipo_rilevazione = ?", rilevazione.tipo_rilevazione).executeSingle();
            // The type's label, or its code, is added only when there is more than one value to
            // tell apart.
            if (lettura.Rilevazioni.size() > 1)
                label += " " + (tipo != null && tipo.etichetta != null ? tipo.etichetta : rilevazione.tipo_rilevazione);
            Double previous = ReadingHelper.getPreviousValue(rilevazione);
            // The previous value is shown when there is no appalto or its mostra_letpre is 1.
            if (previous != null && (appalto == null || appalto.mostra_letpre == 1))
                label += " (" + getString(R.string.cust_lettura_prec) + " " + formatNumber(previous) + ")";
            ((TextView) row.findViewById(R.id.contentReadLabel)).setText(label);
            EditText value = row.findViewById(R.id.contentReadValue);
            value.setText(rilevazione.lettura == null ? "" : rilevazione.lettura);
            valueInputs.add(value);
            detail.addView(row);
        }
    }

    /** A segnalazione view: the code combo, and below it the combo of its sotto-segnalazioni when it has any. */
    private class SegnalazioneSection {
        ReadingConfigViewSegnalazioni config;
        Spinner combo;
        Spinner sottoCombo;
        View sottoRow;
        List<Segnalazione> items;
        List<SottoSegnalazione> sottoItems = new ArrayList<>();
        /**
         * The code whose sotto-segnalazioni are loaded, compared by the listener to reload only on
         * a real change.
         */
        String sottoFor;

        Segnalazione selected() {
            int position = combo.getSelectedItemPosition();
            // Position 0 is the blank item, so items are shifted by one: position 3 gives
            // items[2].
            return position > 0 ? items.get(position - 1) : null;
        }

        SottoSegnalazione selectedSotto() {
            int position = sottoCombo.getSelectedItemPosition();
            // A hidden sotto row counts as no choice even if its spinner keeps a position.
            return sottoRow.getVisibility() == View.VISIBLE && position > 0 ? sottoItems.get(position - 1) : null;
        }

        String sottoField() {
            // The sotto field pairs with the main one by name: "segn1" gives "sotto_segn1".
            return "sotto_" + config.FieldName;
        }

        /** Loads the sotto-segnalazioni of the chosen code, selecting the given one. */
        void loadSotto(String selectedCode) {
            Segnalazione segnalazione = selected();
            sottoFor = segnalazione == null ? null : segnalazione.codice;
            sottoItems = segnalazione == null ? new ArrayList<>()
                    : ReadingsDAO.getSegnalazioniAnlForSpinner(lettura.ente_id, sedeId(), segnalazione.codice, fornituraFilter());
            List<String> texts = new ArrayList<>();
            texts.add("");
            int selection = 0;
            for (SottoSegnalazione item : sottoItems) {
                texts.add(item.codice + " - " + item.descrizione);
                // A null selectedCode matches nothing, leaving the blank item selected.
                if (item.codice.equals(selectedCode))
                    selection = texts.size() - 1;
            }
            setItems(sottoCombo, texts, selection);
            sottoRow.setVisibility(sottoItems.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private void addSegnalazioni(ReadingConfigViewSegnalazioni config, LayoutInflater inflater) {
        SegnalazioneSection section = new SegnalazioneSection();
        section.config = config;
        // Written into the config object itself, so every later use of this view sees "segn1".
        if (JavaHelper.isNullOrEmpty(config.FieldName))
            config.FieldName = "segn1";
        View row = inflater.inflate(R.layout.fragment_reading_content_segnalazione, detail, false);
        ((TextView) row.findViewById(R.id.contentReadLabel)).setText(!JavaHelper.isNullOrEmpty(config.Label) ? config.Label : getString(R.string.lettura_segnalazione));
        section.combo = row.findViewById(R.id.contentReadSegnalazione);
        // The sotto row is a second copy of the same layout with its own label.
        section.sottoRow = inflater.inflate(R.layout.fragment_reading_content_segnalazione, detail, false);
        ((TextView) section.sottoRow.findViewById(R.id.contentReadLabel)).setText(R.string.lettura_segnalazione_sotto);
        section.sottoCombo = section.sottoRow.findViewById(R.id.contentReadSegnalazione);

        section.items = ReadingsDAO.getSegnalazioniForSpinner(lettura.ente_id, sedeId(), fornituraFilter(), 0, 0, -1, 0, 0, 0);
        String code = ReadingContentCensimentoFragment.getValue(lettura, config.FieldName);
        List<String> texts = new ArrayList<>();
        texts.add("");
        int selection = 0;
        for (Segnalazione item : section.items) {
            texts.add(item.codice + " - " + item.descrizione);
            if (item.codice.equals(code))
                selection = texts.size() - 1;
        }
        setItems(section.combo, texts, selection);
        // The stored sotto code is selected before the listener exists, so building the page keeps
        // it.
        section.loadSotto(ReadingContentCensimentoFragment.getValue(lettura, section.sottoField()));
        section.combo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Segnalazione segnalazione = section.selected();
                String codice = segnalazione == null ? null : segnalazione.codice;
                // Spinner also reports its initial selection; comparing with sottoFor (null-safe)
                // keeps the loaded sotto list then, and reloads it with nothing selected only when
                // the chosen code really changes.
                if (codice == null ? section.sottoFor != null : !codice.equals(section.sottoFor))
                    section.loadSotto(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        segnalazioni.add(section);
        detail.addView(row);
        detail.addView(section.sottoRow);
    }

    private void addCensimento(ReadingConfigViewCensimento config, LayoutInflater inflater) {
        // Built by the shared survey helper, so its values are read and written the same way as on
        // the survey page.
        View view = ReadingContentCensimentoFragment.createView(inflater, detail, config, lettura, lettura.ente_id,
                ReadingContentCensimentoFragment.accOf(lettura.acc_nuova, lettura.acc));
        censimentoConfigs.add(config);
        censimentoViews.add(view);
        detail.addView(view);
    }

    /** An activity of the reading (its activity_number is the view's FieldOrder): a list choice or a text. */
    private static class ActSection {
        ReadingConfigViewAct config;
        ActivityEntity activity;
        Spinner combo;
        List<ReadingContentCensimentoFragment.Choice> choices;
        EditText text;

        String value() {
            if (choices != null) {
                int position = combo.getSelectedItemPosition();
                // Position 0 is the blank choice and gives "".
                return position > 0 ? choices.get(position).code : "";
            }
            return text.getText().toString().trim();
        }
    }

    private void addAct(ReadingConfigViewAct config, LayoutInflater inflater) {
        ActivityEntity activity = null;
        // The first activity whose activity_number equals FieldOrder is used; without one the view
        // adds nothing.
        for (ActivityEntity item : lettura.mActivities)
            if (item.activity_number == config.FieldOrder) {
                activity = item;
                break;
            }
        if (activity == null)
            return;
        ActSection section = new ActSection();
        section.config = config;
        section.activity = activity;
        View row = inflater.inflate(R.layout.fragment_reading_content_activity, detail, false);
        ((TextView) row.findViewById(R.id.contentReadingActLabel)).setText(!JavaHelper.isNullOrEmpty(config.Label) ? config.Label : activity.act_name);
        ((TextView) row.findViewById(R.id.contentReadingActText)).setText(activity.act_description);
        String value = activity.act_value == null ? "" : activity.act_value;
        // Type "L" is a list: locations when FieldName is "locazione", otherwise the catalogues of
        // the category named by FieldName; any other type gets a text box.
        if ("L".equals(activity.act_type)) {
            section.choices = new ArrayList<>();
            section.choices.add(new ReadingContentCensimentoFragment.Choice("", ""));
            if ("locazione".equals(config.FieldName)) {
                for (Locazione item : ReadingDataCache.getLocazioniForSpinner(lettura.ente_id,
                        ReadingContentCensimentoFragment.accOf(lettura.acc_nuova, lettura.acc)))
                    section.choices.add(new ReadingContentCensimentoFragment.Choice(String.valueOf(item.locazione_id), item.descrizione));
            } else {
                for (Catalogo item : ReadingDataCache.getCataloghiForSpinner(lettura.ente_id, config.FieldName))
                    section.choices.add(new ReadingContentCensimentoFragment.Choice(String.valueOf(item.catalogo_id), item.descrizione));
            }
            section.combo = row.findViewById(R.id.contentReadingActCombo);
            List<String> texts = new ArrayList<>();
            int selection = 0;
            for (ReadingContentCensimentoFragment.Choice choice : section.choices) {
                texts.add(choice.text);
                // An empty stored value keeps the blank choice.
                if (!value.isEmpty() && choice.code.equals(value))
                    selection = texts.size() - 1;
            }
            setItems(section.combo, texts, selection);
            section.combo.setVisibility(View.VISIBLE);
        } else {
            section.text = row.findViewById(R.id.contentReadingActEditText);
            section.text.setText(value);
            section.text.setVisibility(View.VISIBLE);
        }
        acts.add(section);
        detail.addView(row);
    }

    private void addPrinter(ReadingConfigViewPrinter config, LayoutInflater inflater) {
        printerConfig = config;
        View row = inflater.inflate(R.layout.fragment_reading_content_printer, detail, false);
        ((TextView) row.findViewById(R.id.contentReadLabel)).setText(!JavaHelper.isNullOrEmpty(config.Label) ? config.Label : getString(R.string.printer));
        // The print button opens the printer for this view's config.
        row.findViewById(R.id.contentReadPrintButton).setOnClickListener(v -> openPrinter(config));
        detail.addView(row);
    }

    private void addPhotos(LayoutInflater inflater) {
        View photos = inflater.inflate(R.layout.fragment_reading_content_photo, detail, false);
        for (int i = 0; i < PHOTO_SLOTS; i++) {
            // Slots are 1-based; the final copy lets each lambda keep its own slot.
            final int slot = i + 1;
            photos.findViewById(PHOTO_BUTTONS[i][0]).setOnClickListener(v -> takePhoto(slot));
            photos.findViewById(PHOTO_BUTTONS[i][1]).setOnClickListener(v -> viewPhoto(slot));
            photos.findViewById(PHOTO_BUTTONS[i][2]).setOnClickListener(v -> deletePhoto(slot));
        }
        detail.addView(photos);
        // Buttons of slots without a photo are hidden right away.
        updatePhotoButtons();
    }

    private void updatePhotoButtons() {
        if (root == null)
            return;
        for (int i = 0; i < PHOTO_SLOTS; i++) {
            int visibility = getPhoto(i + 1) != null ? View.VISIBLE : View.GONE;
            View view = root.findViewById(PHOTO_BUTTONS[i][1]);
            if (view != null) {
                // The view button also shows for a photo held only on the server; delete shows
                // only for a photo on the device.
                view.setVisibility(isServerPhoto(i + 1) ? View.VISIBLE : visibility);
                root.findViewById(PHOTO_BUTTONS[i][2]).setVisibility(visibility);
            }
        }
    }

    private void setItems(Spinner spinner, List<String> texts, int selection) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, texts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Shared by the segnalazione and activity combos, whose first text is blank.
        spinner.setSelection(selection);
    }

    private void updateLock() {
        // A reading in state "LET" is covered by the lock container and shows its summary instead.
        boolean locked = "LET".equals(lettura.stato);
        root.findViewById(R.id.readingMainLockScreenContainer).setVisibility(locked ? View.VISIBLE : View.GONE);
        if (!locked)
            return;
        StringBuilder status = new StringBuilder();
        StringBuilder consumption = new StringBuilder();
        for (LetturaRilevazione rilevazione : lettura.Rilevazioni) {
            // Rilevazioni without a value add no line.
            if (JavaHelper.isNullOrEmpty(rilevazione.lettura))
                continue;
            status.append(getString(R.string.contentLetturaTitle)).append(": ").append(rilevazione.lettura).append('\n');
            Double value = ReadingHelper.parseValue(rilevazione.lettura);
            Double previous = ReadingHelper.getPreviousValue(rilevazione);
            // The consumption is the value minus the previous one: 1250 after 1200 shows 50.
            if (value != null && previous != null)
                consumption.append(getString(R.string.text_total_consumption)).append(": ").append(formatNumber(value - previous)).append('\n');
        }
        // The sotto code is appended only when there is one, as "code / sotto".
        if (!JavaHelper.isNullOrEmpty(lettura.segn1))
            status.append(getString(R.string.lettura_segnalazione)).append(": ").append(lettura.segn1)
                    .append(JavaHelper.isNullOrEmpty(lettura.sotto_segn1) ? "" : " / " + lettura.sotto_segn1);
        ((TextView) root.findViewById(R.id.readingLockStatus)).setText(status.toString().trim());
        ((TextView) root.findViewById(R.id.readingLockConsumption)).setText(consumption.toString().trim());
    }

    private static String formatNumber(double value) {
        // Whole numbers lose their decimals: 50.0 gives "50", while 12.5 stays "12.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private int sedeId() {
        // Without a device record the sede is 0.
        return AppContext.Dispositivo != null ? AppContext.Dispositivo.sede_id : 0;
    }

    /** Segnalazioni have a column per fornitura (G, T, E, A) marking the ones that apply to it. */
    private String fornituraFilter() {
        String fornitura = lettura.fornitura;
        // Only a single letter G, T, E or A is passed on; anything else, including null, passes
        // null.
        return fornitura != null && fornitura.matches("[GTEA]") ? fornitura : null;
    }

    // ---------------------------------------------------------------- unsaved data

    private String currentValues() {
        // Walks the lists in the same order as bind fills them, each value ended by '|', so a
        // change in any single input changes the string.
        StringBuilder values = new StringBuilder();
        for (EditText input : valueInputs)
            values.append(input.getText().toString().trim()).append('|');
        for (SegnalazioneSection section : segnalazioni) {
            Segnalazione segnalazione = section.selected();
            SottoSegnalazione sotto = section.selectedSotto();
            values.append(segnalazione == null ? "" : segnalazione.codice).append('|').append(sotto == null ? "" : sotto.codice).append('|');
        }
        for (View view : censimentoViews)
            values.append(ReadingContentCensimentoFragment.readValue(view)).append('|');
        for (ActSection act : acts)
            values.append(act.value()).append('|');
        return values.toString();
    }

    private boolean hasChanges() {
        // A locked reading never counts as changed.
        return root != null && lettura != null && !"LET".equals(lettura.stato) && !currentValues().equals(snapshot);
    }

    /**
     * True when the page holds data not yet stored; the reader is then asked whether to save it
     * or to drop it (the page goes back to the stored reading) before leaving the page.
     */
    public boolean hasModifiedData() {
        boolean changed = hasChanges();
        // The dialog is asynchronous: the method returns at once, and the answer later saves or
        // discards.
        if (changed && (unsavedDialog == null || !unsavedDialog.isShowing())) {
            unsavedDialog = new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.std_alert_warning_title)
                    .setMessage(getResources().getIdentifier("editor_unsaved_data", "string", requireContext().getPackageName()))
                    .setPositiveButton(R.string.std_yes, (dialog, which) -> readingContentBtnSaveClick(null))
                    .setNegativeButton(R.string.std_no, (dialog, which) -> discardChanges())
                    .show();
        }
        return changed;
    }

    private void discardChanges() {
        // The stored reading replaces the in-memory one, dropping values applyValues put into it;
        // if it cannot be found, the in-memory object is kept and rebound.
        Lettura stored = ReadingsDAO.getLetturaById(lettura.lettura_id);
        if (stored != null) {
            ReadingContext.letture.set(letturaIdx, stored);
            lettura = stored;
        }
        pendingStore = false;
        bind();
    }

    // ---------------------------------------------------------------- saving

    /** The save button: checks the page and, when it passes, asks for confirmation in the summary. */
    public void readingContentBtnSaveClick(View view) {
        // Same path as saving from the dialog, with anomalies not yet confirmed.
        save(false);
    }

    /**
     * Saves what the page holds before the reader leaves it. True when there was nothing to save;
     * false while the data is refused or waits for confirmation, so the reader stays on it.
     */
    public boolean saveLettura() {
        // A locked or unchanged page lets the reader leave at once.
        if (lettura == null || "LET".equals(lettura.stato) || !hasChanges())
            return true;
        return save(false);
    }

    /** False when refused or waiting for the reader (anomaly confirmation, summary). */
    private boolean save(boolean anomalyConfirmed) {
        if (lettura == null || "LET".equals(lettura.stato))
            return true;
        try {
            // Checks run before applyValues, so a refused save leaves the reading as it was.
            if (!validate(anomalyConfirmed))
                return false;
            applyValues();
            // Set before the summary starts so onActivityResult knows a store is expected.
            pendingStore = true;
            requireActivity().startActivityForResult(new Intent(requireActivity(), ReadingSummaryActivity.class), REQ_SUMMARY);
        } catch (Exception e) {
            // Any failure, such as a number writeValue cannot parse, is shown as an alert, and the
            // reader stays on the page.
            UIHelper.logException(requireActivity(), e, UIHelper.MessageTypes.Alert);
        }
        // False also when all passed, since storing waits for the summary's result.
        return false;
    }

    private void warn(String message) {
        UIHelper.showWarningAlert(requireActivity(), message);
    }

    private boolean validate(boolean anomalyConfirmed) {
        List<String> values = new ArrayList<>();
        boolean hasValue = false;
        // Only non-empty values are checked; the first format error stops the save.
        for (int i = 0; i < valueInputs.size(); i++) {
            String value = valueInputs.get(i).getText().toString().trim();
            values.add(value);
            if (value.isEmpty())
                continue;
            hasValue = true;
            int error = ReadingHelper.checkValueFormat(value, lettura.Rilevazioni.get(i), appalto);
            if (error != 0) {
                warn(getString(error));
                return false;
            }
        }

        boolean hasSegnalazione = false;
        int requiredPhotos = 0;
        for (int i = 0; i < segnalazioni.size(); i++) {
            SegnalazioneSection section = segnalazioni.get(i);
            Segnalazione segnalazione = section.selected();
            // The first section is checked even when nothing is chosen; the later ones only when a
            // code is chosen.
            if (segnalazione == null && i > 0)
                continue;
            int error = ReadingHelper.checkSegnalazione(hasValue, segnalazione, !section.sottoItems.isEmpty(), section.selectedSotto(), lettura.nota);
            // These two results name a required field, so they are shown in the "required" message
            // rather than as text of their own.
            if (error == R.string.lettura_segnalazione_sotto || error == R.string.lettura_nota_nuova) {
                warn(getString(R.string.reading_warning_field_required, getString(error)));
                return false;
            } else if (error != 0) {
                warn(getString(error));
                return false;
            }
            if (segnalazione != null) {
                hasSegnalazione = true;
                // The highest flag_foto among the chosen codes is the number of photos needed:
                // flags 1 and 2 require 2.
                requiredPhotos = Math.max(requiredPhotos, segnalazione.flag_foto);
            }
        }

        for (int i = 0; i < censimentoConfigs.size(); i++) {
            ReadingConfigViewCensimento config = censimentoConfigs.get(i);
            if (config.IsRequired && ReadingContentCensimentoFragment.readValue(censimentoViews.get(i)).isEmpty()) {
                warn(getString(R.string.reading_warning_field_required, config.Label));
                return false;
            }
        }
        for (ActSection act : acts) {
            // An activity is required when either the activity or its view says so.
            if ((act.activity.act_required || act.config.IsRequired) && act.value().isEmpty()) {
                warn(getString(R.string.reading_warning_field_required, act.config.Label != null ? act.config.Label : act.activity.act_name));
                return false;
            }
        }
        // countPhotos counts distinct slots, so a replaced photo counts once.
        if (countPhotos() < requiredPhotos) {
            warn(getString(R.string.reading_error_num_foto_segn));
            return false;
        }
        // The required check applies only to label printing (no PrintContent), the path whose
        // result sets printed.
        if (printerConfig != null && printerConfig.IsRequired && JavaHelper.isNullOrEmpty(printerConfig.PrintContent) && !printed) {
            warn(getString(R.string.reading_warning_printer_required));
            return false;
        }
        if (appalto != null && appalto.obbligo_coordinate_manuali == 1 && JavaHelper.isNullOrEmpty(lettura.manual_latitude)) {
            warn(getString(R.string.reading_error_no_manual_coordinates));
            return false;
        }

        // the expected consumption of each value
        Date now = new Date();
        // Runs after all other checks; oltre_al_max is reset first, so a value that is no longer
        // high loses the mark.
        for (int i = 0; i < values.size(); i++) {
            Double value = ReadingHelper.parseValue(values.get(i));
            LetturaRilevazione rilevazione = lettura.Rilevazioni.get(i);
            rilevazione.oltre_al_max = 0;
            if (value == null)
                continue;
            int consumption = ReadingHelper.checkConsumption(value, lettura, rilevazione, appalto, now);
            if (consumption == ReadingHelper.CONSUMPTION_HIGH)
                rilevazione.oltre_al_max = 1;
            // Only an anomaly gets a message; an OK or null result gives "".
            String anomaly = consumption == ReadingHelper.CONSUMPTION_OK || consumption == ReadingHelper.CONSUMPTION_NULL
                    ? "" : getString(ReadingHelper.getConsumptionMessage(consumption));
            // ReadingHelper chooses what to do; any result other than these three lets the value
            // pass.
            switch (ReadingHelper.getAnomalyAction(consumption, appalto, lettura, hasSegnalazione)) {
                case ReadingHelper.ANOMALY_REQUIRE_SEGNALAZIONE:
                    warn((anomaly + "\n" + getString(R.string.reading_error_anomaly_segn)).trim());
                    return false;
                case ReadingHelper.ANOMALY_RETRY:
                    // Both counters grow and the box is emptied, so the reader must enter the
                    // value again.
                    lettura.retry_lettura_anomala++;
                    rilevazione.tentativi++;
                    valueInputs.get(i).setText("");
                    warn(anomaly + "\n" + getString(R.string.reading_error_anomaly_retry));
                    return false;
                case ReadingHelper.ANOMALY_CONFIRM:
                    // Yes on the dialog calls save(true), which repeats every check with the
                    // anomaly accepted; until then the save stops here.
                    if (!anomalyConfirmed) {
                        new AlertDialog.Builder(requireContext())
                                .setTitle(R.string.std_alert_warning_title)
                                .setMessage(anomaly)
                                .setPositiveButton(R.string.std_yes, (dialog, which) -> save(true))
                                .setNegativeButton(R.string.std_no, null)
                                .show();
                        return false;
                    }
                    break;
            }
        }
        return true;
    }

    /** Puts the values of the page and today's date into the reading (not yet stored). */
    private void applyValues() {
        // The date is set once, while each rilevazione gets the current time; nothing is stored
        // until store().
        lettura.data_lettura = JavaHelper.getCurrentDateString();
        for (int i = 0; i < valueInputs.size(); i++) {
            LetturaRilevazione rilevazione = lettura.Rilevazioni.get(i);
            rilevazione.lettura = valueInputs.get(i).getText().toString().trim();
            rilevazione.ora_lettura = JavaHelper.getCurrentTimeString();
        }
        for (SegnalazioneSection section : segnalazioni) {
            Segnalazione segnalazione = section.selected();
            SottoSegnalazione sotto = section.selectedSotto();
            // An unchosen code clears the field with "".
            setField(section.config.FieldName, segnalazione == null ? "" : segnalazione.codice);
            setField(section.sottoField(), sotto == null ? "" : sotto.codice);
        }
        for (int i = 0; i < censimentoConfigs.size(); i++)
            ReadingContentCensimentoFragment.writeValue(lettura, censimentoConfigs.get(i), ReadingContentCensimentoFragment.readValue(censimentoViews.get(i)));
        for (ActSection act : acts)
            act.activity.act_value = act.value();
    }

    /**
     * Sets a public field of the reading by name; it takes a String value.
     */
    private void setField(String fieldName, String value) {
        try {
            lettura.getClass().getField(fieldName).set(lettura, value);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("Campo " + fieldName, e);
        }
    }

    /** Stores the reading as done: state LET, lettura_eseguita E with a value (N without), position. */
    private void store() {
        // Cleared first so a later result from the summary cannot store again.
        pendingStore = false;
        boolean hasValue = false;
        for (LetturaRilevazione rilevazione : lettura.Rilevazioni)
            hasValue |= !JavaHelper.isNullOrEmpty(rilevazione.lettura);
        // "E" when any rilevazione has a value, "N" otherwise.
        lettura.lettura_eseguita = hasValue ? "E" : "N";
        lettura.stato = "LET";
        if (!JavaHelper.isNullOrEmpty(lettura.manual_latitude))
            lettura.coordinate_manuali = 1;
        // The GPS position overwrites the reading's position only when a fix is available;
        // otherwise the old values stay.
        if (AppContext.gpsHelper != null && AppContext.gpsHelper.hasLocation()) {
            lettura.latitudine = String.valueOf(AppContext.gpsHelper.getLatitude());
            lettura.longitudine = String.valueOf(AppContext.gpsHelper.getLongitude());
            lettura.altitudine = String.valueOf(AppContext.gpsHelper.getAltitude());
            lettura.accuracy = String.valueOf(AppContext.gpsHelper.getAccuracy());
            lettura.numero_satelliti = AppContext.gpsHelper.getSatellitesCount();
        }
        ReadingHelper.stampSave(lettura);
        ReadingsDAO.saveLettura(lettura);
        // The activities' values are saved with the reading.
        for (ActSection act : acts)
            act.activity.save();
        LogHelper.logLettura(lettura);

        Intent updated = new Intent(BROADCAST_LETTURA_UPDATED);
        updated.putExtra("id", lettura.lettura_id);
        // Other screens listening locally learn which reading was stored.
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(updated);

        // The new snapshot makes the stored values count as unchanged.
        snapshot = currentValues();
        updateLock();
    }

    private void unlock() {
        // An appalto with flag_blocco_lette 1 does not allow a done reading to be reopened.
        if (appalto != null && appalto.flag_blocco_lette == 1) {
            warn(getString(R.string.reading_error_reading_blocked));
            return;
        }
        // Reopened as "ASS" and saved at once, outside the store() path.
        lettura.stato = "ASS";
        lettura.save();
        updateLock();
    }

    // ---------------------------------------------------------------- the other screens

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_SUMMARY) {
            // Only an OK from the summary stores, and only if a save was waiting; any result
            // clears the wait.
            if (resultCode == Activity.RESULT_OK && pendingStore)
                store();
            pendingStore = false;
        } else if (requestCode == REQ_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
            addPhoto(data);
        } else if (requestCode == REQ_SIGNATURE && resultCode == Activity.RESULT_OK && data != null) {
            addSignature(data);
        } else if (requestCode == REQ_PRINT && resultCode == Activity.RESULT_OK) {
            printed = true;
        } else if (requestCode == REQ_CRYPTO_NFC && resultCode == Activity.RESULT_OK && data != null && "OK".equals(data.getStringExtra("STATUS"))) {
            lettura.tag_check = 1;
            lettura.save();
        }
    }

    private LetturaFoto getPhoto(int slot) {
        // A photo belongs to a slot when its index matches and it is this reading's.
        for (LetturaFoto foto : lettura.Fotos)
            if (foto.indice_foto == slot && foto.lettura_id == lettura.lettura_id)
                return foto;
        return null;
    }

    private int countPhotos() {
        // Distinct slots: entries for slots 1, 1 and 3 count as 2.
        Set<Integer> slots = new HashSet<>();
        for (LetturaFoto foto : lettura.Fotos)
            if (foto.lettura_id == lettura.lettura_id)
                slots.add(foto.indice_foto);
        return slots.size();
    }

    private void takePhoto(int slot) {
        Intent intent = new Intent(requireActivity(), CameraActivity.class);
        intent.putExtra(CameraActivity.PARAM_IS_PREVIEW_ONLY, false);
        intent.putExtra(CameraActivity.PARAM_TITLE, getString(R.string.contentPhotoTitle) + " " + slot);
        // The slot travels as the caller id and comes back as RESULT_CALLER_ID, which addPhoto
        // uses.
        intent.putExtra(CameraActivity.PARAM_CALLER_ID, slot);
        intent.putExtra(CameraActivity.PARAM_PHOTO_RES, 0);
        intent.putExtra(CameraActivity.PARAM_FILE_NAME, ReadingHelper.getPhotoFileName(lettura, slot));
        intent.putExtra(CameraActivity.APPLY_TIMESTAMP_OVERLAY, true);
        // The GPS overlay is applied only when the appalto requires it.
        intent.putExtra(CameraActivity.APPLY_GPS_OVERLAY, appalto != null && appalto.obbligo_sovraimpressione_foto == 1);
        requireActivity().startActivityForResult(intent, REQ_PHOTO);
    }

    /** A photo of 5 KB or less is a failed shot and is asked again. */
    private void addPhoto(Intent data) {
        String path = data.getStringExtra(CameraActivity.RESULT_FILE_PATH);
        int slot = data.getIntExtra(CameraActivity.RESULT_CALLER_ID, 0);
        // A result without a valid slot, 1 to 3, is ignored.
        if (slot < 1 || slot > PHOTO_SLOTS)
            return;
        // 5120 bytes is the 5 KB limit; a missing file is also asked again.
        if (!UtilityHelper.checkExistsFile(requireContext(), path) || UtilityHelper.getSizeFile(requireContext(), path) <= 5120L) {
            UIHelper.showMessage(requireActivity(), getString(R.string.alert_photo_redo_title), getString(R.string.alert_photo_redo_text));
            return;
        }
        LetturaFoto foto = new LetturaFoto();
        // The id is the current time in milliseconds.
        foto.foto_id = System.currentTimeMillis();
        foto.lettura_id = lettura.lettura_id;
        foto.indice_foto = slot;
        foto.nome_file = data.getStringExtra(CameraActivity.RESULT_FILE_NAME);
        foto.percorso_file = path;
        ReadingsDAO.persistLetturaFoto(foto);
        // Any earlier photo of the slot is taken out of lettura.Fotos so the slot holds one entry.
        LetturaFoto old = getPhoto(slot);
        if (old != null)
            lettura.Fotos.remove(old);
        lettura.Fotos.add(foto);
        // flag_foto_N marks the slot as taken, and foto_rilevate keeps the count of distinct
        // slots.
        setFlagFoto(slot, 1);
        lettura.foto_rilevate = countPhotos();
        lettura.save();
        updatePhotoButtons();
    }

    private void setFlagFoto(int slot, int value) {
        try {
            // Reflection on the reading's int fields flag_foto_1 to flag_foto_3.
            lettura.getClass().getField("flag_foto_" + slot).setInt(lettura, value);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("flag_foto_" + slot, e);
        }
    }

    /** The reading has the slot's photo (its flag_foto_N) but the device holds no file of it. */
    private boolean isServerPhoto(int slot) {
        // The field value is unboxed to an int.
        return getPhoto(slot) == null && (int) JavaHelper.get(lettura, "flag_foto_" + slot) != 0;
    }

    /** The photo's file, or the photo downloaded from the server when the device holds none. */
    private void viewPhoto(int slot) {
        LetturaFoto foto = getPhoto(slot);
        if (foto == null && !isServerPhoto(slot))
            return;
        Intent intent = new Intent(requireActivity(), PhotoPreviewActivity.class);
        intent.putExtra("title", getString(R.string.contentPhotoTitle) + " " + slot);
        if (foto != null)
            intent.putExtra("filepath", foto.percorso_file);
        else
            intent.putExtra(PhotoPreviewActivity.PARAM_LETTURA_ID, lettura.lettura_id).putExtra(PhotoPreviewActivity.PARAM_PHOTO_INDEX, slot);
        startActivity(intent);
    }

    private void deletePhoto(int slot) {
        LetturaFoto foto = getPhoto(slot);
        // A locked reading keeps its photos.
        if (foto == null || "LET".equals(lettura.stato))
            return;
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.std_alert_delete_photo_message)
                .setPositiveButton(R.string.std_yes, (dialog, which) -> {
                    foto.delete();
                    lettura.Fotos.remove(foto);
                    setFlagFoto(slot, 0);
                    lettura.foto_rilevate = countPhotos();
                    lettura.save();
                    updatePhotoButtons();
                })
                .setNegativeButton(R.string.std_no, null)
                .show();
    }

    private void openSignature() {
        Intent intent = new Intent(requireActivity(), SignatureActivity.class);
        // The signature's file name is slot 0's photo name with ".jpg" replaced by "_firma.jpg".
        intent.putExtra(SignatureActivity.PARAM_FILE_NAME, ReadingHelper.getPhotoFileName(lettura, 0).replace(".jpg", "_firma.jpg"));
        intent.putExtra(SignatureActivity.APPLY_CUSTOM_OVERLAY, lettura.utente);
        requireActivity().startActivityForResult(intent, REQ_SIGNATURE);
    }

    /** The reading keeps one signature: a new one replaces it. */
    private void addSignature(Intent data) {
        // Existing signature rows of the reading are deleted before the new one is saved.
        new Delete().from(LetturaFirma.class).where("lettura_id = ?", lettura.lettura_id).execute();
        LetturaFirma firma = new LetturaFirma();
        firma.lettura_id = lettura.lettura_id;
        firma.nome_file = data.getStringExtra(SignatureActivity.RESULT_FILE_NAME);
        firma.percorso_file = data.getStringExtra(SignatureActivity.RESULT_FILE_PATH);
        firma.save();
    }

    /**
     * Content of the view printed by PrinterActivity; without it the reading's labels by PrinterActivity2.
     * Both print the current reading, which takes the page's values first.
     */
    private void openPrinter(ReadingConfigViewPrinter config) {
        // The page's values go into the reading in memory so the printout shows them; they are not
        // stored, and the page still counts as changed.
        applyValues();
        if (!JavaHelper.isNullOrEmpty(config.PrintContent)) {
            Intent intent = new Intent(requireActivity(), PrinterActivity.class);
            intent.putExtra(PrinterActivity.ARG_CONFIG_PRINT, config);
            intent.putExtra(PrinterActivity.PARAM_TITLE, config.Label);
            startActivity(intent);
        } else {
            // Only this path reports back, through REQ_PRINT, which marks the label as printed.
            requireActivity().startActivityForResult(new Intent(requireActivity(), PrinterActivity2.class), REQ_PRINT);
        }
    }

    private void openMap() {
        Intent intent = new Intent(requireActivity(), MapActivity.class);
        intent.putExtra(MapActivity.ARG_TARGET_NAME, lettura.utente);
        // Manual coordinates are preferred; if either value is missing or unparsable, the map
        // opens without a target.
        Double latitude = ReadingHelper.parseValue(!JavaHelper.isNullOrEmpty(lettura.manual_latitude) ? lettura.manual_latitude : lettura.latitudine);
        Double longitude = ReadingHelper.parseValue(!JavaHelper.isNullOrEmpty(lettura.manual_longitude) ? lettura.manual_longitude : lettura.longitudine);
        if (latitude != null && longitude != null) {
            intent.putExtra(MapActivity.ARG_TARGET_LATITUDE, latitude);
            intent.putExtra(MapActivity.ARG_TARGET_LONGITUDE, longitude);
        }
        startActivity(intent);
    }

    private void openDefalchi() {
        Intent intent = new Intent(requireActivity(), DefalchiActivity.class);
        // Defalchi opens for the reading's meter number.
        intent.putExtra(DefalchiActivity.MATRICOLA_PADRE_PARAM, lettura.matricola);
        startActivity(intent);
    }
}
