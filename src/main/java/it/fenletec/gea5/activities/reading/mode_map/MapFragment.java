/*
 * Builds position groups and counters synchronously in onViewCreated from
 * ReadingsDAO.getMapReadings. It then adds a SupportMapFragment child and waits for onMapReady,
 * which adds one coloured marker per group, tags it with the group and centres the camera on the
 * first group. The follow switch passes this fragment to the shared AppContext.gpsHelper, so
 * OnLocationChanged recentres the camera. onDestroyView undoes that and drops the map. Tapping an
 * info window puts the group's marker and readings in ReadingContext and asks ViewPagerActivity
 * for the linear mode.
 */
package it.fenletec.gea5.activities.reading.mode_map;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.reading.navigation.geo.ViewPagerActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelperOldAPI;
import it.fenletec.gea5.common.reading.ReadingContext;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

import java.util.ArrayList;
import java.util.List;

/**
 * Map mode of the readings pager: one marker for each position that has readings, coloured by
 * their state, the counters of the readings to do, done and with an alarm, and the follow-me
 * switch that keeps the map on the reader's position. Tapping a marker's title opens its readings
 * in the linear list.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, GPSHelperOldAPI.IGPSHelper {

    /**
     * Zoom for the first camera move, and for following when the current zoom reads 0.
     */
    private static final float DEFAULT_ZOOM_LEVEL = 15;

    private GoogleMap map;
    /**
     * Groups in DAO order, filled by loadReadings and read by onMapReady; the first entry decides
     * the initial camera.
     */
    private final List<ReadingMarker> readingMarkers = new ArrayList<>();
    private CompoundButton followSwitch;

    public MapFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        followSwitch = view.findViewById(R.id.map_switch_follow);
        followSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking passes this fragment to the helper's setParent, unchecking passes null.
                // Without a helper the switch changes nothing.
                if (AppContext.gpsHelper != null)
                    AppContext.gpsHelper.setParent(isChecked ? MapFragment.this : null);
            }
        });

        // Runs before the map is requested, so readingMarkers is complete by the time onMapReady
        // walks it.
        loadReadings(view);

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // The map lives as a child fragment inside the R.id.map container.
        getChildFragmentManager().beginTransaction().add(R.id.map, mapFragment).commit();
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the helper's parent only while the switch is on, the only state in which this
        // fragment set it.
        if (followSwitch != null && followSwitch.isChecked() && AppContext.gpsHelper != null)
            AppContext.gpsHelper.setParent(null);
        // With map null, OnLocationChanged ignores later fixes.
        map = null;
    }

    /**
     * Groups the readings that have a position by position (the DAO orders them so) and counts
     * them by state.
     */
    private void loadReadings(View view) {
        // Cleared so that a recreated view does not add its groups after the old ones.
        readingMarkers.clear();
        int todo = 0;
        int done = 0;
        int alarm = 0;
        ReadingMarker current = null;
        for (Lettura lettura : ReadingsDAO.getMapReadings()) {
            LatLng position;
            try {
                // Readings whose coordinates do not parse are skipped entirely, counters included.
                position = new LatLng(Double.parseDouble(lettura.latitudine), Double.parseDouble(lettura.longitudine));
            } catch (NumberFormatException e) {
                continue;
            }
            // Only state "LET" counts as done; any other state counts as to do.
            boolean isDone = "LET".equals(lettura.stato);
            boolean isAlarmed = ReadingsDAO.isReadingAlarmed(lettura);
            if (isDone)
                done++;
            else
                todo++;
            // Alarms are counted separately, so one reading can add to both done and alarm.
            if (isAlarmed)
                alarm++;

            // Only consecutive readings with exactly equal coordinates are merged. Positions A, A,
            // B, A give three groups: A(2), B(1), A(1).
            if (current == null || !current.position.equals(position)) {
                current = new ReadingMarker(position);
                readingMarkers.add(current);
            }
            current.add(lettura, isDone, isAlarmed);
        }
        ((TextView) view.findViewById(R.id.map_counter_todo)).setText(String.valueOf(todo));
        ((TextView) view.findViewById(R.id.map_counter_done)).setText(String.valueOf(done));
        ((TextView) view.findViewById(R.id.map_counter_alarm)).setText(String.valueOf(alarm));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        for (ReadingMarker readingMarker : readingMarkers) {
            // The resource colour is converted to HSV and only its hue reaches defaultMarker.
            float[] hsv = new float[3];
            Color.colorToHSV(ContextCompat.getColor(requireContext(), readingMarker.getColorRes()), hsv);
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(readingMarker.position)
                    .title(readingMarker.getTitle())
                    .icon(BitmapDescriptorFactory.defaultMarker(hsv[0])));
            // The tag lets the info-window click find the marker's group again.
            if (marker != null)
                marker.setTag(readingMarker);
        }
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(@NonNull Marker marker) {
                openReadings(marker, (ReadingMarker) marker.getTag());
            }
        });
        // With no groups, the camera stays where the map put it.
        if (!readingMarkers.isEmpty())
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(readingMarkers.get(0).position, DEFAULT_ZOOM_LEVEL));
    }

    /**
     * The readings of the marker become the list that the linear mode shows.
     */
    private void openReadings(Marker marker, ReadingMarker readingMarker) {
        // Does nothing for an untagged marker, or when the host is not ViewPagerActivity.
        if (readingMarker == null || !(getActivity() instanceof ViewPagerActivity))
            return;
        ReadingContext.selectedMarker = marker;
        // The shared list is the group's own list; LinearReadingFragment returns it when opened
        // from the map.
        ReadingContext.listReadings = readingMarker.readings;
        ((ViewPagerActivity) getActivity()).changeToLinearModeFromMap();
    }

    @Override
    public void OnLocationChanged(Location location) {
        if (map != null && location != null && followSwitch != null && followSwitch.isChecked()) {
            // Keeps the user's current zoom, falling back to the default when there is no camera
            // position or its zoom is 0.
            float zoom = map.getCameraPosition() == null || map.getCameraPosition().zoom == 0
                    ? DEFAULT_ZOOM_LEVEL : map.getCameraPosition().zoom;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(), location.getLongitude()), zoom));
        }
    }

    /**
     * The readings at one position and the colour of their marker.
     */
    private static class ReadingMarker {
        final LatLng position;
        final List<Lettura> readings = new ArrayList<>();
        /**
         * Compared with readings.size() to tell an all-done group from a mixed one.
         */
        private int done;
        private boolean alarmed;

        ReadingMarker(LatLng position) {
            this.position = position;
        }

        void add(Lettura lettura, boolean isDone, boolean isAlarmed) {
            readings.add(lettura);
            if (isDone)
                done++;
            // Once any reading is alarmed, the group stays alarmed.
            alarmed |= isAlarmed;
        }

        /** Alarm first, then all done, none done (radio meters apart) or a mix. */
        int getColorRes() {
            if (alarmed)
                return R.color.colorMapReadingAnomaly;
            if (done == readings.size())
                return R.color.colorMapReadingDone;
            if (done > 0)
                return R.color.colorMapReadingMix;
            // No alarm and nothing done: one reading without matricola_radio makes the colour
            // normal, and only when every reading has one is it radio.
            for (Lettura lettura : readings) {
                if (lettura.matricola_radio == null || lettura.matricola_radio.isEmpty())
                    return R.color.colorMapReadingNormal;
            }
            return R.color.colorMapReadingRadio;
        }

        String getTitle() {
            // Uses the first reading's address: indirizzo "Main St", civico "5" and three readings
            // give "Main St 5 (3)", and both null give " (3)". A group always holds at least one
            // reading, because add follows its creation.
            Lettura first = readings.get(0);
            String address = (first.indirizzo == null ? "" : first.indirizzo)
                    + (first.civico == null ? "" : " " + first.civico);
            return address.trim() + " (" + readings.size() + ")";
        }
    }
}
