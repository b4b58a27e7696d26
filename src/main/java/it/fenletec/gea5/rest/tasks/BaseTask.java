package it.fenletec.gea5.rest.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import it.fenletec.gea5.rest.RestClient;
import it.fenletec.gea5.rest.SyncDownService;
import it.fenletec.gea5.rest.entities.ApiResponse;
import it.fenletec.gea5.rest.tasks.status.FailedStatus;
import it.fenletec.gea5.rest.tasks.status.RunningStatus;
import it.fenletec.gea5.rest.tasks.status.SuccessfulStatus;
import it.fenletec.gea5.rest.tasks.status.TaskStatus;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Response;

/**
 * One step of a synchronisation. doWork() returns at once: the work runs on a background thread
 * and its status changes (running, then successful or failed) reach the listener on the UI
 * thread.
 */
public abstract class BaseTask {

    public enum TaskType { UPLOAD, DOWNLOAD }

    public interface StatusChangedListener {
        void onStatusChanged(BaseTask task, TaskStatus status);
    }

    /** The body of a task; an exception fails the task with its message. */
    protected interface Work {
        void run() throws Exception;
    }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    protected final Context context;
    private final String name;
    private final String description;
    private final TaskType type;
    private TaskStatus status;
    private StatusChangedListener statusChangedListener;

    public BaseTask(Context context, String name, String description, TaskType type) {
        this.context = context;
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public abstract void doWork();

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public TaskType getType() {
        return type;
    }

    /** Null until the task starts. */
    public TaskStatus getStatus() {
        return status;
    }

    public String getTag() {
        return getClass().getSimpleName();
    }

    public void setStatusChangedListener(StatusChangedListener listener) {
        this.statusChangedListener = listener;
    }

    protected void setStatus(TaskStatus newStatus) {
        new Handler(Looper.getMainLooper()).post(() -> {
            status = newStatus;
            if (statusChangedListener != null) {
                statusChangedListener.onStatusChanged(this, newStatus);
            }
        });
    }

    /**
     * Runs work on the tasks' thread, reporting its status.
     */
    protected void runInBackground(Work work) {
        setStatus(new RunningStatus());
        EXECUTOR.execute(() -> {
            try {
                work.run();
                setStatus(new SuccessfulStatus());
            } catch (Exception e) {
                Log.e(getTag(), name + " failed", e);
                setStatus(new FailedStatus(e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        });
    }

    protected SyncDownService service() {
        return RestClient.getServiceLog(context, SyncDownService.class);
    }

    /**
     * Runs call and answers the data of its response; a failed call throws with the server's
     * code and message.
     */
    protected <T> T execute(Call<ApiResponse<T>> call) throws IOException {
        Response<ApiResponse<T>> response = call.execute();
        if (!response.isSuccessful() || response.body() == null || response.body().data == null) {
            throw new IOException("Errore del server: " + response.code() + " " + response.message());
        }
        return response.body().data;
    }

    /**
     * Runs an upload call; a failed call throws with the server's code and message.
     */
    @SuppressWarnings("rawtypes")
    protected void send(Call<ApiResponse> call) throws IOException {
        Response<ApiResponse> response = call.execute();
        if (!response.isSuccessful()) {
            throw new IOException("Errore del server: " + response.code() + " " + response.message());
        }
    }
}
