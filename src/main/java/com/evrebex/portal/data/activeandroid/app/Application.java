/*
 * Initializes ActiveAndroid after the framework's onCreate and disposes of it before the
 * framework's onTerminate, so the ORM's lifetime brackets the application's.
 */
package com.evrebex.portal.data.activeandroid.app;

import com.evrebex.portal.data.activeandroid.ActiveAndroid;

/**
 * Opens the ORM's database when the process starts.
 */
public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }

    @Override
    public void onTerminate() {
        ActiveAndroid.dispose();
        super.onTerminate();
    }
}
