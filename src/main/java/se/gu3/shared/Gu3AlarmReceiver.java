/*
 * Schedules local notifications with AlarmManager and posts them when each alarm's broadcast
 * returns to this receiver. startAlarm packs title, text, id, payload and sound and vibration
 * settings into a broadcast intent, appends the id to a comma-separated list in shared preferences
 * and arms a one-shot wakeup alarm; onReceive reads those extras back and builds a notification
 * that opens Gu3Activity when tapped. cancelAll walks the stored list to cancel each pending alarm
 * by its request code, then clears posted notifications. The static methods need
 * UnityPlayer.currentActivity set, and on Android O and later channel ids are prefixed with the
 * package name.
 */
package se.gu3.shared;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class Gu3AlarmReceiver extends BroadcastReceiver {
    public static final String DEFAULT_CHANNEL_ID = "channeldefault";
    public static final CharSequence DEFAULT_CHANNEL_NAME = "Default channel";
    public static final String DEFAULT_CHANNEL_DESCRIPTION = "Default channel";
    public static final String PREFS_NAME = "NotificationsPrefs";
    public static final String ALARMS_PREF = "alarms";

    /**
     * Each shorter overload supplies one more default and delegates: empty payload, empty sound,
     * vibration on, then the default channel id, name and description.
     */
    public static void startAlarm(String title, String description, int seconds) {
        Gu3AlarmReceiver.startAlarm(title, description, seconds, "", "");
    }
    public static void startAlarm(String title, String description, int seconds, String payload) {
        Gu3AlarmReceiver.startAlarm(title, description, seconds, payload, "");
    }
    public static void startAlarm(String title, String description, int seconds, String payload, String sound) {
        Gu3AlarmReceiver.startAlarm(title, description, seconds, payload, sound, true);
    }
    public static void startAlarm(String title, String description, int seconds, String payload, String sound, boolean vibrate) {
        Gu3AlarmReceiver.startAlarm(title, description, seconds, payload, sound, vibrate, DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, DEFAULT_CHANNEL_DESCRIPTION);
    }
    /**
     * Next request code and notification id; it starts at 1 per process and only grows, which
     * keeps it clear of 0, the value onReceive treats as no notification.
     */
    static int lastNotificationId = 1;
    /**
     * label is the notification's body text; audioUri is the sound for the channel on O and later
     * or for the notification before O, and an empty one sets no custom sound.
     */
    public static void startAlarm(String title, String label, int seconds, String payload, String audioUri, boolean vibrate, String channelId, CharSequence channelName, String channelDescription) {
        final Activity unityActivity = UnityPlayer.currentActivity;

        // Moves the counter past the stored ids, as cancelAll does, so that after a restart a new
        // alarm does not reuse the request code of one still pending.
        for (String alarm : unityActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(ALARMS_PREF, "").split(",")) {
            // The stored list starts with a comma, so ",3,4" splits into "", "3" and "4"; the
            // empty entry is skipped and the counter ends at 5, or stays higher if it already was.
            // A non-numeric entry throws NumberFormatException.
            if (!alarm.equals("") && Integer.parseInt(alarm) >= lastNotificationId) {
                lastNotificationId = Integer.parseInt(alarm) + 1;
            }
        }

        Log.i("Gu3AlarmReceiver", "startAlarm..." + lastNotificationId);
        final Calendar calAlarmTime = Calendar.getInstance();
        // The trigger is wall-clock now plus seconds, so 60 fires about a minute after the call;
        // zero or a negative value gives a time that is not in the future.
        calAlarmTime.add(Calendar.SECOND, seconds);
        final long alarmtime = calAlarmTime.getTimeInMillis();
        Log.i("Gu3AlarmReceiver", "alarm time + " + seconds);

        AlarmManager alarmMgr = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);
        // Explicit intent back to this receiver; onReceive reads each extra under the same key,
        // with id becoming the posted notification's id.
        Intent intent = new Intent(unityActivity, Gu3AlarmReceiver.class);
        intent.putExtra("title", title);
        intent.putExtra("label", label);
        intent.putExtra("id", lastNotificationId);
        intent.putExtra("payload", payload);
        intent.putExtra("sound", true);
        intent.putExtra("vibrate", vibrate);
        intent.putExtra("lights", true);
        intent.putExtra("audioUri", audioUri);

        // Channels exist only from Android O; before it no channelid extra is sent and onReceive
        // applies sound and vibration to the notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelId == null || channelId.equals("")) {
                channelId = DEFAULT_CHANNEL_ID;
            }

            if (channelName == null || channelName.equals("")) {
                channelName = DEFAULT_CHANNEL_NAME;
            }

            if (channelDescription == null || channelDescription.equals("")) {
                channelDescription = DEFAULT_CHANNEL_DESCRIPTION;
            }

            // If a channel with this id already exists, the system keeps its earlier sound and
            // vibration settings, so new values here take effect only under a new channel id.
            CreateNotificationChannel(channelId, audioUri, vibrate, channelName, channelDescription);
            intent.putExtra("channelid", channelId);
        }

        Log.i("Gu3AlarmReceiver", "Setting alarmId=" + lastNotificationId);
        // The request code keeps each alarm's PendingIntent distinct: intents to the same receiver
        // compare equal regardless of extras, so reusing a code would hand back the earlier
        // PendingIntent with its old extras.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(unityActivity, lastNotificationId, intent, PendingIntent.FLAG_IMMUTABLE);

        final SharedPreferences pref = unityActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final String allAlarms = pref.getString(ALARMS_PREF,"");

        Log.d("Gu3AlarmReceiver","All alarms was: "+allAlarms);
        // Appends with a leading comma, so an empty list becomes ",1" and then ",1,2"; cancelAll
        // and the loop above both skip the resulting empty first entry.
        final String newAlarms = allAlarms+","+ lastNotificationId;
        Log.d("Gu3AlarmReceiver","All alarms is now: "+newAlarms);
        pref.edit().putString(ALARMS_PREF,newAlarms).commit();

        // RTC_WAKEUP counts in wall-clock milliseconds and wakes the device; set is one-shot, and
        // the system may deliver it later than the exact time.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmtime, alarmIntent);

        lastNotificationId++;
    }

    /**
     * Cancels each alarm recorded in preferences, empties the list, raises the counter past each
     * recorded id as startAlarm does, and removes the app's posted notifications.
     */
    public static void cancelAll() {
        final String LOGTAG = "Gu3AlarmReceiver";
        Log.d(LOGTAG, "Canceling all alarms");

        final Activity unityActivity = UnityPlayer.currentActivity;

        final AlarmManager alarmMgr = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);

        final SharedPreferences pref = unityActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        final String allAlarms = pref.getString(ALARMS_PREF, "");

        pref.edit().putString(ALARMS_PREF,"").commit();

        Log.d(LOGTAG, "All alarms: " + allAlarms);
        //Split them
        final String[] split = allAlarms.split(",");

        for (String alarm : split) {
            if (alarm != null && !alarm.equals("")) {
                final int alarmId = Integer.parseInt(alarm);
                if (alarmId >= lastNotificationId) {
                    lastNotificationId = alarmId + 1;
                }
                try {
                    Log.i(LOGTAG, "Canceling alarmId=" + alarmId);
                    //So we can uniquely find it and cancel it

                    final Intent intent = new Intent(unityActivity, Gu3AlarmReceiver.class);
                    // A bare intent is enough: PendingIntent matching ignores extras, so the same
                    // component and the alarm's request code find the scheduled PendingIntent.
                    final PendingIntent alarmIntent = PendingIntent.getBroadcast(unityActivity, alarmId, intent, PendingIntent.FLAG_IMMUTABLE);

                    alarmMgr.cancel(alarmIntent);
                } catch (Exception e) {
                    Log.e(LOGTAG, "Canceling alarm err: " + e);
                }
            }
        }

        //Also remove all existing notifications
        NotificationManager notificationMgr= (NotificationManager) unityActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, not only those created from alarms.
        notificationMgr.cancelAll();
    }

    /**
     * Builds the system channel id from the package name and the short id, e.g. my.game and
     * channeldefault give my.game.channeldefault; creation, deletion and onReceive all use it so
     * the ids match.
     */
    static String GetUniqueChannelId(String packageName, String channelId)
    {
        return String.format("%s.%s", packageName, channelId);
    }

    /**
     * Takes the short id passed to startAlarm and does nothing before Android O.
     */
    public static void DeleteNotificationChannel(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Activity unityActivity = UnityPlayer.currentActivity;
            NotificationManager notificationManager =
                    (NotificationManager) unityActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            final String id = GetUniqueChannelId(unityActivity.getPackageName(), channelId);
            notificationManager.deleteNotificationChannel(id);
        }
    }

    /**
     * Alternates off and on durations in milliseconds: wait one second, then vibrate one second.
     */
    public static final long[] VIBRATE_PATTERN = { 1000, 1000 };

    static void CreateNotificationChannel(String channelId, String audioUri, boolean vibrate)
    {
        CreateNotificationChannel(channelId, audioUri, vibrate, DEFAULT_CHANNEL_NAME, DEFAULT_CHANNEL_DESCRIPTION);
    }

    public static void CreateNotificationChannel(String channelId, String audioUri, boolean vibrate, CharSequence channelName, String channelDescription)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final Activity unityActivity = UnityPlayer.currentActivity;

            final String id = GetUniqueChannelId(unityActivity.getPackageName(), channelId);

            NotificationChannel channel = new NotificationChannel(id, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);

            channel.enableVibration(vibrate);

            if (vibrate) {
                channel.setVibrationPattern(VIBRATE_PATTERN);
            }

            if (audioUri != null && !audioUri.equals(""))
            {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                channel.setSound(Uri.parse(audioUri), attributes);
            }

            NotificationManager notificationManager =
                    (NotificationManager) unityActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            Log.d("Gu3AlarmReceiver", "Notification channel created with ID: "+id);
        }
    }

    /**
     * Runs when an alarm fires: resolves the launch activity and icons, then posts a notification
     * whose id, text and channel come from the alarm's extras. Failing to resolve the activity
     * class or the app's info ends it without a notification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Gu3AlarmReceiver","Alarm Received!");

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle extras = intent.getExtras();

        //Activity opened when the notification is tapped
        Class launchActivity;
        try {
            // Loaded by name, so a build without Gu3Activity returns here and posts nothing.
            launchActivity = context.getClassLoader().loadClass("se.gu3.shared.Gu3Activity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }

        PackageManager packageManager = context.getPackageManager();

        ApplicationInfo applicationInfo;
        String notifyIcon = "ic_notify";
        try {
            // A notify_icon meta-data entry in the manifest can name another drawable; without
            // metaData the name stays ic_notify.
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if(applicationInfo.metaData != null)
                notifyIcon = applicationInfo.metaData.getString("notify_icon", "ic_notify");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        int appIconResId = applicationInfo.icon;
        int notifyIconResId = context.getResources().getIdentifier(notifyIcon, "drawable", context.getPackageName());
        Log.i("Gu3AlarmReceiver", "appIconResId=" + appIconResId + ", notifyIconResId=" + notifyIconResId);

        //Use ic_notify, if it is there
        if (notifyIconResId == 0)
            notifyIconResId = appIconResId;

        // getInt gives 0 when id is missing, and 0 means no notification; startAlarm sends a
        // counter value of 1 or more.
        int id = extras.getInt("id");
        Log.i("Gu3AlarmReceiver", "notify("+id+") with " + extras.get("title") + ", " + extras.get("label") + ", " + extras.get("audioUri"));

        if(id != 0) {
            // Tapping opens Gu3Activity with the alarm's payload, title and text under
            // notification-prefixed keys and type local.
            Intent launchIntent = new Intent(context, launchActivity);

            launchIntent.putExtra("notificationId", id);
            launchIntent.putExtra("notificationType", "local");
            launchIntent.putExtra("notificationPayload", (String) extras.get("payload"));
            launchIntent.putExtra("notificationTitle", (String) extras.get("title"));
            launchIntent.putExtra("notificationText", (String) extras.get("label"));

            String audioUri = (String) extras.get("audioUri");
            boolean vibrate = extras.getBoolean("vibrate");

            // Using the notification id as the request code gives each notification its own
            // PendingIntent, so each tap carries its own extras.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context,
                            id,
                            launchIntent,
                            PendingIntent.FLAG_IMMUTABLE);

            Resources res = context.getResources();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            // Auto-cancel removes the notification when tapped; this setChannelId uses the short
            // id, and on O and later it is replaced below by the prefixed id that matches the
            // created channel.
            builder.setContentIntent(pendingIntent)
                    .setSmallIcon(notifyIconResId)
                    .setLargeIcon(BitmapFactory.decodeResource(res, appIconResId))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setTicker((String) extras.get("title"))
                    .setAutoCancel(true)
                    .setContentTitle((String) extras.get("title"))
                    .setChannelId((String) extras.get("channelid"))
                    .setContentText((String) extras.get("label"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                String channelId = (String) extras.get("channelid");
                builder.setChannelId(GetUniqueChannelId(context.getPackageName(), channelId));
            }
            else {
                if (vibrate) {
                    builder.setVibrate(VIBRATE_PATTERN);
                }

                if (audioUri != null && !audioUri.equals("")) {
                    builder.setSound(Uri.parse(audioUri));
                }
            }

            // Posting reuses the alarm id, so a later notify with the same id replaces this one.
            mNM.notify(id, builder.build());
        }
    }
}
