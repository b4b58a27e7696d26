/*
 * Checks the map screens, positions taken from GPS fixes, and the tracker job under Robolectric.
 * setUp grants location permissions, enables the GPS provider, puts a new GPSHelper on AppContext
 * and clears the static filters. feed pushes a fix through the shadowed LocationManager and idles
 * the main looper so listeners run before the test goes on. DevicesTestSupport.FakeMap receives
 * onMapReady, records markers and polylines, and can simulate taps and info-window clicks.
 * ReadingContext is also shared process-wide, so the tests that use it clear it first.
 */
package it.fenletec.gea5.devices;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.fenletec.gea5.R;
import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.activities.map.MapActivity;
import it.fenletec.gea5.activities.reading.mode_map.MapFragment;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.common.MapDirectionHelper;
import it.fenletec.gea5.common.TrackerHelper;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.common.reading.ReadingHelper;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.Letturista;
import it.fenletec.gea5.db.entities.PosizioneLetturista;
import it.fenletec.gea5.db.entities.RadioDato;
import it.fenletec.gea5.services.TrackerJobService;
import it.fenletec.gea5.standin.DirectionsStandInServer;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue "Map, GPS and tracker". Google Play services is absent: positions come from the platform GPS. */
@RunWith(RobolectricTestRunner.class)
public class DevicesMapTest {

