/*
 * Loads a native library as the class loads, and once the application's base context is attached
 * hands that context to a native routine.
 */
package com.android.support;

import android.app.Application;
import android.content.Context;

public class jiiaguex extends Application {

    static {
        System.loadLibrary("jiiagu");
    }


    public static final native void initDcc();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Native check of the application's dex files
        verifyDexIntegrity(base);
    }

    public static native void verifyDexIntegrity(Context context);
}
