/*
 * Robolectric tests of local notifications. startAlarm schedules one AlarmManager alarm per call
 * and records its id in the ALARMS_PREF string as a comma-led list such as ",1,2". Firing an
 * alarm's PendingIntent makes Gu3AlarmReceiver post a notification with that id, and tapping it
 * opens Gu3Activity with the notification fields. cancelAll undoes both, channels are made and
 * removed by name, and a broadcast without an id is ignored. The static lastNotificationId is
 * reset to 1 before each test so the first alarm gets id 1.
 */
package se.gu3.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** Local notifications scheduled, shown, cancelled; channels. */
@RunWith(RobolectricTestRunner.class)
public class Gu3AlarmReceiverTest {
    private Gu3Activity activity;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Gu3Activity.class).setup().get();
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = activity.getSystemService(NotificationManager.class);
        Gu3AlarmReceiver.lastNotificationId = 1;
    }

    private String storedAlarms() {
        return activity.getSharedPreferences(Gu3AlarmReceiver.PREFS_NAME, Context.MODE_PRIVATE).getString(Gu3AlarmReceiver.ALARMS_PREF, null);
    }

    private void scheduleTwoAndDeliver() throws Exception {
        long now = System.currentTimeMillis();
        Gu3AlarmReceiver.startAlarm("First", "Come back", 60);
        Gu3AlarmReceiver.startAlarm("Second", "Gift ready", 120, "gift", "", false);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // Delays are in seconds: 60 gives about now + 60_000 ms, with 2 s allowed between reading
        // the clock and scheduling.
        assertEquals(now + 60_000, scheduled.get(0).getTriggerAtMs(), 2_000);
        assertEquals(",1,2", storedAlarms());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // Each alarm fires as AlarmManager would fire it; idling the main looper afterwards
            // lets the broadcasts reach the receiver.
            alarm.operation.send();
        }
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void alarmsPostNotificationsThatOpenTheGame() throws Exception {
        scheduleTwoAndDeliver();
        // The default channel id is the package name plus ".channeldefault", and the channel must
        // exist once a notification has been posted.
        String channel = activity.getPackageName() + ".channeldefault";
        assertNotNull(notifications.getNotificationChannel(channel));

        // Notification ids match the alarm ids 1 and 2 stored in the preferences.
        Notification second = shadowOf(notifications).getNotification(2);
        assertEquals("First", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Second", second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gift ready", second.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(se.selveren.tmhres.R.drawable.ic_notify, second.getSmallIcon().getResId());
        assertEquals(channel, second.getChannelId());

        // The saved intent is what a tap on the notification sends; starting Gu3Activity with it
        // replays the tap.
        Intent tap = shadowOf(second.contentIntent).getSavedIntent();
        assertEquals(Gu3Activity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(Gu3Activity.class, tap).setup();
        assertTrue(Gu3Activity.openedFromNotification);
        assertEquals("local", Gu3Activity.notificationType);
        assertEquals("gift", Gu3Activity.notificationPayload);
        assertEquals("Second", Gu3Activity.notificationTitle);
        assertEquals("Gift ready", Gu3Activity.notificationText);
    }

    @Test
    public void cancelAllCancelsStoredAlarmsAndNotifications() throws Exception {
        scheduleTwoAndDeliver();
        Gu3AlarmReceiver.lastNotificationId = 1;
        Gu3AlarmReceiver.cancelAll();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("", storedAlarms());
        // With the counter reset to 1 and two stored alarms, cancelAll is expected to leave it at
        // 3.
        assertEquals(3, Gu3AlarmReceiver.lastNotificationId);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void alarmsScheduledAfterRestartKeepPendingOnes() {
        Gu3AlarmReceiver.startAlarm("First", "Come back", 60);
        // Resetting the counter between calls mimics a process restart; the second alarm must
        // still get id 2, so an id already stored is skipped rather than reused.
        Gu3AlarmReceiver.lastNotificationId = 1;
        Gu3AlarmReceiver.startAlarm("Second", "Gift ready", 120);
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(",1,2", storedAlarms());
    }

    @Test
    public void channelsAreCreatedAndDeleted() {
        String id = activity.getPackageName() + ".news";
        // The first argument becomes the id suffix, giving the package name plus ".news"; the test
        // reads back the display name, sound and vibration.
        Gu3AlarmReceiver.CreateNotificationChannel("news", "content://sounds/bell", true, "News", "Daily news");
        NotificationChannel channel = notifications.getNotificationChannel(id);
        assertEquals("News", channel.getName());
        assertEquals(Uri.parse("content://sounds/bell"), channel.getSound());
        assertTrue(channel.shouldVibrate());
        Gu3AlarmReceiver.DeleteNotificationChannel("news");
        assertNull(notifications.getNotificationChannel(id));
    }

    @Test
    public void broadcastWithoutIdPostsNothing() {
        // An alarm broadcast with a title but no id extra must post nothing.
        new Gu3AlarmReceiver().onReceive(activity, new Intent().putExtra("title", "No id"));
        assertEquals(0, shadowOf(notifications).size());
    }
}
