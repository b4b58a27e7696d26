package it.fenletec.gea5.rest.tasks;

import android.content.Context;

import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.LetturaExtra;

import java.util.List;

/**
 * Sends the extra readings (new users) with their photos, a page at a time; the server keeps
 * them, so each page sent is deleted here.
 */
public class LettureExtraTask extends BaseTask {

    private static final int PAGE = 10;

    public LettureExtraTask(Context context, String name, String description) {
        super(context, name, description, TaskType.UPLOAD);
    }

    @Override
    public void doWork() {
        runInBackground(() -> {
            List<LetturaExtra> page;
            while (!(page = ReadingsDAO.getListExtraReadingsToUpload(false, PAGE, 0)).isEmpty()) {
                send(service().sendLettureExtra(page));
                for (LetturaExtra letturaExtra : page) {
                    letturaExtra.delete();
                }
            }
        });
    }
}
