/*
 * Activity base whose onCreate builds a UnityPlayer for this activity, makes it the whole content
 * view and gives it focus so it receives input.
 */
package se.gu3.shared;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the game activity: creates the Unity player view and shows it.
 */
public class BrametorUnityPlayerActivityBase extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer unityPlayer = new UnityPlayer(this);
        setContentView(unityPlayer);
        unityPlayer.requestFocus();
    }
}
