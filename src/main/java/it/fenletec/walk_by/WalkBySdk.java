package it.fenletec.walk_by;

import android.content.Context;
import android.util.Log;

import it.fenletec.walk_by.bluetooth.WalkByBluetooth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Process-wide singleton, created once by with(). It holds the application context, the debug flag
 * and the last non-null Bluetooth service that was passed in.
 */
public class WalkBySdk {
    /**
     * Debug logging on or off.
     */
    private final boolean debuggable;

    /**
     * Lazy-initialized singleton.
     */
    private static volatile WalkBySdk singleton = null;

    /**
     * Returns the singleton instance, failing if the SDK has not been initialized.
     *
     * @return the WalkBySdk singleton instance
     */
    @SuppressWarnings("WeakerAccess")
    private static WalkBySdk singleton() {
        if (singleton == null) {
            throw new IllegalStateException("Must Initialize WalkBySdk before using singleton()");
        }
        return singleton;
    }


    /**
     * Applications registered services list.
     */
    private final List<WalkByBluetooth> services;

    /**
     * Application context.
     */
    private final Context context;
    private WalkByBluetooth walkByBluetooth;
    private static final String TAG = "WalkBySdk";

    /**
     * Initializes the SDK once and returns the singleton.
     *
     * @param context    context used to obtain the application context
     * @param debuggable whether debug logging is enabled
     * @param bluetooth  Bluetooth services to register
     * @return the WalkBySdk singleton instance
     */
    @SuppressWarnings("WeakerAccess")
    public static WalkBySdk with(Context context, boolean debuggable, WalkByBluetooth... bluetooth) {
        // Double-checked locking. Because the field is volatile, the unsynchronized first read
        // sees a fully built instance. Once the singleton exists, later calls return it and ignore
        // their arguments.
        if (singleton == null) {
            synchronized (WalkBySdk.class) {
                if (singleton == null) {
                    setWalkBySdk(new WalkBySdk.Builder(context)
                            .config(bluetooth)
                            .debuggable(debuggable)
                            .build());
                }
            }
        }
        return singleton;
    }


    private static void setWalkBySdk(WalkBySdk walkBySdk) {
        // The field is assigned before init() runs, so walkByBluetooth is filled in only after
        // the instance is already reachable through the field.
        singleton = walkBySdk;
        singleton.init();
    }

    private Collection<WalkByBluetooth> getServices() {
        return services;
    }


    /**
     * Builder for WalkBySdk.
     */
    private static class Builder {
        private final Context context;
        private WalkByBluetooth[] services;
        private boolean debuggable;

        Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }

            this.context = context;
         }

        Builder config(WalkByBluetooth... services) {
            // A builder accepts config() only once. A second call throws.
            if (this.services != null) {
                throw new IllegalStateException("WalkBySdkService already set.");
            }

            this.services = services;
            return this;
        }

        Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        WalkBySdk build() {
            List<WalkByBluetooth> configs;
            if (services == null) {
                configs = new ArrayList<>();
            } else {
                // Wraps the varargs array as a fixed-size list. Calling with() with no services
                // gives an empty list.
                configs = Arrays.asList(services);
            }
            return new WalkBySdk(context, configs, debuggable);
        }
    }

    private WalkBySdk(Context context, List<WalkByBluetooth> services, boolean debuggable) {
        // Only the application context is kept, so the singleton never holds on to an Activity.
        this.context = context.getApplicationContext();
        this.services = services;
        this.debuggable = debuggable;
    }

    private void init() {
        Collection<WalkByBluetooth> services = getServices();
        // Null entries are skipped. If several services are given, the last non-null one wins. If
        // none is given, walkByBluetooth stays null and Bluetooth() throws.
        for (WalkByBluetooth service : new ArrayList<>(services)) {
            if (service != null) {
                walkByBluetooth = service;
            }
        }

    }



    /**
     * Determine whether the library is in debug mode.
     *
     * @return true if the SDK should log debug info.
     */
    @SuppressWarnings("WeakerAccess")
    private static boolean isDebuggable() {
        // Logging before with() is silently dropped instead of throwing.
        return singleton != null && singleton.debuggable;
    }

    /**
     * Logs info to Android logcat.
     */
    public static void logI(String msg) {
        if (isDebuggable())
            Log.i(TAG, msg);
    }

    /**
     * Logs warnings to Android logcat.
     */
    public static void logW(String msg) {
        if (isDebuggable())
            Log.w(TAG, msg);
    }

    /**
     * Logs errors to Android logcat.
     */
    public static void logE(String msg) {
        if (isDebuggable())
            Log.e(TAG, msg);
    }



    /**
     * Obtain this library's {@link Context} instance. Use with caution - holding onto a context
     * can cause memory leaks.
     *
     * @return the application context of the {@link Context} passed to {@link #with(Context, boolean, WalkByBluetooth...)}
     */
    public static Context getContext() {
        // Requires with() to have been called first, because singleton is dereferenced directly.
        return singleton.context;
    }

    /**
     * Method to access a singleton representing the Walk-by Bluetooth SDK.
     *
     * @return a singleton representing the Walk-by Bluetooth SDK
     */
    public static WalkByBluetooth Bluetooth() {
        // singleton() has already thrown IllegalStateException if the SDK is uninitialized. This
        // check covers an SDK that was initialized without any non-null service.
        if (WalkBySdk.singleton().walkByBluetooth == null) {
            throw new NullPointerException("WalkByBluetooth must be initialized.");
        }

        return WalkBySdk.singleton().walkByBluetooth;
    }


    /**
     * @return True if a Bluetooth service has been registered.
     */
    public static boolean isWalkByBluetoothInitialized() {
        return WalkBySdk.singleton().walkByBluetooth != null;
    }



}
