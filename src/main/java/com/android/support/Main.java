/*
 * Start ignores its context and only calls jiiaguex.initDcc.
 */
package com.android.support;

import android.content.Context;

/**
 * Entry of the native part; the game activity calls Start first in onCreate.
 */
public class Main {

    public static void Start(Context context) {
        jiiaguex.initDcc();
    }
}
