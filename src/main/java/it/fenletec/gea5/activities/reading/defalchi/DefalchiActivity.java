/*
 * Lists the readings that ReadingsDAO.getDefalchi returns for the matricola passed in the intent,
 * and opens ReadingActivity for the tapped row. While it exists, the activity sets the shared
 * ReadingContext.readingModeType to 3, and onDestroy puts the old value back. The list is reloaded
 * on every resume. While resumed, a local broadcast for an updated reading reloads the matching
 * row from the database. A tap publishes the list to ReadingContext.letture and the chosen id to
 * AppContext.Filters before ReadingActivity starts.
 */
package it.fenletec.gea5.activities.reading.defalchi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.activities.reading.ReadingActivity;
import it.fenletec.gea5.adapter.LettureListAdapter;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.UtilityHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.ArrayList;
import java.util.List;

public class DefalchiActivity extends BaseActivity {

    /**
     * Key of the intent extra holding the matricola, read in onCreate and passed to
     * ReadingsDAO.getDefalchi on each resume.
     */
    public static final String MATRICOLA_PADRE_PARAM = "matricola_padre";

    /**
     * Rows currently shown, replaced on each resume and handed to ReadingContext.letture when a
     * row is tapped.
     */
    private List<Lettura> letture;
    private LettureListAdapter userAdapter;
    private ListView mListView;
    private String matricola;

    // Receiver per gli aggiornamenti delle letture
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED".equals(intent.getAction())) {
                // A missing extra gives 0, so only a row whose lettura_id is 0 would then be
                // replaced.
                int updatedId = intent.getIntExtra("id", 0);
                // metto nella lista la lettura aggiornata
                for (int i = 0; i < letture.size(); i++) {
                    if (letture.get(i).lettura_id == updatedId) {
                        // ricarica il record aggiornato dal db
                        letture.set(i, ReadingsDAO.getLetturaById(updatedId));
                        // The adapter gets a new list with the updated row. The break stops at the
                        // first row with that id, so any later row with the same id keeps its old
                        // data.
                        userAdapter.setLetture(new ArrayList<>(letture));
                        break;
                    }
                }
            }
        }
    };

    /**
     * Mode found in ReadingContext when this screen was created, written back in onDestroy.
     */
    private int previousNavigationType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nav_list);
        // Saved before it is overwritten with 3, so that onDestroy can restore it.
        previousNavigationType = ReadingContext.readingModeType;
        // modalità di navigazione defalchi
        ReadingContext.readingModeType = 3;
        matricola = getIntent().getStringExtra(MATRICOLA_PADRE_PARAM);
        userAdapter = new LettureListAdapter(this, new ArrayList<>());

        // Trova il ListView
        mListView = (ListView) findViewById(R.id.genericListView);
        // Imposta l'adattatore per il ListView
        mListView.setAdapter(userAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The whole list is published, so the POSITION_LIST index sent below refers to a
                // row of ReadingContext.letture.
                ReadingContext.letture = letture;

                Lettura selectedLettura = letture.get(position);
                AppContext.Filters.lettura_id = selectedLettura.lettura_id;
                // Apri ReadingActivity con il lettura_id selezionato
                Intent intent = new Intent(DefalchiActivity.this, ReadingActivity.class);
                intent.putExtra("POSITION_LIST", position);
                intent.putExtra("MODE_NAVIGATION", true);
                UtilityHelper.LogStep(DefalchiActivity.this, "GEA_STEP", "APERTURA_LETTURE_NAVIGAZIONE: DEFALCHI " + AppContext.Filters.lettura_id);
                DefalchiActivity.this.startActivity(intent);

            }
        });

        LogHelper.logActivityNavigation(DefalchiActivity.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registro il receiver nel ciclo di vita
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("it.fenletec.gea5.BROADCAST_LETTURA_UPDATED"));

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The load and the adapter updates are posted to the UI thread, the same thread
                // that runs LocalBroadcastManager receivers, so the list is only touched from one
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        letture = ReadingsDAO.getDefalchi(matricola);
                        userAdapter.setLetture(letture);
                        userAdapter.notifyDataSetChanged();
                        // Scrolls to ReadingContext.currentPosition, a shared value this class
                        // reads but never sets.
                        mListView.setSelection(ReadingContext.currentPosition);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registered again on resume, which also reloads the list.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Rimuovo il BroadcastReceiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // Restores the navigation mode saved in onCreate, after the receiver has been removed.
        ReadingContext.readingModeType = previousNavigationType;

    }

}
