package se.gu3.shared;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.android.support.Main;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Our base activity class for Unity.
 */

public class Gu3Activity extends BrametorUnityPlayerActivityBase {
    static final String TAG = "Gu3Shared";
    static final String TAGIAB = "Gu3Shared:IAB";

    ArrayList<String> allSKUs;
    ArrayList<String> itemSKUs;

    static final int RC_REQUEST = 2323;

    ArrayList<String> subscriptionSKUs;

    String base64EncodedPublicKey;
    String consumeSKU;
    String gameObjectCallback;
    String jsonSkusCallbackTargetName;


    public static Gu3Activity currentActivity;
    public static long startTime = -1L;
    public static int intentNumber;
    public static boolean openedFromNotification = false;
    public static String notificationType = "";
    public static String notificationPayload = "";
    public static String notificationTitle = "";
    public static String notificationText = "";
    public static String advertisingId = "";

    boolean canIab;


    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {

        Main.Start(this);

        Log.d(TAG, "Gu3Activity created.");
        super.onCreate(savedInstanceState);
        currentActivity = this;
        startTime = System.currentTimeMillis();
        backupManager = new BackupManager(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        intentNumber = 1;
        InitialiseNotificationInfo(getIntent());

        if(getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    Log.d(TAG, "Gu3Activity extras key " + key + " = " + value);
                }
            }
        }

