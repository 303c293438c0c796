/*
 * Robolectric tests of the app's start paths. The first two drive Gu3Bootstrap from the launcher
 * intent and read the intents it starts in order. They require it to reach Gu3Activity exactly
 * once with the launch extras, whether READ_EXTERNAL_STORAGE is already granted or is first
 * requested and denied. The last two start Gu3Activity directly and check the static fields it
 * sets for the game, including the notification fields it reads from its start intent and from
 * each later intent.
 */
package se.gu3.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.android.support.jiiaguex;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** App start from the launcher, game activity start, opened from a notification. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Relies on the manifest having a launcher activity, since getLaunchIntentForPackage returns
     * null otherwise; the level extra shows whether extras are copied onto the Gu3Activity intent.
     */
    private Intent launcherIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("level", "7");
    }

    @Test
    public void grantedLaunchStartsGameActivityOnceWithExtras() {
        assertTrue(app instanceof jiiaguex);
        // Granting before setup means no permission request is made, so the first started intent
        // is already Gu3Activity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<Gu3Bootstrap> bootstrap = Robolectric.buildActivity(Gu3Bootstrap.class, launcherIntent()).setup();
        ShadowActivity shadow = shadowOf(bootstrap.get());

        Intent started = shadow.getNextStartedActivity();
        assertEquals(Gu3Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("level"));
        // Going back through restart and start must not start the game a second time.
        bootstrap.pause().stop().restart().start();
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void deniedLaunchAsksThenStartsGameActivity() {
        Gu3Bootstrap bootstrap = Robolectric.buildActivity(Gu3Bootstrap.class, launcherIntent()).setup().get();
        ShadowActivity shadow = shadowOf(bootstrap);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Robolectric records the permission dialog as a started intent; taking it here leaves
        // only the game intent for the checks below.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());

        // A result with another request code must be ignored, while the matching code starts the
        // game even though the permission was denied.
        bootstrap.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(shadow.getNextStartedActivity());
        bootstrap.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        Intent started = shadow.getNextStartedActivity();
        assertEquals(Gu3Activity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("level"));
    }

    @Test
    public void gameActivityStartShowsPlayerAndLogsExtras() {
        Gu3Activity activity = Robolectric.buildActivity(Gu3Activity.class, new Intent(app, Gu3Activity.class).putExtra("level", "7")).setup().get();
        assertSame(activity, Gu3Activity.currentActivity);
        // This UnityPlayer sets currentActivity in its constructor, so the match shows the player
        // was built for this activity.
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        assertTrue(Gu3Activity.startTime > 0);
        // Each extra is expected in the log as "Gu3Activity extras key <key> = <value>".
        assertTrue(ShadowLog.getLogsForTag(Gu3Activity.TAG).stream().anyMatch(l -> l.msg.equals("Gu3Activity extras key level = 7")));
    }

    @Test
    public void notificationExtrasAreReadOnStartAndNewIntent() {
        Intent local = new Intent(app, Gu3Activity.class).putExtra("notificationId", 3).putExtra("notificationType", "local")
                .putExtra("notificationPayload", "gift").putExtra("notificationTitle", "Title").putExtra("notificationText", "Text");
        ActivityController<Gu3Activity> controller = Robolectric.buildActivity(Gu3Activity.class, local).setup();
        assertTrue(Gu3Activity.openedFromNotification);
        assertEquals("local", Gu3Activity.notificationType);
        assertEquals("gift", Gu3Activity.notificationPayload);
        assertEquals("Title", Gu3Activity.notificationTitle);
        assertEquals("Text", Gu3Activity.notificationText);
        // intentNumber counts handled intents: 1 after the start intent, 2 after the first
        // newIntent.
        assertEquals(1, Gu3Activity.intentNumber);

        // An intent carrying only google.message_id counts as a push: the type becomes "push" and
        // the payload is reset to "".
        controller.newIntent(new Intent().putExtra("google.message_id", "m1"));
        assertTrue(Gu3Activity.openedFromNotification);
        assertEquals("push", Gu3Activity.notificationType);
        assertEquals("", Gu3Activity.notificationPayload);
        assertEquals(2, Gu3Activity.intentNumber);

        // An intent without notification extras clears both the flag and the type.
        controller.newIntent(new Intent());
        assertFalse(Gu3Activity.openedFromNotification);
        assertEquals("", Gu3Activity.notificationType);
    }
}
