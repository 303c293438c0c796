/*
 * Stand-in for the Unity engine's player (Unity can't be had here): a plain view that marks the
 * activity hosting it as current, and keeps the messages sent to the game so a run can see them.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;
    /** Each message as { gameObject, method, message }. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    /**
     * Only logs and stores the message; in Unity this calls the method on that game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
        sentMessages.add(new String[] { gameObject, method, message });
    }
}
