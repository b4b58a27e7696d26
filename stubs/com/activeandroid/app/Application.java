// Stand-in for ActiveAndroid (com.activeandroid), which no registry serves: own code written from the app's callers.
package com.activeandroid.app;

import com.activeandroid.Cache;

/**
 * Application base class that opens the database named by the manifest meta-data (see
 * com.activeandroid.Cache) in onCreate and closes it in onTerminate.
 */
public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Cache.initialize(this);
    }

    @Override
    public void onTerminate() {
        Cache.dispose();
        super.onTerminate();
    }
}
