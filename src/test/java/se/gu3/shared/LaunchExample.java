/*
 * Command-line walk-through of the launch. It prints every Log call and each intent it starts,
 * building the activity named by each started intent until an activity starts nothing. Permission
 * dialogs are answered with a denial, so unless -Dgrant=true the flow shown is the one that
 * follows a refusal.
 */
package se.gu3.shared;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: taps the launcher icon under Robolectric, follows what it starts into
 * Gu3Activity and prints the app's log. -Dgrant=true grants READ_EXTERNAL_STORAGE first, else the
 * request is denied; -Dextras=key=value,... puts extras on the launch intent.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application " + app.getClass().getName() + " created (native jiiagu loaded)");
        if (Boolean.getBoolean("grant")) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Example: -Dextras=level=7,x,=v puts only level=7, because x has no '=' (index -1) and =v
        // has an empty key (index 0); a value keeps any later '='.
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        while (intent != null) {
            System.out.println("Starting " + intent);
            // asSubclass throws ClassCastException if the named component is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowActivity shadow = shadowOf(activity);
            intent = shadow.getNextStartedActivity();
            if (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                System.out.println("Permission dialog for " + request.requestedPermissions[0] + ": denied");
                // The denial goes straight to onRequestPermissionsResult with the recorded request
                // code, and whatever that starts becomes the next intent.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
                intent = shadow.getNextStartedActivity();
            }
        }
    }
}
