// Stand-in for the Google Directions web service, which can't be reached here: see the class comment.
package it.fenletec.gea5.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Google Directions web service (XML output), which cannot be reached here. It
 * listens on 127.0.0.1 and answers each request from its own origin and destination: a route of
 * two steps, first north/south to the destination's latitude, then east/west to the destination,
 * each step with its encoded polyline, distance and duration. A request without a usable origin or
 * destination gets the status INVALID_REQUEST. The app selects it through the setting
 * MapDirectionHelper.PREF_DIRECTIONS_SERVER = {@link #getUrl()}.
 */
public class DirectionsStandInServer {

    public static final String PATH = "/maps/api/directions/xml";
    private static final int POINTS_PER_STEP = 4;
    private static final double KMH_DRIVING = 50;
    private static final double KMH_WALKING = 5;

    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Only origin, destination and mode are read; key, waypoints, alternatives and language
        // are ignored. The Directions service answers REQUEST_DENIED without a valid key and
        // applies the other parameters.
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        // Only a "lat,lng" pair is accepted, so an address or place name gets INVALID_REQUEST
        // here, whereas the Directions service geocodes it.
        double[] origin = parsePoint(query.get("origin"));
        double[] destination = parsePoint(query.get("destination"));
        String mode = query.containsKey("mode") ? query.get("mode") : "driving";
        String body = (origin == null || destination == null)
                ? "<DirectionsResponse><status>INVALID_REQUEST</status></DirectionsResponse>"
                : route(origin, destination, mode);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String route(double[] origin, double[] destination, String mode) {
        double[] corner = {destination[0], origin[1]};
        // Any mode other than walking is timed at driving speed with a driving-style route,
        // whereas the Directions service also routes bicycling and transit on their own networks.
        double kmh = "walking".equals(mode) ? KMH_WALKING : KMH_DRIVING;
        StringBuilder steps = new StringBuilder();
        double total = 0;
        double[][] legs = {origin, corner, destination};
        for (int i = 0; i < 2; i++) {
            double meters = distance(legs[i], legs[i + 1]);
            total += meters;
            steps.append("<step><travel_mode>").append(mode.toUpperCase(Locale.US)).append("</travel_mode>")
                    .append(location("start_location", legs[i]))
                    .append(location("end_location", legs[i + 1]))
                    .append("<polyline><points>").append(escape(encode(legs[i], legs[i + 1]))).append("</points></polyline>")
                    .append(measure("duration", meters, kmh))
                    .append(measure("distance", meters, 0))
                    .append("</step>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DirectionsResponse><status>OK</status><route>"
                + "<summary>stand-in</summary><leg>" + steps
                + measure("duration", total, kmh) + measure("distance", total, 0)
                + location("start_location", origin) + location("end_location", destination)
                + "</leg></route></DirectionsResponse>";
    }

    private static String location(String tag, double[] p) {
        return String.format(Locale.US, "<%s><lat>%.7f</lat><lng>%.7f</lng></%s>", tag, p[0], p[1], tag);
    }

    /** kmh 0 gives the distance in meters, otherwise the travel time in seconds. */
    private static String measure(String tag, double meters, double kmh) {
        long value = Math.round(kmh == 0 ? meters : meters / (kmh / 3.6));
        String text = kmh == 0 ? String.format(Locale.US, "%.1f km", meters / 1000) : (value / 60) + " min";
        return "<" + tag + "><value>" + value + "</value><text>" + text + "</text></" + tag + ">";
    }

    /** Encoded polyline of the points after from, up to to, on the straight line between them. */
    private static String encode(double[] from, double[] to) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (int i = 1; i <= POINTS_PER_STEP; i++) {
            long lat = Math.round((from[0] + (to[0] - from[0]) * i / POINTS_PER_STEP) * 1E5);
            long lng = Math.round((from[1] + (to[1] - from[1]) * i / POINTS_PER_STEP) * 1E5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : (value << 1);
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    private static double distance(double[] a, double[] b) {
        double r = 6371000;
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static double[] parsePoint(String value) {
        if (value == null)
            return null;
        String[] parts = value.split(",");
        if (parts.length != 2)
            return null;
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null)
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
