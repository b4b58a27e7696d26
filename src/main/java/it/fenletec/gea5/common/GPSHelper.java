/*
 * Keeps the latest device position, satellite count and PDOP for the app, fed by the fused
 * location client and the platform LocationManager. registerForUpdates starts fused updates at the
 * interval stored in GeaSystem. While locationManager is null it also adds an NMEA listener, a
 * GNSS status callback and platform fixes; unregisterForUpdates removes them so a later
 * registration adds them again. Every fix goes through locationCallback, which stores it with its
 * receipt time and hands it to the parent; platform fixes take that path only when Google Play
 * services are missing. The getters read the stored fix and treat one older than seven minutes as
 * absent.
 */
package it.fenletec.gea5.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.common.primitives.Doubles;

import it.fenletec.gea5.R;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.GeaSystem;

import java.util.Collections;

/**
 * Acts as its own GNSS status callback and platform location listener, so this one instance is
 * what registerForUpdates adds and unregisterForUpdates removes.
 */
public class GPSHelper extends GnssStatus.Callback implements LocationListener {

    LocationManager locationManager;
    private boolean isGPSEnabled = false;
    private boolean isRegisteredForUpdates;
    private int satellitesCount;
    private FusedLocationProviderClient locationClient;
    private Boolean fusedLocationAvailable;

    /**
     * Last fix from either source; locationTime is the wall-clock time it arrived, not the fix's
     * own time, and the seven-minute freshness checks compare against it.
     */
    private Location location;
    private long locationTime;

    /**
     * PDOP text from the last GPGSA sentence whose PDOP field was non-empty, kept unparsed until
     * getPdop reads it.
     */
    protected String latestPdop;

    /**
     * Receives every stored fix; when null, fixes are only stored.
     */
    private GPSHelperOldAPI.IGPSHelper parent;

    private Context context;

