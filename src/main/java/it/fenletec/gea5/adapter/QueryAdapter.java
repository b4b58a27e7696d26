package it.fenletec.gea5.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row per cursor row: a horizontal line of fixed-width cells, one per column, so the cells
 * line up under the headers QueryActivity builds with the same padding and width.
 */
public class QueryAdapter extends CursorAdapter {

    private final int padding;
    private final int columnWidth;

    public QueryAdapter(Context context, Cursor cursor, int padding, int columnWidth) {
        super(context, cursor, 0);
        this.padding = padding;
        this.columnWidth = columnWidth;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            TextView cell = new TextView(context);
            cell.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            cell.setPadding(padding, padding, padding, padding);
            row.addView(cell);
        }
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        LinearLayout row = (LinearLayout) view;
        for (int i = 0; i < cursor.getColumnCount() && i < row.getChildCount(); i++) {
            ((TextView) row.getChildAt(i)).setText(cursor.isNull(i) ? "NULL" : cursor.getString(i));
        }
    }
}
