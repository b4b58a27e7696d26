package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;

import java.util.List;

/**
 * A task that downloads server data into the local tables.
 */
public abstract class DownloadTask extends BaseTask {

    public DownloadTask(Context context, String name, String description) {
        super(context, name, description, TaskType.DOWNLOAD);
    }

    /**
     * Replaces every row of table with rows, all or nothing.
     */
    protected static <T extends Model> void replaceTable(Class<T> table, List<T> rows) {
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(table).execute();
            for (T row : rows) {
                row.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