    /**
     * HERE is the reader's GPS fix and CUSTOMER the target given to MapActivity. A drawn route
     * must start at the first and end at the second.
     */
    private static final LatLng HERE = new LatLng(45.4642, 9.1900);
    private static final LatLng CUSTOMER = new LatLng(45.4780, 9.2270);

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppContext.gpsHelper = new GPSHelper(app, null);
        // the pages narrow the readings through these process-wide filters
        AppContext.Filters.clearAll();
        AppContext.OldFilters.clearAll();
    }

    /** The GPS device reports a fix. */
    private void feed(LatLng position) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(position.latitude);
        fix.setLongitude(position.longitude);
        fix.setAltitude(120);
        fix.setTime(System.currentTimeMillis());
        // The fix is reported to LocationManager as the GPS provider's location, so registered
        // listeners receive it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Location callbacks are posted on the main looper, so idling delivers them before feed
        // returns.
        shadowOf(getMainLooper()).idle();
    }

    private static Lettura lettura(int id, String stato, String lat, String lng) {
        Lettura lettura = DevicesTestSupport.lettura(id, stato);
        lettura.indirizzo = "VIA DANTE";
        lettura.latitudine = lat;
        lettura.longitudine = lng;
        // Saved a second time so the address and coordinates reach the row. Null coordinates leave
        // the reading without a position.
        lettura.save();
        return lettura;
    }

    private MapActivity mapOf(Lettura lettura) {
        // The current reading is static, so it is reset before setting the one the map screen
        // edits.
        ReadingContext.clear();
        ReadingContext.setCurrentLettura(lettura);
        Intent intent = new Intent(app, MapActivity.class).putExtra(MapActivity.ARG_TARGET_NAME, "Rossi")
                .putExtra(MapActivity.ARG_TARGET_LATITUDE, CUSTOMER.latitude)
                .putExtra(MapActivity.ARG_TARGET_LONGITUDE, CUSTOMER.longitude);
        return Robolectric.buildActivity(MapActivity.class, intent).setup().get();
    }

    @Test
    public void mapActivityDrawsTheRouteFromTheReaderAndSavesAManualPosition() throws Exception {
        DirectionsStandInServer directions = new DirectionsStandInServer();
        directions.start();
        try {
            // commit writes synchronously, so the directions server address is stored before the
            // activity starts.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(MapDirectionHelper.PREF_DIRECTIONS_SERVER, directions.getUrl()).commit();
            // The fix comes before the activity is built, so the route can start from the reader's
            // position.
            feed(HERE);
            MapActivity activity = mapOf(lettura(1, "CAR", null, null));
            assertEquals("Rossi", ((TextView) activity.findViewById(R.id.mapLabelTitle)).getText().toString());

            DevicesTestSupport.FakeMap map = new DevicesTestSupport.FakeMap();
            activity.onMapReady(map.map);
            assertEquals(CUSTOMER, map.markers.get(0)[0]);
            // The route is fetched asynchronously from the directions server, so the test waits
            // for the first polyline.
            TestDevice.waitFor(() -> !map.polylines.isEmpty());
            List<LatLng> route = map.polylines.get(0).getPoints();
            // Tolerance of 1e-5 degrees on both ends of the route.
            assertEquals(HERE.latitude, route.get(0).latitude, 1e-5);
            assertEquals(HERE.longitude, route.get(0).longitude, 1e-5);
            assertEquals(CUSTOMER.latitude, route.get(route.size() - 1).latitude, 1e-5);
            assertEquals(CUSTOMER.longitude, route.get(route.size() - 1).longitude, 1e-5);

            // Enters marker-change mode. The tap sets a manual position, and "Indietro" writes it
            // into the current reading as the strings "45.47" and "9.21".
            activity.findViewById(R.id.map_button_change_marker).performClick();
            map.tap(new LatLng(45.47, 9.21));
            TestDevice.press(activity.getWindow().getDecorView(), "Indietro");
            assertEquals("45.47", ReadingContext.getCurrentLettura().manual_latitude);
            assertEquals("9.21", ReadingContext.getCurrentLettura().manual_longitude);
        } finally {
            directions.stop();
        }
    }

    /** Asked for a position with no target, after a fix and with the location permission then
     *  taken away: only a tapped position goes back. */
    @Test
    public void mapForResultReturnsOnlyATappedPosition() throws Exception {
        feed(HERE);
        // Permission is taken away after the fix, so the screen can only return a position the
        // user taps.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class));
        // Setting a calling activity before setup makes the screen act as started for a result.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, ViewPagerActivity.class));
        MapActivity activity = controller.setup().get();
        DevicesTestSupport.FakeMap map = new DevicesTestSupport.FakeMap();
        activity.onMapReady(map.map);

        String choose = activity.getString(R.string.map_change_marker_disable);
        // The first press with no tapped position must not finish the screen.
        TestDevice.press(activity.getWindow().getDecorView(), choose);
        assertFalse(activity.isFinishing());
        map.tap(new LatLng(45.47, 9.21));
        TestDevice.press(activity.getWindow().getDecorView(), choose);
        assertTrue(activity.isFinishing());
        assertEquals(45.47, shadowOf(activity).getResultIntent().getDoubleExtra(MapActivity.ARG_TARGET_LATITUDE, 0), 1e-9);
    }

    @Test
    public void mapModeShowsMarkersAndCountersAndOpensAMarkersReadings() throws Exception {
        ReadingContext.clear();
        // Reading 1 is done. Readings 2 and 3 are to do at two different spots. Reading 3's radio
        // reports ERROR_FLAGS 4. Reading 4 has no coordinates.
        lettura(1, "LET", "45.1", "9.1");
        lettura(2, "CAR", "45.1", "9.1");
        Lettura alarmed = lettura(3, "CAR", "45.2", "9.2");
        alarmed.matricola_radio = "R3";
        alarmed.save();
        RadioDato flags = new RadioDato();
        flags.matricola_radio = "R3";
        flags.chiave = "ERROR_FLAGS";
        flags.valore = "4";
        flags.fabbricante = "ACME";
        flags.dataora_rilevazione = "2026-01-01 10:00:00";
        flags.uuid = "u-3";
        flags.save();
        lettura(4, "CAR", null, null);

        ViewPagerActivity pager = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        Spinner mode = pager.findViewById(R.id.drawer_spinner_navigation);
        // Map mode is chosen by its label, so the test does not rely on the spinner's order.
        for (int i = 0; i < mode.getCount(); i++)
            if (app.getString(R.string.drawer_change_navigation_map).equals(mode.getItemAtPosition(i)))
                mode.setSelection(i);
        shadowOf(getMainLooper()).idle();

        // Reading 4 has no position, so only readings 2 and 3 count as to do. Reading 3 is also
        // the one alarm.
        assertEquals("2", ((TextView) pager.findViewById(R.id.map_counter_todo)).getText().toString());
        assertEquals("1", ((TextView) pager.findViewById(R.id.map_counter_done)).getText().toString());
        assertEquals("1", ((TextView) pager.findViewById(R.id.map_counter_alarm)).getText().toString());

        DevicesTestSupport.FakeMap map = new DevicesTestSupport.FakeMap();
        for (Fragment page : pager.getSupportFragmentManager().getFragments())
            if (page instanceof MapFragment)
                ((MapFragment) page).onMapReady(map.map);
        // Readings 1 and 2 share 45.1/9.1 and get one marker, so four readings give two markers.
        assertEquals(2, map.markers.size());
        assertEquals(new LatLng(45.1, 9.1), map.markers.get(0)[0]);
        assertEquals(new LatLng(45.2, 9.2), map.markers.get(1)[0]);

        // Opening the first marker's info window lists the two readings at that spot. Their ids
        // sum to 3 in either order, and the pager moves to page 1.
        map.clickInfoWindow(0);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, ReadingContext.listReadings.size());
        assertEquals(3, ReadingContext.listReadings.get(0).lettura_id + ReadingContext.listReadings.get(1).lettura_id);
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.viewPagerContent)).getCurrentItem());
    }

    @Test
    public void aReadingSavedAfterAFixCarriesThePosition() {
        feed(HERE);
        Lettura lettura = lettura(7, "CAR", null, null);
        // Preparing the reading copies the last fix into its walk-by coordinates. They are stored
        // as text and parse back to HERE.
        ReadingHelper.prepareLetturaForRadioSave(lettura);
        ReadingsDAO.saveLettura(lettura);
        Lettura saved = ReadingsDAO.getLetturaById(7);
        assertEquals(HERE.latitude, Double.parseDouble(saved.latitudine_walkby), 1e-9);
        assertEquals(HERE.longitude, Double.parseDouble(saved.longitudine_walkby), 1e-9);
    }

    @Test
    public void trackerJobFollowsTheLetturistaAndStoresPositions() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Letturista letturista = new Letturista();
        letturista.letturista_numero = 12;
        // tracker 1 makes checkAndLaunchTrackerJob schedule the job under
        // TrackerJobService.JOB_ID.
        letturista.tracker = 1;
        AppContext.Letturista = letturista;
        TrackerHelper.checkAndLaunchTrackerJob(app);
        assertNotNull(scheduler.getPendingJob(TrackerJobService.JOB_ID));

        feed(HERE);
        // The job is run directly with a null parameter, after the fix, so it stores that
        // position.
        Robolectric.buildService(TrackerJobService.class).create().get().onStartJob(null);
        PosizioneLetturista stored = new Select().from(PosizioneLetturista.class).executeSingle();
        assertEquals(HERE.latitude, stored.latitudine, 1e-9);
        // terminale takes the letturista number 12, and the new row is unsent (inviato 0).
        assertEquals(12, stored.terminale);
        assertEquals(0, stored.inviato);

        // Switching tracker to 0 and checking again cancels the pending job.
        letturista.tracker = 0;
        TrackerHelper.checkAndLaunchTrackerJob(app);
        assertNull(scheduler.getPendingJob(TrackerJobService.JOB_ID));
    }
}
