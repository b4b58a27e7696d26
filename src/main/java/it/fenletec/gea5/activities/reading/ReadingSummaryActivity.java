/*
 * Shows a read-only summary of the current reading from ReadingContext: a header with name,
 * address, pdr and matricola, one label/content row per configured view, and a three-column grid
 * of the reading's photos. Each view type is routed to its own add*Data method. That method sets
 * the label and then turns the stored code into a description by searching catalogues, locations,
 * combo items or activity operations, falling back to the raw value. All of them read the shared
 * lettura field, so it must be assigned in onCreate before any row is built. The save button only
 * returns RESULT_OK to the caller.
 */
package it.fenletec.gea5.activities.reading;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.adapter.PhotosRecyclerAdapter;
import it.fenletec.gea5.common.JavaHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingComboItem;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingDataCache;
import it.fenletec.gea5.common.reading.ReadingFieldProperties;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.config.reading.ReadingConfigView;
import it.fenletec.gea5.config.reading.ReadingConfigViewAct;
import it.fenletec.gea5.config.reading.ReadingConfigViewCensimento;
import it.fenletec.gea5.config.reading.ReadingConfigViewLettura;
import it.fenletec.gea5.config.reading.ReadingConfigViewSegnalazioni;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.ActivityEntity;
import it.fenletec.gea5.db.entities.ActivityOperation;
import it.fenletec.gea5.db.entities.Catalogo;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaFoto;
import it.fenletec.gea5.db.entities.Locazione;
import it.fenletec.gea5.db.entities.Segnalazione;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReadingSummaryActivity extends BaseActivity {

    private Lettura lettura;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_summary);

        // manage button visibility
        if(getCallingActivity() == null) {
            // getCallingActivity is null unless the screen was started for a result, so the save
            // button, whose only effect is returning RESULT_OK, is hidden when nobody waits for
            // that result.
            View btn = findViewById(R.id.saveButton);
            btn.setVisibility(View.GONE);
        }

        // init variables
        lettura = ReadingContext.getCurrentLettura();
        ViewGroup container = (ViewGroup)findViewById(R.id.container);

        // populate header
        TextView text = (TextView)findViewById(R.id.nominativoText);
        text.setText(lettura.utente);
        text = (TextView)findViewById(R.id.indirizzoText);
        text.setText(lettura.getIndirizzoCompleto());
        text = (TextView)findViewById(R.id.pdrText);
        text.setText(lettura.pdr);
        text = (TextView)findViewById(R.id.matricolaText);
        text.setText(lettura.matricola);

        // create rows based on config
        for(ReadingConfigView configView : ReadingContext.config.views) {
            // Inflated without a parent, so the row stays detached until addView and the root's
            // layout_ attributes from the XML are not applied.
            View row = getLayoutInflater().inflate(R.layout.summary_row, null);
            if(configView instanceof ReadingConfigViewLettura)
                addLetturaData((ReadingConfigViewLettura)configView, row);
            else if(configView instanceof ReadingConfigViewSegnalazioni)
                addSegnalazioneData((ReadingConfigViewSegnalazioni)configView, row);
            else if(configView instanceof ReadingConfigViewCensimento)
                addCensimentoData((ReadingConfigViewCensimento)configView, row);
            else if(configView instanceof ReadingConfigViewAct)
                addActData((ReadingConfigViewAct)configView, row);
            else
                continue;

            // Reached only for the four handled view types; for any other type the continue skips
            // this and the inflated row is discarded.
            container.addView(row);
        }

        // add photos
        RecyclerView list = (RecyclerView)findViewById(R.id.photosRecyclerView);
        // Nested scrolling is disabled so the grid does not take scroll gestures separately from
        // its parent.
        list.setNestedScrollingEnabled(false);
        list.setLayoutManager(new GridLayoutManager(this, 3));
        // Only photos whose files still exist on the device are shown; see getLetturaPhotos.
        list.setAdapter(new PhotosRecyclerAdapter(getLetturaPhotos(), true));
    }

    /**
     * Shows the value of the first entry in Rilevazioni, so the list must have at least one
     * element or get(0) throws.
     */
    private void addLetturaData(ReadingConfigViewLettura configView, View row) {
        // populate
        TextView title = (TextView)row.findViewById(R.id.label);
        title.setText(configView.Label + ":");
        TextView content = (TextView)row.findViewById(R.id.content);
        content.setText(lettura.Rilevazioni.get(0).lettura);
    }

    private void addSegnalazioneData(ReadingConfigViewSegnalazioni configView, View row) {
        // populate
        TextView title = (TextView)row.findViewById(R.id.label);
        title.setText(configView.Label + ":");
        // The field named by the config is read by name and cast to String, so that field must
        // hold a String; if it is null or no segnalazione matches the code for this ente, the
        // content view keeps its layout text.
        String value = (String)JavaHelper.get(lettura, configView.FieldName);
        if(value != null) {
            Segnalazione item = ReadingsDAO.getSegnalazioniByCode(value, lettura.ente_id + "");
            if (item != null) {
                TextView content = (TextView) row.findViewById(R.id.content);
                content.setText(item.descrizione);
            }
        }
    }

    /**
     * Resolves the stored value in a fixed order: catalogue category, then locations, then combo
     * items, then the raw value's toString. The first match sets the text and returns. Matching
     * uses value.equals, so a match needs the same type as the compared id; a mismatched type
     * falls through to the next source.
     */
    private void addCensimentoData(ReadingConfigViewCensimento configView, View row) {
        // populate
        TextView title = (TextView)row.findViewById(R.id.label);
        title.setText(configView.Label + ":");
        Object value = JavaHelper.get(lettura, configView.FieldName);
        if(value == null)
            return;

        ReadingFieldProperties fieldProps = ReadingHelper.getFieldProperties(this, configView.FieldName);
        List<Catalogo> cataloghi;
        // Catalogues are searched only when the field properties name a catalogue category.
        if(!JavaHelper.isNullOrEmpty(fieldProps.CataloghiCategoria)) {
            // retrieve cataloghi
            cataloghi = ReadingDataCache.getCataloghiForSpinner(lettura.ente_id, fieldProps.CataloghiCategoria);
            for(Catalogo item : cataloghi) {
                if(value.equals(item.catalogo_id)) {
                    TextView content = (TextView)row.findViewById(R.id.content);
                    content.setText(item.descrizione);
                    return;
                }
            }
        }
        if(fieldProps.IsLocazione){
            // retrieve locazioni
            List<Locazione> locazioni;
            // The new account, when non-empty, takes precedence over acc for choosing the
            // locations list; the same rule is repeated in addActData.
            if(lettura.acc_nuova != null && !lettura.acc_nuova.isEmpty())
                locazioni = ReadingDataCache.getLocazioniForSpinner(lettura.ente_id, lettura.acc_nuova);
            else
                locazioni = ReadingDataCache.getLocazioniForSpinner(lettura.ente_id, lettura.acc);
            for(Locazione item : locazioni) {
                if(value.equals(item.locazione_id)) {
                    TextView content = (TextView)row.findViewById(R.id.content);
                    content.setText(item.descrizione);
                    return;
                }
            }
        }
        if(fieldProps.ComboItems != null) {
            for(ReadingComboItem item : fieldProps.ComboItems) {
                if(item.Code.equals(value)) {
                    TextView content = (TextView)row.findViewById(R.id.content);
                    // Combo items hold a string resource id, so the shown text comes from app
                    // resources.
                    content.setText(getString(item.DescriptionResId));
                    return;
                }
            }
        }

        // as fallback, set the value as string
        TextView content = (TextView)row.findViewById(R.id.content);
        // Reached when no source matched, or when the field is not a catalogue, location or combo
        // field.
        content.setText(value.toString());
    }

    /**
     * Finds the first activity whose activity_number equals the view's FieldOrder and formats its
     * act_value by act_type. If no activity matches, the content stays empty. For type L the
     * FieldName chooses locations (when it is "locazione") or is used as the catalogue category.
     * Ids are turned into strings to compare with act_value.
     */
    private void addActData(ReadingConfigViewAct configView, View row) {
        // populate
        TextView title = (TextView)row.findViewById(R.id.label);
        title.setText(configView.Label + ":");
        // find related activity
        ActivityEntity activity = null;
        for(ActivityEntity item : lettura.mActivities) {
            if(item.activity_number == configView.FieldOrder) {
                activity = item;
                break;
            }
        }
        if(activity == null)
            return;

        // depending on type, perform different actions
        if("L".equals(activity.act_type)) {
            // retrieve related catalogo or related locazione
            if(configView.FieldName.equals("locazione")) {
                // work with locazioni
                List<Locazione> locazioni;
                if(lettura.acc_nuova != null && !lettura.acc_nuova.isEmpty())
                    locazioni = ReadingDataCache.getLocazioniForSpinner(lettura.ente_id, lettura.acc_nuova);
                else
                    locazioni = ReadingDataCache.getLocazioniForSpinner(lettura.ente_id, lettura.acc);
                for(Locazione item : locazioni) {
                    if(activity.act_value.equals(item.locazione_id + "")) {
                        TextView content = (TextView)row.findViewById(R.id.content);
                        content.setText(item.descrizione);
                        return;
                    }
                }
            }
            else {
                // work with cataloghi
                List<Catalogo> cataloghi = ReadingDataCache.getCataloghiForSpinner(lettura.ente_id, configView.FieldName);
                for(Catalogo item : cataloghi) {
                    if(activity.act_value.equals(item.catalogo_id + "")) {
                        TextView content = (TextView)row.findViewById(R.id.content);
                        content.setText(item.descrizione);
                        return;
                    }
                }
            }
        }
        else if("K".equals(activity.act_type)) {
            // retrieve activity operations and build values
            List<ActivityOperation> operations = ReadingsDAO.getActivityOperations(lettura.ente_id);
            StringBuilder content = new StringBuilder();
            String[] activityValues = activity.act_value.split("-");
            for(String value : activityValues) {
                for(ActivityOperation operation : operations) {
                    if(operation.code.equals(value)) {
                        content.append(operation.description);
                        content.append(" - ");
                    }
                }
            }
            if(content.length() > 0) {
                // drop the trailing separator
                content.delete(content.length() - 3, content.length());
                TextView contentView = (TextView)row.findViewById(R.id.content);
                contentView.setText(content.toString());
                return;
            }
        }

        // if a value wasn't found, update directly with activity value
        TextView content = (TextView)row.findViewById(R.id.content);
        // Fallback for unknown types, for L values with no match, and for K values where no code
        // matched; the raw act_value is shown.
        content.setText(activity.act_value);
    }

    /**
     * Keeps the order of Fotos and leaves out entries whose percorso_file fails the existence
     * check.
     */
    private List<File> getLetturaPhotos() {
        List<File> photos = new ArrayList<>();
        for(LetturaFoto item : lettura.Fotos) {
            if(UtilityHelper.checkExistsFile(this, item.percorso_file))
                photos.add(new File(item.percorso_file));
        }
        return photos;
    }

    /**
     * No result is set here, so a caller waiting for a result receives the default
     * RESULT_CANCELED.
     */
    public void onBackButtonClicked(View view) {
        // close activity but do not save changes
        onBackPressed();
    }

    public void onSaveButtonClicked(View view) {
        // RESULT_OK tells the calling screen that the summary was confirmed.
        setResult(RESULT_OK);
        finish();
    }
}
