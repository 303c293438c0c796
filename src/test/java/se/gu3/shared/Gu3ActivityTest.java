package se.gu3.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;

/** What the game calls on the running Gu3Activity. */
@RunWith(RobolectricTestRunner.class)
public class Gu3ActivityTest {
    private ActivityController<Gu3Activity> controller;
    private Gu3Activity activity;
    private PackageManager pm;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(Gu3Activity.class).setup();
        activity = Gu3Activity.currentActivity;
        pm = activity.getPackageManager();
    }

    @Test
    public void pauseClearsCrashMarker() {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        prefs.edit().putString("_crashed", "yes").commit();
        controller.pause();
        assertEquals("", prefs.getString("_crashed", null));
    }

    @Test
    public void backupValuesAreStoredInProfileAndBackedUp() {
        activity.setBackupValue("coins", "12");
        assertEquals("12", activity.getSharedPreferences("profile", Context.MODE_PRIVATE).getString("coins", null));
        assertEquals("12", activity.getBackupValue("coins", "0"));
        assertEquals("0", activity.getBackupValue("gems", "0"));
        assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());
    }

    @Test
    public void packageSignaturesAreJoinedSha1() throws Exception {
        byte[][] certs = { { 1, 2, 3 }, { 4, 5 } };
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] { new Signature(certs[0]), new Signature(certs[1]) };
        String expected = "";
        for (byte[] cert : certs) {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(cert);
            expected += (expected.isEmpty() ? "" : ",") + Base64.getEncoder().encodeToString(sha1) + "\n";
        }
        assertEquals(expected, activity.getPackageSignatures());
    }

    @Test
    public void debugAndEmulatorChecks() {
        ApplicationInfo info = activity.getApplicationInfo();
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(activity.isDebuggable());
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(activity.isDebuggable());

        assertEquals("", activity.getEmulatorInfo());
        ShadowBuild.setHardware("vbox86");
        assertEquals("vbox86", activity.getEmulatorInfo());
        ShadowBuild.setFingerprint("generic/sdk_gphone/emu:11");
        assertEquals("generic/sdk_gphone/emu:11", activity.getEmulatorInfo());
    }

    @Test
    public void sendEmailStartsMailtoActivityOrLogsFailure() {
        activity.sendEmail("help@example.com", "Subject", "Body");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("Gu3Activity").stream().anyMatch(l -> l.msg.contains("failed to resolve")));

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "mail.app.Compose";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        activity.sendEmail("help@example.com", "Subject", "Body");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:", sent.getDataString());
        assertArrayEquals(new String[] { "help@example.com" }, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Subject", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void clocksAndLanguage() {
        assertEquals(SystemClock.elapsedRealtime(), activity.elapsedRealtime());
        assertTrue(activity.millisecondsSinceActivityStart() >= 0);
        Gu3Activity.startTime = -1L;
        assertEquals(-1L, activity.millisecondsSinceActivityStart());

        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("sv", "SE"));
        assertEquals("sv-SE", activity.getUserLanguage());
        Locale.setDefault(new Locale("sv"));
        assertEquals("sv", activity.getUserLanguage());
        Locale.setDefault(saved);
    }

    @Test
    public void notificationSettings() {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertTrue(activity.areNotificationsEnabled());
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(activity.areNotificationsEnabled());

        activity.openNotificationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void soundState() {
        AudioManager am = activity.getSystemService(AudioManager.class);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertTrue(activity.isVibrateOn());
        assertFalse(activity.isSilentOn());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0);
        assertFalse(activity.isVibrateOn());
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertTrue(activity.isSilentOn());
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 1);
        assertFalse(activity.isVibrateOn());
        shadowOf(vibrator).setHasVibrator(false);
        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertFalse(activity.isVibrateOn());

        activity.vibrate(300);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3, 0);
        assertEquals((float) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                activity.getMediaVolume(), 0.0001f);
    }

    @Test
    public void audioFocusTracksOtherAudioAndIsAbandoned() {
        ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
        assertFalse(activity.isOtherAudioPlaying);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(activity.isOtherAudioPlaying);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(activity.isOtherAudioPlaying);
        controller.pause().stop().destroy();
        assertSame(request.listener, audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void audioFocusIsNotRequestedWhenMetaDataSaysNo() throws Exception {
        ActivityInfo info = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        info.metaData = new Bundle();
        info.metaData.putBoolean("se.gu3.shared.Gu3Activity.requestAudioFocus", false);
        shadowOf(pm).addOrUpdateActivity(info);
        ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));
        ShadowAudioManager.AudioFocusRequest before = audio.getLastAudioFocusRequest();
        Gu3Activity quiet = Robolectric.buildActivity(Gu3Activity.class).setup().get();
        assertSame(before, audio.getLastAudioFocusRequest());
        assertTrue(quiet.isOtherAudioPlaying);
    }

    @Test
    public void advertisingIdIsNullWithoutPlayServices() {
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Robolectric.buildActivity(Gu3Activity.class).setup();
        Gu3Activity.advertisingId = "unset";
        executor.runAll();
        shadowOf(activity.getMainLooper()).idle();
        assertNull(Gu3Activity.advertisingId);
    }

    @Test
    public void storeVersionAndPlayServices() {
        assertFalse(activity.isStoreVersion());
        pm.setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        assertTrue(activity.isStoreVersion());

        assertFalse(activity.isPlayServicesInstalled());
        activity.makePlayServicesAvailable();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    private String lastMessage() {
        String[] message = UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
        assertEquals("Permissions", message[0]);
        assertEquals("OnPermission", message[1]);
        return message[2];
    }

    @Test
    public void permissionsAreReportedToTheGame() {
        activity.setPermissionCallbackTarget("Permissions", "OnPermission");
        activity.isPermissionGranted(0);
        assertEquals("PERMISSION_NOT_GRANTED", lastMessage());
        activity.isPermissionGranted(5);
        assertEquals("PERMISSION_UNKNOWN", lastMessage());
        activity.grantPermission(5);
        assertEquals("PERMISSION_DENIED", lastMessage());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.isPermissionGranted(1);
        assertEquals("PERMISSION_GRANTED", lastMessage());
        activity.grantPermission(1);
        assertEquals("PERMISSION_GRANTED", lastMessage());

        activity.grantPermission(0);
        assertEquals("PERMISSION_NOT_GRANTED", lastMessage());
        shadowOf(activity.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        Fragment fragment = activity.getFragmentManager().getFragments().get(0);
        assertTrue(fragment instanceof Gu3Activity.Gu3Fragment);
        fragment.onRequestPermissionsResult(0, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("PERMISSION_DENIED", lastMessage());
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void stringHelpers() {
        assertEquals("a\u0007\u001b\f\n\r\tb", Gu3Activity.unescape_perl_string("a\\a\\e\\f\\n\\r\\tb"));
        assertEquals("\u0001A\u0000S", Gu3Activity.unescape_perl_string("\\cA\\101\\0\\123"));
        assertEquals("AB\u263A\u00e9\uD83D\uDE00", Gu3Activity.unescape_perl_string("\\x41B\\x{263A}\\u00e9\\U0001F600"));
        assertEquals("\\q\\", Gu3Activity.unescape_perl_string("\\q\\"));
        assertEquals("a\\b", Gu3Activity.unescape_perl_string("a\\\\b"));
        for (String bad : new String[] { "\\8", "\\xZZ", "\\x{}", "\\c", "\\u123", "\\U1234567" }) {
            assertThrows(bad, IllegalArgumentException.class, () -> Gu3Activity.unescape_perl_string(bad));
        }
        assertEquals("U+48.69", Gu3Activity.uniplus("Hi"));
        assertEquals("U+1F600.21", Gu3Activity.uniplus("\uD83D\uDE00!"));
        assertEquals("", Gu3Activity.uniplus(""));
    }
}
