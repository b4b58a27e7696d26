package it.fenletec.gea5.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.GeaSystem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Asks the directions server (XML answer) for a route between two points and turns the steps of
 * the answer into a polyline. The server address is the setting {@link #PREF_DIRECTIONS_SERVER},
 * Google's directions service when it is not set.
 */
public class MapDirectionHelper {

    private static final String TAG = "MapDirectionHelper";

    public static final String PREF_DIRECTIONS_SERVER = "directions_server";
    public static final String DEFAULT_DIRECTIONS_SERVER = "https://maps.googleapis.com/maps/api/directions/xml";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnDirectionResponseListener listener;

    public MapDirectionHelper(Context context) {
        this.context = context;
    }

    /**
     * Sends the request on a background thread. The listener, set before or after this call, gets
     * the answer on the main thread; an unreachable server gives no answer.
     */
    public void request(final LatLng start, final LatLng end, final String mode) {
        final String address = buildUrl(start, end, mode);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Document document = download(address);
                if (document == null)
                    return;
                final String status = getText(document.getDocumentElement(), "status");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onResponse(status, document, MapDirectionHelper.this);
                    }
                });
            }
        }).start();
    }

    public void setOnDirectionResponseListener(OnDirectionResponseListener listener) {
        this.listener = listener;
    }

    /**
     * The route: the start of every step of the answer followed by the points of its polyline.
     */
    public PolylineOptions getPolyline(Document document, int width, int color) {
        PolylineOptions options = new PolylineOptions().width(width).color(color);
        if (document == null)
            return options;
        NodeList steps = document.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            Element startLocation = (Element) step.getElementsByTagName("start_location").item(0);
            options.add(new LatLng(Double.parseDouble(getText(startLocation, "lat")),
                    Double.parseDouble(getText(startLocation, "lng"))));
            Element polyline = (Element) step.getElementsByTagName("polyline").item(0);
            options.addAll(decodePolyline(getText(polyline, "points")));
        }
        return options;
    }

    private String buildUrl(LatLng start, LatLng end, String mode) {
        String server = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_DIRECTIONS_SERVER, DEFAULT_DIRECTIONS_SERVER);
        StringBuilder url = new StringBuilder(server)
                .append("?origin=").append(String.format(Locale.US, "%f,%f", start.latitude, start.longitude))
                .append("&destination=").append(String.format(Locale.US, "%f,%f", end.latitude, end.longitude))
                .append("&sensor=false&units=metric&mode=").append(mode);
        GeaSystem system = CommonsDAO.getGeaSystem();
        if (system != null && !JavaHelper.isNullOrEmpty(system.google_maps_key)) {
            try {
                url.append("&key=").append(URLEncoder.encode(system.google_maps_key, "UTF-8"));
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        return url.toString();
    }

    private static Document download(String address) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "directions: HTTP " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "directions: " + e);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private static String getText(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }

    /**
     * Decodes an encoded polyline (5 decimal places, zig-zag 5-bit chunks).
     */
    private static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lng += value[1];
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }

    public interface OnDirectionResponseListener {
        void onResponse(String status, Document document, MapDirectionHelper directionHelper);
    }
}