        // Request audio focus and track whether other audio is playing
        initOtherAudioPlaying();
        fetchAdvertisingId();

    }

    protected void onNewIntent(Intent i) {
        intentNumber++;
        Log.d(TAG, "Gu3Activity opened via new intent: " + intentNumber);
        super.onNewIntent(i);
        setIntent(i);
        InitialiseNotificationInfo(i);
    }

    private void InitialiseNotificationInfo(Intent i) {
        openedFromNotification = false;
        if(i != null) {
            Bundle b = i.getExtras();
            if(b != null) {
                if(b.containsKey("notificationId")) {
                    openedFromNotification = true;
                    notificationType = (String) b.get("notificationType");
                    notificationPayload = (String) b.get("notificationPayload");
                    notificationTitle = (String) b.get("notificationTitle");
                    notificationText = (String) b.get("notificationText");
                }
                else if(b.containsKey("google.message_id")) {
                    openedFromNotification = true;
                    notificationType = "push";
                    notificationTitle = "";
                    notificationText = "";
                    notificationPayload = "";
                }
            }
        }

        if(openedFromNotification == false) {
            notificationType = "";
            notificationTitle = "";
            notificationText = "";
            notificationPayload = "";
        }

        Log.d(TAG, "Gu3Activity opened from notification: " + (openedFromNotification ? "YES" : "NO") + ", Payload: " + notificationPayload);
    }



    public void onPause() {
        super.onPause();

        // clear out the 'crash occured' string
        SharedPreferences prefs = getSharedPreferences(getPackageName() + ".v2.playerprefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("_crashed", "");
        editor.commit();
    }

    public void onResume() {
        super.onResume();
    }

    // ========================
    // Backups
    // ========================
    BackupManager backupManager;
    public void backup() {
        backupManager.dataChanged();
    }

    public void setBackupValue(String key, String value) {
        Log.d(TAG, "backup.set: " + key + " = " + value);
        SharedPreferences sharedPreferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);

        editor.apply();
        backup();
    }

    public String getBackupValue(String key, String defValue) {
        SharedPreferences sharedPreferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        String value = sharedPreferences.getString(key, defValue);
        Log.d(TAG, "backup.get from prefs:" + key + " = " + value);
        return value;
    }

    // ========================
    // Package signatures
    // ========================

    static String getSignature(Signature sig) {
        String signatureString = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(sig.toByteArray());
            signatureString = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        }
        catch(Exception e) {
            Log.e(TAG, "Could not obtain signature: " + e.getMessage());
        }
        return signatureString;
    }

    public String getPackageSignatures() {
        StringBuilder sb = new StringBuilder();
        String result = "";
        try {
            Context appCtx = getApplicationContext();
            PackageManager pm = appCtx.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(appCtx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            for(Signature signature : signatures) {
                if(sb.length() > 0) sb.append(",");
                String sig = getSignature(signature);
                if(!sig.isEmpty()) sb.append(sig);
            }
            result = sb.toString();
        }
        catch(Exception e) {
            Log.e(TAG, "getPackageSignature: " + e.getMessage());
        }

        return result;
    }

    // ===========================
    // Emulator detection
    // ===========================

    public boolean isDebuggable() {
        Context appCtx = getApplicationContext();
        return 0 != (appCtx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    private String getSystemProperty(String name) {
        String propertyValue = "";
        try {
            Context appCtx = getApplicationContext();
            ClassLoader classLoader = appCtx.getClassLoader();
            Class<?> systemProperties = classLoader.loadClass("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", String.class);
            propertyValue = (String) getMethod.invoke(systemProperties, name);
        } catch (Exception exception) {
            Log.e(TAG, "getSystemProperty: " + exception.getMessage());
        }
        return propertyValue;
    }


    private String checkProperty(String name, @Nullable String containsValue) {
        // Retrieve a system property
        String propVal = getSystemProperty(name);

        // Test the system property
        if (containsValue != null) {
            if (propVal.contains(containsValue)) return propVal;
        } else if (propVal.length() > 0) {
            return propVal;
        }

        // If we made it here it's a pass
        return "";
    }

    public String getEmulatorInfo() {
        // Part 1 - Read basic properties from the Build class
        int i;

        String[] known_fingerprints = { "generic", "unknown" };
        for (i = 0; i < known_fingerprints.length; i++) {
            String known_fingerprint = known_fingerprints[i];
            if (Build.FINGERPRINT.startsWith(known_fingerprint))
                return Build.FINGERPRINT;
        }
        if (Build.FINGERPRINT.contains("generic"))
            return Build.FINGERPRINT;

        String[] known_names = { "google_sdk", "Emulator", "Android SDK built for x86" };
        for (i = 0; i < known_names.length; i++) {
            String known_name = known_names[i];
            if (Build.MODEL.contains(known_name))
                return Build.MODEL;
        }

        String[] known_hardware = { "goldfish", "vbox86" };
        for (i = 0; i < known_hardware.length; i++) {
            String known_hw = known_hardware[i];
            if (Build.HARDWARE.equals(known_hw))
                return Build.HARDWARE;
        }

        if (Build.MANUFACTURER.contains("Genymotion"))
            return Build.MANUFACTURER;

        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
            return Build.BRAND;

        String[] known_products = { "sdk", "google_sdk", "sdk_x86", "vbox86p" };
        for (i = 0; i < known_products.length; i++) {
            String known_product = known_products[i];
            if (known_product.equals(Build.PRODUCT))
                return Build.PRODUCT;
        }

        // Check for installed software
        String packageName = checkPackageName();
        if (packageName.length() > 0) return packageName;

        // Part 2 - Check system properties
        String property = checkProperty("ro.hardware", "goldfish");
        if (property.length() > 0) return property;

        property = checkProperty("ro.kernel.qemu", null);
        if (property.length() > 0) return property;

        property = checkProperty("ro.product.model", "sdk");
        if (property.length() > 0) return property;

        if (hasBluestacksFolder()) return "BLUESTACK_FOLDER";

        return "";
    }


    static boolean hasBluestacksFolder() {
        return new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder").exists();
    }

    private String checkPackageName() {
        String[] package_names = { "com.google.android.launcher.layouts.genymotion", "com.bluestacks", "com.bignox.app" };
        Context appCtx = getApplicationContext();
        PackageManager pm = appCtx.getPackageManager();
        for (int i=0; i<package_names.length; i++) {
            final String package_name = package_names[i];
            Intent tryIntent = pm.getLaunchIntentForPackage(package_name);
            if (tryIntent != null) {
                List<ResolveInfo> resolveInfo = pm.queryIntentActivities(tryIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (!resolveInfo.isEmpty()) {
                    return package_name;
                }
            } else Log.d(TAG, "No intent for : " + package_name);
        }
        return "";
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy()
    {
        endOtherAudioPlaying();
        super.onDestroy();
    }

    public void sendEmail(String address, String subject, String text)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        String[] emails = new String[]{address};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        emailIntent.setType("text/html");
        emailIntent.setData(Uri.parse("mailto:"));
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            safedkStartActivity(this, emailIntent);
        } else {
            Log.e(getClass().getSimpleName(), "sendEmail failed to resolve activity");
        }
    }

    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public long millisecondsSinceActivityStart() {
        if(startTime != -1L)
            return System.currentTimeMillis() - startTime;
        return -1L;
    }

    public String getUserLanguage() {
        Locale loc = Locale.getDefault();

        String lang = loc.getLanguage();
        String ctry = loc.getCountry();

        if(ctry.length() > 0)
          lang = lang + "-" + ctry;

        return lang;
    }

    public boolean areNotificationsEnabled() {
        Context appCtx = getApplicationContext();
        NotificationManagerCompat nmc = NotificationManagerCompat.from(appCtx);
        return nmc.areNotificationsEnabled();
    }

    public void openNotificationSettings() {
        Context appCtx = getApplicationContext();
        String packageName = appCtx.getPackageName();
        try {
          // Show notification settings for this app
          Intent intent = new Intent();
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
              intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
              intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          } else if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
              intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
              intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
          } else {
              intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
              intent.putExtra("app_package", packageName);
              intent.putExtra("app_uid", appCtx.getApplicationInfo().uid);
          }
          safedkStartActivity(this, intent);
        } catch (Exception e) {
          Log.e("Gu3AlarmReceiver", "Go to settings error: " + e);
        }
    }

    public boolean isVibrateOn() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        boolean hasVibrator = v.hasVibrator();
        if (!hasVibrator)
            return false;
        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        if(ringerMode == AudioManager.RINGER_MODE_SILENT)
            return false;
        else {
            ContentResolver cResolver = getContentResolver();
            return Settings.System.getInt(cResolver, Settings.System.VIBRATE_WHEN_RINGING, 1) != 0;
        }
    }

    public void vibrate(int miliseconds) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.vibrate(miliseconds);
    }

    public boolean isSilentOn() {
        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        return ringerMode != AudioManager.RINGER_MODE_NORMAL;
    }

    public float getMediaVolume() {
        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        return (float)am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public boolean isOtherAudioPlaying;
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    private void initOtherAudioPlaying()
    {
        // This will throw out the listener that was active.
        endOtherAudioPlaying();

        // Local class
        audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Any change other than a full gain counts as other audio playing
                isOtherAudioPlaying = focusChange != AudioManager.AUDIOFOCUS_GAIN;
            }
        };

        if (doRequestAudioFocus()) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Request audio focus for playback
            int result = audioManager.requestAudioFocus(audioFocusChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            this.isOtherAudioPlaying = result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            this.isOtherAudioPlaying = true;
        }
    }

    private boolean doRequestAudioFocus() {
        try {
            ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            Bundle aiBundle = ai.metaData;
            if (aiBundle != null) {
                boolean doRequestAudioFocus = aiBundle.getBoolean("se.gu3.shared.Gu3Activity.requestAudioFocus", true);
                Log.d(this.getClass().getSimpleName(), "se.gu3.shared.Gu3Activity.requestAudioFocus = " + doRequestAudioFocus);
                return doRequestAudioFocus;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().getSimpleName(), "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(getClass().getSimpleName(), "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        // we default to request audio focus
        return true;
    }

    private void endOtherAudioPlaying()
    {
        // Removeing the listener means we stop using it.
        if( audioFocusChangeListener != null) {
            // Abandon audio focus when playback complete
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(audioFocusChangeListener);
            audioFocusChangeListener = null;
        }
    }

    private void fetchAdvertisingId() {
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String id = null;
                try {
                    id = adInfo.getId();
                } catch(NullPointerException e) {
                    e.printStackTrace();
                }
                return id;

            }

            @Override
            protected void onPostExecute(String adID) {
                Log.d("Gu3Shared", "AdId: " + adID);
                advertisingId = adID;
            }
        };
        task.execute();
    }

    public boolean isStoreVersion() {
        boolean hasStore = false;
        try {
            PackageManager packageManager = getPackageManager();
            String packageName = getPackageName();
            String installerPackage = packageManager.getInstallerPackageName(packageName);
            hasStore = !TextUtils.isEmpty(installerPackage);
        } catch (Throwable tr) {
            hasStore = false;
        }
        return hasStore;
    }


    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public boolean isPlayServicesInstalled() {
        int newCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        Log.i(TAG, "GPS: isGooglePlayServicesAvailable=" + newCode);
        if(newCode == ConnectionResult.SUCCESS)
            return true;
        else
            return false;
    }

    public void makePlayServicesAvailable() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int newCode = api.isGooglePlayServicesAvailable(this);
        if(newCode != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(newCode)) {
                Dialog dialog = api.getErrorDialog(this, newCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                dialog.show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
        }
    }

    // Permission

    public static class Gu3Fragment extends Fragment {
        private int _code = 0;

        public void setCode(int code) {
            _code = code;
        }

        @Override
        public void onStart() {
            super.onStart();

            try {
                String[] perms = { getPermissionStringFromEnumInt(_code) };
                Log.i(TAG, "fragment start " + perms[0]);
                requestPermissions(perms, _code);
            }
            catch (Exception e) {
                Log.w(TAG, String.format("Unable to request permission: %s", e.getMessage()));
                currentActivity.emitPermissionCallback(_code, PERMISSION_DENIED);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Log.i(TAG, "onRequestPermissionsResult: ");
            if(requestCode != _code) return;

            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, PERMISSION_GRANTED);
                currentActivity.emitPermissionCallback(_code, PERMISSION_GRANTED);
            }
            else {
                Log.i(TAG, PERMISSION_DENIED);
                currentActivity.emitPermissionCallback(_code, PERMISSION_DENIED);
            }

            FragmentManager fm = currentActivity.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(this);
            ft.commit();
        }
    }

    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_NOT_GRANTED = "PERMISSION_NOT_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";
    private static final String PERMISSION_UNKNOWN = "PERMISSION_UNKNOWN";

    private static String gameObjectPermissionCallback;
    private static String permissionGrantedCallbackName;


    public void setPermissionCallbackTarget(String gameObjectName, String callbackName) {
        gameObjectPermissionCallback = gameObjectName;
        permissionGrantedCallbackName = callbackName;
    }



    private void emitPermissionCallback(int index, String response) {
        Log.i(TAG, String.format("Permission %d = %s", index, response));
        if(permissionGrantedCallbackName != null && permissionGrantedCallbackName.length() > 0)
            UnityPlayer.UnitySendMessage(gameObjectPermissionCallback, permissionGrantedCallbackName, response);
    }

    public static String getPermissionStringFromEnumInt(int index) throws Exception {
        String permission;

        switch (index) {
            case 0:
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                break;
            case 1:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            default:
                Log.e(TAG, "Error. Unknown permissionEnum " + index);
                throw new Exception(String.format("Error. Unknown permissionEnum %d", index));
        }

        return permission;
    }

    public void isPermissionGranted(int index) {
        try {
            String permission = getPermissionStringFromEnumInt(index);

            if (currentActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "permisssion " + index + "already granted");
                emitPermissionCallback(index, PERMISSION_GRANTED);
            }
            else {
                emitPermissionCallback(index, PERMISSION_NOT_GRANTED);
            }
        }
        catch (Exception e) {
            Log.w(TAG, String.format("Unable to request permission: %s", e.getMessage()));
            emitPermissionCallback(index, PERMISSION_UNKNOWN);
        }
    }


    public void grantPermission(int index) {
        try {
            String permission = getPermissionStringFromEnumInt(index);

            if (currentActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "permisssion " + index + "already granted");
                emitPermissionCallback(index, PERMISSION_GRANTED);
            } else {
                emitPermissionCallback(index, PERMISSION_NOT_GRANTED);
                Log.i(TAG, "Constructing request");
                FragmentManager fm = currentActivity.getFragmentManager();
                Gu3Fragment f = new Gu3Fragment();
                f.setCode(index);
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(0, f);
                ft.commit();
            }
        }
        catch (Exception e) {
            Log.w(TAG, String.format("Unable to request permission: %s", e.getMessage()));
            emitPermissionCallback(index, PERMISSION_DENIED);
        }
    }





    public static final String unescape_perl_string(String oldstr) {

        // Expands Perl-style backslash escapes; a lone trailing backslash is kept.
        int usv;
        boolean saw_backslash = false;
        StringBuffer newstr = new StringBuffer(oldstr.length());

        for (int i = 0; i < oldstr.length(); i++) {

            int cp = oldstr.codePointAt(i);
            // a supplementary code point takes two chars
            if (oldstr.codePointAt(i) > Character.MAX_VALUE) { i++; }

            if (!saw_backslash) {
                if (cp == '\\') {
                    saw_backslash = true;
                }
                else {
                    newstr.append(Character.toChars(cp));
                }
                continue;
            }

            switch (cp) {
                case '\\':
                    newstr.append('\\');
                    break;
                case 'a':
                    newstr.append('\u0007');
                    break;
                case 'b':
                    newstr.append("\\b");
                    break;
                case 'e':
                    newstr.append('\u001b');
                    break;
                case 'f':
                    newstr.append('\f');
                    break;
                case 'n':
                    newstr.append('\n');
                    break;
                case 'r':
                    newstr.append('\r');
                    break;
                case 't':
                    newstr.append('\t');
                    break;

                case 'c': {
                    i++;
                    if (i == oldstr.length()) die("trailing \\c");
                    cp = oldstr.codePointAt(i);
                    if (cp > 0177) die("expected ASCII after \\c");
                    newstr.append(Character.toChars(cp ^ 64));
                    break;
                }

                case '8':
                case '9':
                    die("illegal octal digit");
                    /* NOTREACHED */
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7': {

                    // \0 reads the digits after it, \1 to \7 start with their own digit
                    if (cp != '0') {
                        i--;
                    }

                    int start = i + 1;
                    if (start == oldstr.length()) {
                        newstr.append(Character.toChars(0));
                        break;
                    }

                    int j = 0;

                    // up to three octal digits
                    for (; j <= 2; j++) {
                        if (start + j == oldstr.length()) {
                            break;
                        }
                        cp = oldstr.charAt(start + j);
                        if (cp < '0' || cp > '7') {
                            break;
                        }
                    }

                    if (j == 0) {
                        newstr.append('\0');
                        break;
                    }

                    try {
                        usv = Integer.parseInt(oldstr.substring(start, start + j), 8);
                    }
                    catch (NumberFormatException e) {
                        die("invalid octal value for \\0 escape");
                        /* NOTREACHED */
                        usv = 0;
                    }
                    newstr.append(Character.toChars(usv));

                    i = start + j - 1;
                    break;
                }

                case 'x': {

                    if (i + 2 > oldstr.length()) {
                        die("string too short for \\x escape");
                    }

                    i++;

                    boolean saw_brace = false;

                    if (oldstr.charAt(i) == '{') {
                        saw_brace = true; i++;
                    }

                    int j;
                    for (j = 0; j < 8; j++) {

                        if (!saw_brace && j == 2) {
                            break;
                        }

                        cp = oldstr.charAt(i + j);

                        // ascii only
                        if (cp > 127) {
                            die("illegal non-ASCII hex digit in \\x escape");
                        }

                        if (saw_brace && (cp == '}')) {
                            break;
                        }

                        if (!((cp >= '0' && cp <= '9') || (cp >= 'a' && cp <= 'f') || (cp >= 'A' && cp <= 'F'))) {
                            die(String.format("illegal hex digit #%d '%c' in \\x", cp, cp));
                        }
                    }

                    if (j == 0) {
                        die("empty braces in \\x{} escape");
                    }

                    try {
                        usv = Integer.parseInt(oldstr.substring(i, i + j), 16);
                    }
                    catch (NumberFormatException e) {
                        die("invalid hex value for \\x escape");
                        /* NOTREACHED */
                        usv = 0;
                    }

                    newstr.append(Character.toChars(usv));

                    // Consume the number
                    i += j;
                    if (saw_brace) {
                        i++;
                    }
                    i--;
                    break;
                }

                case 'u': {

                    if (i + 4 >= oldstr.length()) {
                        die("string too short for \\u escape");
                    }

                    i++;
                    int j;
                    for (j = 0; j < 4; j++) {
                        if (oldstr.charAt(i + j) > 127) {
                            die("illegal non-ASCII hex digit in \\u escape");
                        }
                    }
                    try {
                        usv = Integer.parseInt(oldstr.substring(i, i + j), 16);
                    }
                    catch (NumberFormatException e) {
                        die("invalid hex value for \\u escape");
                        /* NOTREACHED */
                        usv = 0;
                    }

                    // UTF-16 surrogates are allowed
                    newstr.append(Character.toChars(usv));

                    i += j - 1;
                    break;
                }

                case 'U': {

                    if (i + 8 >= oldstr.length()) {
                        die("string too short for \\U escape");
                    }

                    i++;
                    int j;
                    for (j = 0; j < 8; j++) {
                        if (oldstr.charAt(i + j) > 127) {
                            die("illegal non-ASCII hex digit in \\U escape");
                        }
                    }
                    try {
                        usv = Integer.parseInt(oldstr.substring(i, i + j), 16);
                    }
                    catch (NumberFormatException e) {
                        die("invalid hex value for \\U escape");
                        /* NOTREACHED */
                        usv = 0;
                    }
                    newstr.append(Character.toChars(usv));
                    i += j - 1;
                    break;
                }

                default:

                    newstr.append('\\');
                    newstr.append(Character.toChars(cp));
                    break;
            }
            saw_backslash = false;
        }

        // a backslash at the very end of the input is kept as is
        if (saw_backslash) {
            newstr.append('\\');
        }

        return newstr.toString();
    }





    public static final String uniplus(String str) {
        if (str.length() == 0)
            return "";
        StringBuffer retval = new StringBuffer(str.length() * 3 + 2);
        retval.append("U+");
        for (int i = 0; i < str.length(); i++) {
            retval.append(String.format("%X", str.codePointAt(i)));
            if (str.codePointAt(i) > Character.MAX_VALUE) { i++; }
            if (i + 1 < str.length()) retval.append(".");
        }
        return retval.toString();

    }

    private static final void die(String diemsg) {
        throw new IllegalArgumentException(diemsg);
    }
    private static final void say(String output) {
        System.out.println(output);
    }

    public static void safedkStartActivity(Gu3Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lse/gu3/shared/Gu3Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
