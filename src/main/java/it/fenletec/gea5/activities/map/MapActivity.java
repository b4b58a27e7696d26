/*
 * Shows a Google map with the user's GPS position and an optional target passed in the
 * ARG_TARGET_* extras, and draws a driving route between them when both are known and internet is
 * available. onCreate reads the extras, attaches to the shared AppContext.gpsHelper and adds a
 * SupportMapFragment whose onMapReady callback places the camera, marker and route. The GPS helper
 * parent is cleared in onPause and set again in onResume. Started for a result, the screen is in
 * marker-editing mode and returns the marker coordinates through the confirm button. Otherwise
 * that button toggles dragging, and the back button writes the marker position into the current
 * reading's manual coordinates.
 */
package it.fenletec.gea5.activities.map;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.fenletec.gea5.R;
import it.fenletec.gea5.activities.common.BaseActivity;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.GPSHelper;
import it.fenletec.gea5.common.GPSHelperOldAPI;
import it.fenletec.gea5.common.InternetHelper;
import it.fenletec.gea5.common.LogHelper;
import it.fenletec.gea5.common.MapDirectionHelper;
import it.fenletec.gea5.common.UIHelper;
import it.fenletec.gea5.common.reading.ReadingContext;

import org.w3c.dom.Document;

public class MapActivity extends BaseActivity implements
                                                OnMapReadyCallback,
                                                GoogleApiClient.ConnectionCallbacks,
                                                GoogleApiClient.OnConnectionFailedListener,
                                                GPSHelperOldAPI.IGPSHelper{

    /**
     * Intent extra keys, used both for the incoming target name and coordinates and for the
     * coordinates returned in result mode.
     */
    public static final String ARG_TARGET_NAME = "target_name";
    public static final String ARG_TARGET_LATITUDE = "target_lat";
    public static final String ARG_TARGET_LONGITUDE = "target_long";

    /**
     * Null until onMapReady. The map-type listener and updateMyLocation check it before use.
     */
    private GoogleMap map;

    private GPSHelper gpsHelper;
    private InternetHelper internetHelper;

    /**
     * A latitude of exactly 0 counts as unknown in isMyLocationAvailable and
     * isTargetLocationAvailable.
     */
    private LatLng myLocation;
    private LatLng targetLocation;
    private String targetName;

    /**
     * Used for the first camera and whenever the camera has no zoom yet.
     */
    private static final float DEFAULT_ZOOM_LEVEL = 15;

    private RadioGroup mRadioMap;
    private Button mButtonChangeMarker;
    private Context mContext;
    /**
     * Created in onMapReady. With a known target it sits there and is visible. Otherwise it sits
     * at the own position and stays hidden until a tap in editing mode shows it.
     */
    private Marker mMarker;

    /**
     * True while map taps move the marker. It starts true in result mode, and the button toggles
     * it otherwise.
     */
    private boolean isChangingMarker = false;

    private View.OnClickListener mButtonMarkerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            // In result mode the marker coordinates go back with RESULT_OK. A missing marker, one
            // still hidden (no target and no tap yet) or latitude -1 shows an alert and keeps the
            // screen open.
            if (getCallingActivity() != null) {

                if (mMarker != null
                        && mMarker.isVisible()
                        && mMarker.getPosition() != null
                        && mMarker.getPosition().latitude != -1) {

                    // The coordinates go back as double extras under the same keys used for the
                    // incoming target.
                    Intent i = new Intent();
                    i.putExtra(ARG_TARGET_LATITUDE, mMarker.getPosition().latitude);
                    i.putExtra(ARG_TARGET_LONGITUDE, mMarker.getPosition().longitude);
                    setResult(RESULT_OK, i);
                    finish();

                } else {
                    GPSHelper.showSettingAlert(mContext, getString(R.string.map_marker_not_correct_title), getString(R.string.map_marker_not_correct_text));
                }

            } else {

                // Outside result mode the button toggles dragging. Its label switches between the
                // enable and disable texts so it names the next action.
                if (isChangingMarker && mMarker != null) {

                    mMarker.setDraggable(false);
                    isChangingMarker = false;

                    mButtonChangeMarker.setText(getResources().getString(R.string.map_change_marker));
                } else if (mMarker != null) {

                    mMarker.setDraggable(true);
                    isChangingMarker = true;

                    mButtonChangeMarker.setText(getResources().getString(R.string.map_change_marker_disable));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);

        mContext = this;
        mRadioMap = findViewById(R.id.rg_views);
        mButtonChangeMarker = findViewById(R.id.map_button_change_marker);

        mRadioMap.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // A map-type choice made before onMapReady has no effect because map is still
                // null.
                if (i == R.id.rb_normal) {
                    if (map != null) {
                        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    }
                } else if (i == R.id.rb_satellite) {
                    if (map != null) {
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }
                }
            }
        });

        mButtonChangeMarker.setOnClickListener(mButtonMarkerListener);

        // Started for a result, the screen begins in editing mode, so the first tap on the map
        // places the marker.
        if (getCallingActivity() != null) {

            if (mMarker != null) {
                mMarker.setDraggable(true);
            }

            isChangingMarker = true;
            mButtonChangeMarker.setText(getResources().getString(R.string.map_change_marker_disable));
        }

        // Order matters: loadParams sets targetLocation and initGPS sets gpsHelper, and initView
        // reads gpsHelper for the starting camera. If initGPS fails, initView throws, and the
        // exception is logged as an alert.
        loadParams();
        initGPS();
        initView();

        //internet
        initConnectivityInternet();

        // LOGGA NAVIGAZIONE
	    LogHelper.logActivityNavigation(MapActivity.class);
    }

	@Override
	public void onPause(){
		super.onPause();

		try{
			// The parent is cleared while paused and set again in onResume. Exceptions, such as a
			// null gpsHelper after a failed initGPS, are only logged.
			gpsHelper.setParent(null);
		}catch(Exception ex){
			logException(ex);
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		try{
			gpsHelper.setParent(this);
		}catch(Exception ex){
			logException(ex);
		}
	}
    
    private boolean isMyLocationAvailable(){
        // A 0,0 position therefore counts as no position for camera placement, marker placement
        // and the route.
        return (myLocation != null && myLocation.latitude != 0);
    }
    
    private boolean isTargetLocationAvailable(){
        // loadParams defaults missing coordinates to 0, so a target given without coordinates
        // counts as unavailable.
        return (targetLocation != null && targetLocation.latitude != 0);
    }
    
    private void updateMyLocation(){

		    // Does nothing until the helper has a location and the map exists, so an early
		    // onConnected call is harmless.
		    if (gpsHelper.hasLocation() && this.map != null) {

			    myLocation = new LatLng (
					    gpsHelper.getLatitude(),
					    gpsHelper.getLongitude());

			    if (isMyLocationAvailable()) {

				    float currentZoom;

				    // Keeps the zoom the user has set. Before the camera has a zoom (0 or no
				    // position), it falls back to DEFAULT_ZOOM_LEVEL, 15.
				    if (map.getCameraPosition() == null || map.getCameraPosition().zoom == 0) {
					    currentZoom = DEFAULT_ZOOM_LEVEL;
				    } else {
					    currentZoom = map.getCameraPosition().zoom;
				    }

				    map.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, currentZoom));
			    }
		    }
	    }
    
    private void loadParams(){
        try{

	  // Without extras, targetLocation stays null and the title is not set. With extras but no
	  // coordinates, it becomes 0,0, which isTargetLocationAvailable rejects.
	  if (getIntent().getExtras() != null) {

                this.targetName = getIntent().getStringExtra(ARG_TARGET_NAME);

		        textViewSetString(R.id.mapLabelTitle, this.targetName);

		        double TargetLatitude = getIntent().getDoubleExtra(ARG_TARGET_LATITUDE, 0);
                double TargetLongitude = getIntent().getDoubleExtra(ARG_TARGET_LONGITUDE, 0);

				this.targetLocation = new LatLng(TargetLatitude, TargetLongitude);
            }
         }catch (Exception ex) {
    		 logException(ex, UIHelper.MessageTypes.Alert);
        }
    }
    
    // Internet 
	private void initConnectivityInternet(){
		internetHelper = new InternetHelper(this);
	}
    
    private void initGPS() {
        try {
	        this.gpsHelper = AppContext.gpsHelper;
            this.gpsHelper.setParent(this);

            // When the GPS provider is off, the user is prompted with the settings alert, but the
            // screen still opens.
            if(!this.gpsHelper.hasGPSProviderEnabled()){
                GPSHelper.showSettingAlert(this);
            }

        } catch (Exception ex) {
	    	logException(ex, UIHelper.MessageTypes.Alert);
        }
    }
    
    private void initView(){
        try{

            // The helper's current position, possibly 0,0, becomes the first camera target, and
            // onMapReady may move the camera later.
            myLocation = new LatLng(
                    gpsHelper.getLatitude(),
                    gpsHelper.getLongitude());

            GoogleMapOptions mapOptions = new GoogleMapOptions();
             mapOptions
                    .mapType(GoogleMap.MAP_TYPE_NORMAL)
                     .compassEnabled(false)
                     .rotateGesturesEnabled(true)
                     .tiltGesturesEnabled(false)

                    .scrollGesturesEnabled(true)
                    .zoomControlsEnabled(true)
                    .zoomGesturesEnabled(true)

                    .camera(new CameraPosition(myLocation, DEFAULT_ZOOM_LEVEL, 0, 0));

            // The map fragment is added in code into mapContainer, and getMapAsync calls
            // onMapReady on this activity once the map can be used.
            SupportMapFragment mapFragment = SupportMapFragment.newInstance(mapOptions);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.mapContainer, mapFragment).commit();
            mapFragment.getMapAsync(this);

        }catch (Exception ex) {
        	logException(ex, UIHelper.MessageTypes.Alert);
        }
    }
    
    // Activities Methods
    public void mapBtnBackClick(View v){
        // Outside result mode, leaving stores the marker position as text in the current reading's
        // manual latitude and longitude. In result mode coordinates leave only through the confirm
        // button.
        if (getCallingActivity() == null && mMarker != null) {
            ReadingContext.getCurrentLettura().manual_latitude  = String.valueOf(mMarker.getPosition().latitude);
            ReadingContext.getCurrentLettura().manual_longitude = String.valueOf(mMarker.getPosition().longitude);

        }
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try{

            map = googleMap;
            myLocation = new LatLng(
                    gpsHelper.getLatitude(),
                    gpsHelper.getLongitude());


            // setMyLocationEnabled throws SecurityException without location permission, so
            // without it the own-position layer stays off and the rest of the setup still runs.
            if (googleMap != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }

            if (gpsHelper != null) {

                // The camera goes to the own position first, then to the target. With neither
                // known, it stays where initView placed it.
                if(isMyLocationAvailable()){

                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, DEFAULT_ZOOM_LEVEL));

                } else if(isTargetLocationAvailable()){

                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(targetLocation, DEFAULT_ZOOM_LEVEL));
                }
            }

            if (googleMap != null) {

                // The listener is set before mMarker is created further down, but it only fires on
                // later taps. While editing, a tap makes the marker visible at the tapped point.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(LatLng coordinates) {

                        if (isChangingMarker) {
                            mMarker.setVisible(true);
                            mMarker.setPosition(coordinates);
                        }
                    }
                });
            }

            // A known target gets a visible marker. Otherwise the marker starts hidden at the own
            // position, so result mode rejects it until a tap shows it.
            if (isTargetLocationAvailable()) {

                if (googleMap != null) {

                    mMarker = googleMap.addMarker(new MarkerOptions()
                            .position(targetLocation)
                            .title(targetName));

                    mMarker.setVisible(true);
                }
            } else {

                if (googleMap != null) {

                    mMarker = googleMap.addMarker(new MarkerOptions()
                            .position(myLocation)
                            .title(targetName));

                    mMarker.setVisible(false);
                }
            }

            /**
             * Draw route on map
             */
            if(isMyLocationAvailable() && isTargetLocationAvailable()) {
                // The route is drawn only when both ends are known and InternetHelper reports
                // internet access. The travel mode passed is driving.
                if(internetHelper.isAccessToInternet()) {
	                drawRouteCustomerLocation(myLocation, targetLocation, "driving");
                }
            }

        }catch (Exception ex) {
        	logException(ex, UIHelper.MessageTypes.Alert);
        }
    }
   
    /**
     * When the direction response arrives, a blue polyline of width 5 built from the returned
     * Document is added. The map field is set because this is only called from onMapReady after
     * map is assigned.
     */
    private void drawRouteCustomerLocation(LatLng startLatLng, LatLng endLatLng, String mode){
         final MapDirectionHelper mapDirectionHelper = new MapDirectionHelper(this);
        mapDirectionHelper.request(startLatLng, endLatLng, mode);
        mapDirectionHelper.setOnDirectionResponseListener(new MapDirectionHelper.OnDirectionResponseListener() {
            public void onResponse(String status, Document document, MapDirectionHelper directionHelper) {
                map.addPolyline(mapDirectionHelper.getPolyline(document, 5, Color.BLUE));
            }
        });
    }

    /**
     * The GoogleApiClient connection callback moves the camera to the current fix through
     * updateMyLocation, and errors are only logged.
     */
    public void onConnected(Bundle bundle) {

        try {
            // moves the camera to the current location
            updateMyLocation();

        } catch (Exception ex) {
	    	logException(ex);
        }
    }

	/**
	 * Suspension and failure of the connection get no handling here.
	 */
	@Override
    public void onConnectionSuspended(int arg0) {
        
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
        
    }
    
    
    /**
     * Location updates are not used here, because the position is read from gpsHelper in
     * onMapReady and onConnected.
     */
    @Override
    public void OnLocationChanged(Location location) {
        
    }

    
    
}
