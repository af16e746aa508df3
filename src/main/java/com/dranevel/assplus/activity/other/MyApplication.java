package com.dranevel.assplus.activity.other;

import android.app.Application;

/**
 * The application: keeps its instance so that ConnectivityReceiver.isConnected(), which takes no
 * Context, can reach the system services.
 */
public class MyApplication extends Application {

    private static MyApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only in onCreate, so getInstance returns null until the application has been
        // created.
        mInstance = this;
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }
}
