package it.fenletec.gea5.rest.tasks;

import android.content.Context;
import android.util.Log;

import it.fenletec.gea5.db.CommonsDAO;

/**
 * Empties the local tables before a data restore, keeping the readings done and not yet sent.
 */
public class ClearTask extends DownloadTask {

    public ClearTask(Context context, String name, String description) {
        super(context, name, description);
    }

    @Override
    public void doWork() {
        runInBackground(() -> Log.i(getTag(), "Letture conservate:" + CommonsDAO.clearMainTablesRipristinaDati()));
    }
}
