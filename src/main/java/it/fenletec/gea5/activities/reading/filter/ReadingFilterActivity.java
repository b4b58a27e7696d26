package it.fenletec.gea5.activities.reading.filter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.db.FiltersDAO;
import it.fenletec.gea5.db.entities.ListboxItemWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the entries of one filter type with checkboxes. Apply returns the checked ids under
 * RESULT_SELECTED_IDS, with the type echoed under RESULT_FILTER_TYPE.
 */
public class ReadingFilterActivity extends BaseActivity {

    public static final int FILTER_TYPE_ENTE = 1;
    public static final int FILTER_TYPE_FORNITURA = 2;
    public static final int FILTER_TYPE_PERIODICITA = 3;
    public static final int FILTER_TYPE_LOCALITA = 4;
    public static final int FILTER_TYPE_INDIRIZZO = 5;

    public static final String RESULT_SELECTED_IDS = "selectedIds";
    public static final String RESULT_FILTER_TYPE = "filterType";

    public static final String PARAM_FILTER_TYPE = "filterType";
    public static final String PARAM_SELECTED_ITEMS = "selectedItems";

    private List<ListboxItemWrapper> entities;

    private int filterType;
    private List<String> selectedItems;
    private ListView listView;

    private ArrayAdapter<ListboxItemWrapper> listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_filter);

        // The caller must supply extras. Without a filter type the value is 0, no branch in
        // loadData matches, and entities stays null.
        filterType = getIntent().getExtras().getInt(PARAM_FILTER_TYPE);
        selectedItems = getIntent().getExtras().getStringArrayList(PARAM_SELECTED_ITEMS);

        prepareData();

        // set up the ListView
        listView = findViewById(R.id.filterList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            /**
             * If the user clicks anywhere, toggle the corresponding ListboxItemWrapper element
             * and update the corresponding CheckBox.
             */
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // get the item...
                ListboxItemWrapper item = listAdapter.getItem(position);
                // ... and toggle checked
                item.toggleChecked();

                // get the checkbox of this item and set it to checked/unchecked
                FilterViewHolder viewHolder = (FilterViewHolder) view.getTag();
                // The model is toggled first and the checkbox copies its state, so the row and the
                // data cannot disagree.
                viewHolder.getCheckBox().setChecked(item.isChecked());
            }
        });

        listAdapter = new FilterArrayAdapter(this, entities);
        listView.setAdapter(listAdapter);


        LogHelper.logActivityNavigation(ReadingFilterActivity.class);
    }

    /**
     * Prepare the data, i.e., retrieve the entities according to the filterType
     * and check the ones already selected
     */
    private void prepareData() {

        try {

            // loadData catches its own failures and leaves entities empty, so the list shows no
            // entry.
            loadData();

            // A null selection leaves every entry unchecked.
            if (selectedItems != null) {
                for (String selectedItem : selectedItems) {
                    for (ListboxItemWrapper entity : entities) {
                        // Ids are compared as strings. Selected ids with no matching entity are
                        // ignored, and each id checks at most the first match.
                        if (entity.getId().equals(selectedItem)) {
                            entity.setChecked(true);
                            break;
                        }

                    }
                }
            }
        }catch(Exception e){
            logException(e, UIHelper.MessageTypes.Toast);
        }

    }

    private void loadData() {
        try {

            if (filterType == FILTER_TYPE_ENTE) {
                entities = FiltersDAO.getEnte();
            } else if (filterType == FILTER_TYPE_FORNITURA) {
                entities = FiltersDAO.getFornitura();
            } else if (filterType == FILTER_TYPE_PERIODICITA) {
                entities = FiltersDAO.getPeriodicita();
            } else if (filterType == FILTER_TYPE_LOCALITA) {
                entities = FiltersDAO.getLocalita();
            } else if (filterType == FILTER_TYPE_INDIRIZZO) {
                entities = FiltersDAO.getIndirizzo();
            }
        }catch(Exception e){
            logException(e, UIHelper.MessageTypes.Toast);
            entities = new ArrayList<ListboxItemWrapper>();
        }
    }

    /**
     * Create a custom ArrayAdapter to be used as an adapter for this ListView
     */
    private static class FilterArrayAdapter extends ArrayAdapter<ListboxItemWrapper> {

        private LayoutInflater inflater;

        public FilterArrayAdapter(Context context, List<ListboxItemWrapper> entities) {
            super(context, R.layout.listbox_check_row, R.id.listboxCheckTxtValue, entities);
            // Cache the LayoutInflater to avoid asking for a new one each time.
            inflater = LayoutInflater.from(context);
        }

        /**
         * Print info about the entities to the ListView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {

                // Entity to display
                ListboxItemWrapper entity = this.getItem(position);

                CheckBox checkBox;
                TextView textView;
                TextView textCountRowView;

                // View to check for recycling
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.listbox_check_row, null);

                    // Find the TextView item
                    textView = (TextView) convertView.findViewById(R.id.listboxCheckTxtValue);
                    textCountRowView = (TextView) convertView.findViewById(R.id.listboxCheckTxtCounter);

                    // Find the CheckBox item
                    checkBox = (CheckBox) convertView.findViewById(R.id.listboxCheckChkValue);

                    //create a ViewHolder object and put a reference to the TextView and the
                    // CheckBox item in there.
                    FilterViewHolder viewHolder = new FilterViewHolder(textView, checkBox, textCountRowView);
                    convertView.setTag(viewHolder);

                    // Attach a listener to the CheckBox itself rather than the rowView
                    checkBox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            CheckBox cb = (CheckBox) view;
                            // By clicking the CheckBox, make the corresponding ListboxItemWrapper
                            // element checked.
                            ListboxItemWrapper entity = (ListboxItemWrapper) cb.getTag();
                            entity.setChecked(cb.isChecked());
                        }
                    });
                } else {
                    // use the ViewHolder to re-use the convertView
                    FilterViewHolder viewHolder = (FilterViewHolder) convertView.getTag();
                    checkBox = viewHolder.getCheckBox();
                    textView = viewHolder.getTextView();
                    textCountRowView = viewHolder.getTextCountRowView();
                }

                // plug the information for both views: check box and the text views
                checkBox.setTag(entity);
                // The checked state always comes from the model, so a recycled row never keeps a
                // previous item's tick.
                checkBox.setChecked(entity.isChecked());
                textView.setText(entity.getDescription());
                // A count of 12 is shown as "(12)".
                textCountRowView.setText("(" + Integer.toString(entity.getCountRows())+ ")");

            } catch (Exception e) {
                // Errors are only logged, and the row is returned as far as it was built.
                Log.e("ReadingFilterActivity", "Error creating view." + e);
            }

            return convertView;
        }
    }

    /**
     * ViewHolder pattern
     */
    private static class FilterViewHolder {

        private CheckBox checkBox;

        private TextView textView;

        private TextView textCountRowView;

        public FilterViewHolder() {
        }

        public FilterViewHolder(TextView textView, CheckBox checkBox, TextView textCountRowView) {
            this.checkBox = checkBox;
            this.textView = textView;
            this.textCountRowView = textCountRowView;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public void setCheckBox(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        public TextView getTextView() {
            return textView;
        }

        public void setTextView(TextView textView) {
            this.textView = textView;
        }

        public TextView getTextCountRowView() {
            return textCountRowView;
        }

        public void setTextCountRowView(TextView textCountRowView) {
            this.textCountRowView = textCountRowView;
        }
    }

    /**
     * Ids are collected in list order, not in click order. With nothing checked, an empty list is
     * still returned with RESULT_OK.
     */
    public void filterBtnApplyClick(View view) {
        try {
            ArrayList<String> selectedIds = new ArrayList<>();

            // collect the ids of the checked entities
            for (ListboxItemWrapper entity : entities) {
                if (entity.isChecked()) {
                    selectedIds.add(entity.getId());
                }
            }

            Intent resultIntent = new Intent();
            resultIntent.putExtra(RESULT_FILTER_TYPE, filterType);
            resultIntent.putStringArrayListExtra(RESULT_SELECTED_IDS, selectedIds);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }catch(Exception e){
            logException(e, UIHelper.MessageTypes.Alert);
        }

    }

    /**
     * This returns no result, so the user still has to press apply. It unchecks every entity, and
     * the new adapter rebinds every visible row to the cleared state.
     */
    public void filterBtnClearClick(View view) {
        try {
            // uncheck all the entities
            for (ListboxItemWrapper entity : entities) {
                entity.setChecked(false);
            }

            listAdapter = new FilterArrayAdapter(this, entities);
            listView.setAdapter(listAdapter);
        }
        catch(Exception e) {
            logException(e, UIHelper.MessageTypes.Alert);
        }

    }


}
