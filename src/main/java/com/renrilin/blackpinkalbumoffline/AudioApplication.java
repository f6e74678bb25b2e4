package com.renrilin.blackpinkalbumoffline;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that have no context of their own.
 */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
