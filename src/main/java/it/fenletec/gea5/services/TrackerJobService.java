/*
 * Registers a periodic JobScheduler job under a fixed id through the static schedule and cancel
 * helpers. Each run writes at most one unsent PosizioneLetturista stamped with the current time
 * and the letturista's terminal number, and only when both a position and a letturista are found.
 */
package it.fenletec.gea5.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.PosizioneLetturista;

import java.util.Date;

/**
 * Periodic job of the reader's tracker: each run stores the reader's current position as a
 * PosizioneLetturista not yet sent. The position is the app's GPS fix when it has one, otherwise
 * the newest position the device knows.
 */
public class TrackerJobService extends JobService {

    public static final int JOB_ID = 7001;

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // An existing job is left as it is, so calling schedule again neither restarts nor
        // re-times the period.
        if (scheduler.getPendingJob(JOB_ID) != null)
            return;
        // The interval is the platform's minimum periodic interval, and setPersisted(false) means
        // the job is not kept across a reboot.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, TrackerJobService.class))
                .setPeriodic(JobInfo.getMinPeriodMillis())
                .setPersisted(false)
                .build();
        scheduler.schedule(job);
    }

    public static void cancel(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            double[] position = currentPosition();
            // Falls back to the stored letturista when the in-memory one is not loaded.
            Letturista letturista = AppContext.Letturista != null ? AppContext.Letturista : CommonsDAO.getLetturista();
            if (position != null && letturista != null) {
                PosizioneLetturista posizione = new PosizioneLetturista();
                posizione.inviato = 0;
                posizione.dataoraposizione = new Date();
                posizione.latitudine = position[0];
                posizione.longitudine = position[1];
                posizione.terminale = letturista.letturista_numero;
                posizione.save();
            }
        } catch (Exception e) {
            // Any failure is only logged; the run still reports itself finished.
            e.printStackTrace();
        }
        // False tells the scheduler the work is done, since it all ran synchronously above.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // True asks the scheduler to reschedule a run that was stopped early.
        return true;
    }

    private double[] currentPosition() {
        // A gpsHelper latitude of -1 is treated as having no fix.
        if (AppContext.gpsHelper != null && AppContext.gpsHelper.getLatitude() != -1)
            return new double[]{AppContext.gpsHelper.getLatitude(), AppContext.gpsHelper.getLongitude()};

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // The fix with the latest timestamp wins; for example a network fix at 10:05 beats
                // a GPS fix at 10:01.
                if (location != null && (newest == null || location.getTime() > newest.getTime()))
                    newest = location;
            }
        } catch (SecurityException e) {
            // Without location permission the lookup throws and the run stores nothing.
            return null;
        }
        return newest != null ? new double[]{newest.getLatitude(), newest.getLongitude()} : null;
    }
}
