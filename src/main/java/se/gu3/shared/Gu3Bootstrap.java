/*
 * Launch activity that shows an empty full-screen layout, makes sure READ_EXTERNAL_STORAGE has
 * been asked for, then starts Gu3Activity with this activity's extras copied over. onStart and
 * onNewIntent both run the check; if the permission is missing it is requested and the launch
 * waits for onRequestPermissionsResult, which launches whatever the answer. _once lets each
 * instance start Gu3Activity at most once.
 */
package se.gu3.shared;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;

import com.safedk.android.utils.Logger;

public class Gu3Bootstrap extends Activity {

    /**
     * Tags this activity's permission request so onRequestPermissionsResult ignores results for
     * other codes.
     */
    final private int _requestCode = 74565;
    /**
     * Set once Gu3Activity has been started; it is not saved across recreation, so a new instance
     * may launch again.
     */
    private boolean _once;
    private String _permission;

    static final String TAG = "Gu3Shared";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		android.util.Log.d(TAG, "Gu3Bootstrap created.");
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onStart() {
        super.onStart();
        updatePermissions();
    }

    @Override
    protected void onNewIntent(Intent intent) {
		android.util.Log.d(TAG, "Gu3Bootstrap opened via new intent ");
        super.onNewIntent(intent);
        // Replacing the intent makes a later launch forward the new extras, though once _once is
        // set nothing more is launched.
        setIntent(intent);
        updatePermissions();
    }

    private void launchNextActivity() {
        if (_once) {
            android.util.Log.d(TAG, "Gu3Bootstrap already run - will exit.");
            return;
        }
        android.util.Log.d(TAG, "Gu3Bootstrap will attempt to launch app");

        Intent i = new Intent(this, Gu3Activity.class);

        // Extras are copied whole, so notification fields sent to this activity reach Gu3Activity
        // unchanged.
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                i.putExtras(extras);
            }
        }
        // Set before starting, so a repeated check cannot launch twice.
        _once = true;

        safedkStartActivity(this, i);
    }

    private void updatePermissions() {
        final String permission = "android.permission.READ_EXTERNAL_STORAGE";
        if(isPermissionGranted(permission)) {
            launchNextActivity();
        }
        else {
            grantPermission(permission);
        }
    }

    /**
     * success is not used: a denied or failed request still launches the app.
     */
    public void handlePermissionRequest(final boolean success) {
        launchNextActivity();
    }

    /**
     * Returns false both when the permission is denied and when the check throws.
     */
    public boolean isPermissionGranted(String permission) {
        boolean success = false;

        try {
            if (checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                success = true;
                android.util.Log.i(TAG, "permisssion '" + permission + "' already granted");
            }
        }
        catch(Exception e) {
            android.util.Log.w(TAG, String.format("Unable to request permission: %s", e.getMessage()));
        }
        return success;
    }

    /**
     * Launches at once if already granted; otherwise the answer arrives in
     * onRequestPermissionsResult, and a thrown exception launches anyway.
     */
    public void grantPermission(String permission) {
        try {
            if (checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                android.util.Log.i(TAG, "permisssion " + permission + "already granted");
                handlePermissionRequest(true);
            }
            else {
                android.util.Log.i(TAG, "Constructing request");
                _permission = permission;
                ActivityCompat.requestPermissions(this, new String[]{permission}, _requestCode);
            }
        }
        catch(Exception e) {
            android.util.Log.w(TAG, String.format("Unable to request permission: %s", e.getMessage()));
            handlePermissionRequest(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestcode, String[] permissions, int[] grantResults) {
        if(requestcode != _requestCode) {
            return;
        }
        // An empty result array, as with an interrupted request, is handled as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            android.util.Log.i(TAG, "onRequestPermissionsResult: success");
            handlePermissionRequest(true);
        } else {
            android.util.Log.i(TAG, "onRequestPermissionsResult: failure");
            handlePermissionRequest(false);
        }
    }

    // Logs the launch through SafeDK, then starts the activity
    public static void safedkStartActivity(Gu3Bootstrap activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lse/gu3/shared/Gu3Bootstrap;->startActivity(Landroid/content/Intent;)V");
        // A null intent starts nothing; launchNextActivity always passes a new one.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
