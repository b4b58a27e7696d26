/*
 * Uploads a record of an app action, the build version name and the terminal identifier to the
 * logging endpoint, as a task of upload type. doWork builds the payload, gets the service from
 * RestClient.getServiceLog and enqueues the call, so it returns before any answer arrives. The
 * outcome is only logged, from one of the two callbacks. Timestamps for start, call start, call
 * end and end go to the SLF4J logger through the shared df formatter.
 */
package it.fenletec.gea5.rest.tasks;

import android.content.Context;
import android.util.Log;

import it.fenletec.gea5.BuildConfig;
import it.fenletec.gea5.logger.ActionType;
import it.fenletec.gea5.logger.LoggerVersionApp;
import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoggerVersionAppTask extends BaseTask {

    Logger log = LoggerFactory.getLogger(LoggerVersionAppTask.class);
    /**
     * Uses a millisecond pattern so the START, CALL START, CALL END and END entries can be
     * compared for timing.
     */
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.getDefault());

    private ActionType actionType;
    private String terminale;

    public LoggerVersionAppTask(Context context, String name, String description, ActionType actionType, String terminale) {
        super(context, name, description, TaskType.UPLOAD);

        this.actionType = actionType;
        this.terminale = terminale;
    }

    @Override
    public void doWork() {
        log.debug("{} START {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));

        SyncDownService service = RestClient.getServiceLog(context, SyncDownService.class);

        String buildVersion = BuildConfig.VERSION_NAME;
        // actionType must be non-null because its toString is sent as the action name.
        // VERSION_NAME is the versionName of the running build.
        LoggerVersionApp versionApp = new LoggerVersionApp(this.actionType.toString(), buildVersion, this.terminale);

        log.debug("{} CALL START {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
        Call<ApiResponse> callApp = service.sendActionAndVersionApp(versionApp);

        // utilizzo enqueue per fare una chiamata non bloccante
        callApp.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                log.debug("{} CALL END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.debug("{} Response code {}, message {}", this.getClass().getSimpleName(), response.code(), response.message());

                // Only an HTTP status in the 2xx range counts as success. Other statuses still
                // arrive here, not in onFailure, and are logged as warnings with the server
                // message.
                if(response.isSuccessful()){
                    Log.i(getTag(), "LoggerVersionAppTask OK");
                }else{
                    Log.w(getTag(), "LoggerVersionAppTask NO SUCCESSFUL, " + response.message());
                }

                log.debug("{} END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                log.debug("{} CALL END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
                log.error("{} CALL error {}", this.getClass().getSimpleName(), t.getMessage());

                Log.e(getTag(), "LoggerVersionAppTask ERROR, " + t.getMessage());

                log.debug("{} END {}", this.getClass().getSimpleName(), df.format(Calendar.getInstance().getTime()));
            }
        });
    }

}
