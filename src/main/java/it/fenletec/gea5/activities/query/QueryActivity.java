/*
 * Runs SQL typed by the user against the app's gea5.db database and shows the result as a table of
 * headers over a list. onCreate opens the database read-only and onDestroy closes it, so queries
 * work only between the two. Each button tap runs the text as a raw query, rebuilds the header row
 * from the cursor's column names, and hands the cursor to a QueryAdapter. Failures are reported as
 * short toasts.
 */
package it.fenletec.gea5.activities.query;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.adapter.QueryAdapter;
import it.fenletec.gea5.common.LogHelper;

public class QueryActivity extends BaseActivity {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // INSTANCE VARIABLES

    private EditText queryText;
    /**
     * Holds one bold TextView per result column, cleared and refilled on every successful query.
     */
    private LinearLayout headersContainer;
    private ListView listView;
    private TextView hint;
    private SQLiteDatabase database;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // LIFECYCLE

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_query);

        // References
        queryText = findViewById(R.id.query_text);
        headersContainer = findViewById(R.id.query_headers_container);
        listView = findViewById(R.id.query_list_view);
        hint = findViewById(R.id.query_hint);
        // One read-only handle is shared by every query for the activity's lifetime.
        database = SQLiteDatabase.openDatabase(getDatabasePath("gea5.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);

        LogHelper.logActivityNavigation(QueryActivity.class);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the open in onCreate.
        database.close();
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // CALLBACKS

    public void onFabClicked(View v) {
        String query = queryText.getText().toString();

        // Empty text returns early, so earlier results, headers and hint stay as they were.
        if (query.isEmpty())
            return;

        // Hide the soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Hide that hint if it's shown
        hint.setVisibility(View.GONE);

        Cursor cursor = null;
        try {
            //We do the query
            cursor = database.rawQuery(query, null);

            // Add the headers
            headersContainer.removeAllViews();
            // Density-independent sizes become pixels for this screen; at density 2.0, 8dp gives
            // 16px of padding and 200dp gives a 400px column. The same two values go to the
            // adapter so row cells line up under the headers.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
            int widthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                TextView columnName = new TextView(QueryActivity.this);
                columnName.setLayoutParams(new LinearLayout.LayoutParams(widthPixels, LinearLayout.LayoutParams.WRAP_CONTENT));
                columnName.setPadding(padding, padding, padding, padding);
                columnName.setTypeface(columnName.getTypeface(), Typeface.BOLD);
                columnName.setText(cursor.getColumnName(i));
                headersContainer.addView(columnName);
            }

            // Set the adapter, then close the cursor of the results it replaces
            QueryAdapter previous = (QueryAdapter) listView.getAdapter();
            // The old cursor is closed only after the new adapter is set, so the list is never
            // bound to a closed cursor. On the first query getAdapter returns null and nothing is
            // closed.
            listView.setAdapter(new QueryAdapter(QueryActivity.this, cursor, padding, widthPixels));
            if (previous != null)
                previous.getCursor().close();

        } catch (SQLiteException sqlex) {
            // Reached when rawQuery fails, before cursor is assigned, so nothing is closed and the
            // old headers and results remain.
            sqlex.printStackTrace();
            Toast.makeText(this, "Errore durante l’esecuzione della query. Verificane la correttezza.", Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            // The cursor may already exist here with no adapter owning it, so it is closed here.
            // The header row may already show its columns.
            if (cursor != null)
                cursor.close();
            Toast.makeText(this, "Ricordati che sono supportate soltanto query di tipo SELECT che devono includere una colonna di nome _id.", Toast.LENGTH_SHORT).show();
        }
    }
}
