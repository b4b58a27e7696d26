/*
 * Turns a list of readings into list rows. getCount, getItem and getItemId read the current list,
 * and getView fills one row per reading, reusing a recycled row when the list view passes one.
 * setLetture swaps in a new list and asks the list view to redraw.
 */
package it.fenletec.gea5.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import it.fenletec.gea5.R;
import it.fenletec.gea5.db.entities.Lettura;

/** One row per reading of a list. */
public class LettureListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Replaced by setLetture. A null list counts as empty in getCount, while getItem and getItemId
     * index the list directly.
     */
    private List<Lettura> letture;

    public LettureListAdapter(Context context, List<Lettura> letture) {
        this.context = context;
        this.letture = letture;
    }

    public void setLetture(List<Lettura> letture) {
        this.letture = letture;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return letture == null ? 0 : letture.size();
    }

    @Override
    public Lettura getItem(int position) {
        return letture.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the reading's lettura_id.
        return letture.get(position).lettura_id;
    }

    /** Customer, address, meter serial and ente; the background shows the reading's state. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. All five texts and the background are set below, so
        // nothing of the previous reading stays on it.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.activity_nav_singola_riga, parent, false);
        Lettura lettura = getItem(position);
        ((TextView) row.findViewById(R.id.letturaTitolo)).setText(lettura.utente);
        ((TextView) row.findViewById(R.id.lettura_riga1)).setText(lettura.indirizzo == null ? "" : lettura.getIndirizzoCompleto());
        ((TextView) row.findViewById(R.id.lettura_riga2)).setText(lettura.getLocalitaCompleta());
        ((TextView) row.findViewById(R.id.lettura_riga3)).setText(lettura.matricola);
        ((TextView) row.findViewById(R.id.lettura_riga4)).setText(lettura.ente_descrizione);
        // The default background is kept unless stato is "LET". Then lettura_eseguita "N" gives
        // the impossible-reading colour, and any other value, null included, gives the done
        // colour: stato "LET" with lettura_eseguita "S" gives colorReadingDone.
        int color = R.color.listRowBackground;
        if ("LET".equals(lettura.stato))
            color = "N".equals(lettura.lettura_eseguita) ? R.color.colorReadingImpossible : R.color.colorReadingDone;
        row.setBackgroundColor(ContextCompat.getColor(context, color));
        return row;
    }
}
