/*
 * Test doubles for the Devices tests: a camera shadow that delivers a chosen picture, a helper
 * that stores a reading together with its appalto, a JPEG generator, and a GoogleMap backed by
 * reflection proxies. FakeMap answers every call on the map's delegate interfaces through its one
 * invoke method, recording markers, polylines and listeners. tap and clickInfoWindow then call
 * those recorded listeners to stand in for a user's touch. The camera shadow keeps its state in
 * static fields, so a test sets picture and lets the app open the camera before the shutter is
 * pressed.
 */
package it.fenletec.gea5.devices;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Lettura;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Devices of the Devices* tests: the camera's picture, and the map engine Play services lacks. */
final class DevicesTestSupport {

    private DevicesTestSupport() {
    }

    /** Robolectric's camera, whose shutter delivers {@link #picture} (the shadow gives 0 bytes). */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Assigned by a test before the shutter fires and handed to the JPEG callback as it is.
         */
        static byte[] picture;
        /**
         * The camera from the most recent open, passed to the callback as its camera argument.
         */
        static Camera last;

        @Implementation
        protected static Camera open() {
            // Delegates to ShadowCamera.open for a normal shadowed camera and remembers it for
            // takePicture.
            last = ShadowCamera.open();
            return last;
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is invoked; the shutter and raw callbacks are ignored.
            if (jpeg != null)
                jpeg.onPictureTaken(picture, last);
        }
    }

    /** A stored reading of appalto 1 (stored too: loading a reading reads its appalto). */
    static Lettura lettura(int id, String stato) {
        // The appalto is created only if it is missing, so several readings in one test share a
        // single appalto 1.
        if (CommonsDAO.getAppaltoById(1) == null)
            TestDevice.appalto(1, 1, "G");
        return TestDevice.lettura(id, stato, 0, 1, 1);
    }

    /** A landscape JPEG of one colour. */
    static byte[] jpeg(int width, int height) throws IOException {
        // An RGB image with no alpha channel, because JPEG cannot store alpha.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * A GoogleMap whose engine (absent without Google Play services) only records: the markers
     * with their position and visibility, the polylines, and the map-click listener to tap the
     * map with. Like the engine, it refuses the own-position layer without location permission.
     */
    static final class FakeMap implements InvocationHandler {
        /**
         * One entry per addMarker call, in call order; each entry is a one-slot array that the
         * marker proxy overwrites when the app moves the marker, and indexes match
         * markerDelegates.
         */
        final List<LatLng[]> markers = new ArrayList<>();
        /**
         * The marker proxies returned to the app, in the same order, so clickInfoWindow can pass
         * back the exact object the listener expects.
         */
        private final List<Object> markerDelegates = new ArrayList<>();
        private Object infoWindowClickListener;
        final List<PolylineOptions> polylines = new ArrayList<>();
        /**
         * Every call the app makes on this map ends up in invoke below.
         */
        final GoogleMap map;
        private Object mapClickListener;

        FakeMap() {
            // CameraUpdateFactory and BitmapDescriptorFactory are given proxies backed by this
            // handler, so their static factory methods work without the real map engine.
            CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, this));
            BitmapDescriptorFactory.zza(proxy(zzi.class, this));
            map = new GoogleMap(proxy(IGoogleMapDelegate.class, this));
        }

        /**
         * Finds the first public method of the recorded listener that takes a single LatLng and
         * calls it; setAccessible is needed because the listener's class may not be public. If no
         * listener was recorded, this throws NullPointerException, and if no method matches,
         * nothing happens.
         */
        void tap(LatLng point) throws Exception {
            for (Method m : mapClickListener.getClass().getMethods()) {
                if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == LatLng.class) {
                    m.setAccessible(true);
                    m.invoke(mapClickListener, point);
                    return;
                }
            }
        }

        /** Taps the title of the marker added index-th. */
        void clickInfoWindow(int index) throws Exception {
            // Matches the method whose one parameter accepts the marker proxy; an index past the
            // markers added throws IndexOutOfBoundsException.
            for (Method m : infoWindowClickListener.getClass().getMethods()) {
                if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0].isInstance(markerDelegates.get(index))) {
                    m.setAccessible(true);
                    m.invoke(infoWindowClickListener, markerDelegates.get(index));
                    return;
                }
            }
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            if (method.getName().equals("addMarker")) {
                // The marker's position, tag and visibility live in one-element arrays, so the
                // marker's handler lambda can change them even though captured locals must be
                // effectively final.
                final LatLng[] position = {((MarkerOptions) args[0]).getPosition()};
                final IObjectWrapper[] tag = {null};
                final boolean[] visible = {((MarkerOptions) args[0]).isVisible()};
                markers.add(position);
                Object marker = proxy(method.getReturnType(), (p, m, a) -> {
                    // the marker delegate's setVisible and isVisible in this play-services-maps
                    if (m.getName().equals("zzB"))
                        visible[0] = (Boolean) a[0];
                    if (m.getName().equals("zzI"))
                        return visible[0];
                    // Any one-argument call with a LatLng is taken as a move; for example, a move
                    // to (1, 2) makes later LatLng getters return (1, 2) and updates the entry in
                    // markers.
                    if (a != null && a.length == 1 && a[0] instanceof LatLng)
                        position[0] = (LatLng) a[0];
                    if (a != null && a.length == 1 && a[0] instanceof IObjectWrapper)
                        tag[0] = (IObjectWrapper) a[0];
                    // Any call returning IObjectWrapper gets back the last wrapper stored, which
                    // keeps a tag set by the app.
                    if (m.getReturnType() == IObjectWrapper.class)
                        return tag[0];
                    return m.getReturnType() == LatLng.class ? position[0] : defaultValue(m.getReturnType());
                });
                markerDelegates.add(marker);
                return marker;
            }
            // Refuses the own-position layer in the same way as the engine, so tests can check
            // what the app does when the permission is missing.
            if (method.getName().equals("setMyLocationEnabled") && TestDevice.app().checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("my location needs the location permission");
            if (method.getName().equals("setOnInfoWindowClickListener"))
                infoWindowClickListener = args[0];
            if (method.getName().equals("addPolyline"))
                polylines.add((PolylineOptions) args[0]);
            if (method.getName().equals("setOnMapClickListener"))
                mapClickListener = args[0];
            // Every camera-position query answers (0, 0) at zoom 15, whatever the app moved the
            // camera to.
            if (method.getReturnType() == CameraPosition.class)
                return new CameraPosition(new LatLng(0, 0), 15, 0, 0);
            // Calls returning an interface get another proxy on this same handler, so chained
            // objects also record into this map; other calls return a default, and void calls
            // return null.
            return method.getReturnType().isInterface() ? proxy(method.getReturnType(), this) : defaultValue(method.getReturnType());
        }

        /**
         * Proxies must return boxed zeros for primitive return types, because a null returned for
         * a primitive makes the proxy throw NullPointerException.
         */
        private static Object defaultValue(Class<?> type) {
            if (type == boolean.class) return false;
            if (type == int.class) return 0;
            if (type == float.class) return 0f;
            if (type == double.class) return 0d;
            if (type == long.class) return 0L;
            return null;
        }

        private static <T> T proxy(Class<T> type, InvocationHandler handler) {
            // The proxy is defined in the interface's own class loader, so the interface is
            // visible to it.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
        }
    }
}