    /**
     * Single entry point for fixes: fused results arrive here directly, platform fixes arrive
     * through onLocationChanged.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {

            // getLastLocation is the newest fix in the batch; earlier fixes in the same result are
            // not kept.
            location = locationResult.getLastLocation();
            locationTime = System.currentTimeMillis();
            if(parent != null) {
                parent.OnLocationChanged(location);
            }
        }
    };

    public GPSHelper(Context ctx, GPSHelperOldAPI.IGPSHelper parent) {
        this(ctx);
        this.parent = parent;
    }

    public GPSHelper(Context ctx) {
        context = ctx;
        if(context != null) {
            // This call runs while locationManager is still null, so it is the call that adds the
            // NMEA listener, the satellite callback and the platform fixes.
            registerForUpdates();
        }
        // With a non-null context, registerForUpdates has already set locationManager, so this
        // assigns the same service again.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    }

    public boolean isRegisteredForUpdates() {
        return isRegisteredForUpdates;
    }

    public int getSatellitesCount() {
        return satellitesCount;
    }

    public boolean hasGPSProviderEnabled() {
        // A local manager keeps locationManager null after unregisterForUpdates, so the next
        // registerForUpdates still adds the listeners again.
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void showSettingAlert(final Context ctx) {
        showSettingAlert(ctx, ctx.getString(R.string.map_gps_disabled_title), ctx.getString(R.string.map_gps_disabled_text));
    }

    /**
     * Back presses and outside taps do not dismiss the dialog; its only button opens the system
     * location-source settings.
     */
    public static void showSettingAlert(final Context ctx, String title, String msg) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.map_gps_open_settings,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Intent intent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                ctx.startActivity(intent);
                            }
                        }).setCancelable(false);
        dialog.show();
    }

    /**
     * Replaces the receiver of later fixes; passing null stops forwarding.
     */
    public void setParent(GPSHelperOldAPI.IGPSHelper parent) {
        this.parent = parent;
    }

    public void registerForUpdates() {
        isRegisteredForUpdates = true;
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        }
        GeaSystem gs = CommonsDAO.getGeaSystem();
        LocationRequest locationRequest = LocationRequest.create();

        // gs.intervallo_aggiornamento_gps is in seconds and defaults to 10 when no GeaSystem row
        // exists; for example 5 becomes 5000 ms. Setting the fastest interval to the same value
        // keeps fused fixes from arriving faster than that.
        locationRequest.setInterval(((gs != null) ? gs.intervallo_aggiornamento_gps : 10) * 1000);
        locationRequest.setFastestInterval(((gs != null) ? gs.intervallo_aggiornamento_gps : 10) * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Fused callbacks are posted to the looper of the thread that calls this method.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

        // The NMEA listener, the satellite callback and the platform fixes are added only when
        // locationManager is null. unregisterForUpdates sets it back to null after removing them,
        // so the next call adds them again.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            this.isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // On Android 11 and later the NMEA listener runs on the main-thread executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                locationManager.addNmeaListener(context.getMainExecutor(), mMessageListener);
            } else {
                locationManager.addNmeaListener(mMessageListener);
            }
            // Picks the most accurate enabled provider; the request below asks it for a fix at
            // most every 1000 ms, with no minimum distance.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            String provider = locationManager.getBestProvider(criteria, true);

            // Satellite count comes from the GNSS callback. This listener's onLocationChanged uses
            // fixes only without Google Play services, so otherwise the position comes only from the
            // fused callback.
            locationManager.registerGnssStatusCallback(this);
            locationManager.requestLocationUpdates(provider, 1000, 0, this);

        }

    }

    public void unregisterForUpdates() {
        isRegisteredForUpdates = false;
        // Requires an earlier registerForUpdates, since that is where locationClient is created.
        locationClient.removeLocationUpdates(locationCallback);

        if (locationManager != null) {
            // A removal that throws is only logged; locationManager then keeps its value, so the
            // next registerForUpdates does not add the platform listeners again.
            try {
                locationManager.removeNmeaListener(mMessageListener);
                locationManager.unregisterGnssStatusCallback(this);
                locationManager.removeUpdates(this);
                locationManager = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean hasLocation() {
        return (location != null);
    }

    // Fixes older than seven minutes are treated as unavailable
    public double getLatitude() {
        // A fix counts as fresh for 420000 ms (7 × 60 × 1000) after it arrived, whatever its own
        // timestamp; otherwise the result is -1.
        if (location != null && System.currentTimeMillis() - locationTime < 420000L) {
            return location.getLatitude();
        }
        return -1;
    }

    public double getLongitude() {
        if (location != null && System.currentTimeMillis() - locationTime < 420000L) {
            return location.getLongitude();
        }
        return -1;
    }

    /**
     * Returns the fix's own timestamp with no freshness check, so it can report a fix that the
     * coordinate getters already treat as absent.
     */
    public long getLocationTime() {
        if (location != null) {
            return location.getTime();
        }
        return -1;
    }

    /**
     * Altitude and accuracy fall back to 0.0 rather than -1 when there is no fresh fix.
     */
    public double getAltitude() {
        if (location != null && System.currentTimeMillis() - locationTime < 420000L) {
            return location.getAltitude();
        }
        return 0.0;
    }

    public double getAccuracy() {
        if (location != null && System.currentTimeMillis() - locationTime < 420000L) {
            return location.getAccuracy();
        }
        return 0.0;
    }

    public double getPdop() {
        if (latestPdop != null) {
            try {
                // Doubles.tryParse returns null for text it cannot read; unboxing that null into
                // the double result throws, and the catch turns it into -1.
                return Doubles.tryParse(latestPdop);
            } catch (Exception e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Without Google Play services the fused client delivers nothing: the platform fixes take
        // its place.
        if (!isFusedLocationAvailable()) {
            // Wrapping the fix in a one-item LocationResult sends it through the same storing and
            // forwarding as fused results.
            locationCallback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }
    }

    /**
     * The Play services check runs once: the Boolean stays null until the first platform fix asks
     * for it, and is cached from then on.
     */
    private boolean isFusedLocationAvailable() {
        if (fusedLocationAvailable == null) {
            fusedLocationAvailable = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        }
        return fusedLocationAvailable;
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onSatelliteStatusChanged(@NonNull GnssStatus status) {
        super.onSatelliteStatusChanged(status);
        // getSatelliteCount counts every satellite in the report, whether or not it is used in the
        // fix.
        satellitesCount = status.getSatelliteCount();
    }

    /**
     * Only GPGSA sentences, matched case-insensitively, are read. In that sentence field 15 is
     * PDOP, after the tag, the fix mode, the fix type and twelve satellite slots. A sentence with
     * fewer fields or an empty PDOP leaves the previous value in place.
     */
    private OnNmeaMessageListener mMessageListener = new OnNmeaMessageListener() {
        @Override
        public void onNmeaMessage(String message, long timestamp) {
            if (JavaHelper.isNullOrEmpty(message)) return;
            String[] parts = message.split(",");
            if (parts[0].equalsIgnoreCase("$GPGSA")) {
                if (parts.length > 15) {
                    if (!JavaHelper.isNullOrEmpty(parts[15])) {
                        latestPdop = parts[15];
                    }
                }
            }
        }
    };
}
