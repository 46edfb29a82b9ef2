/*
 * Robolectric tests of the daily reminder, from the page's bridge call through AlarmManager to the
 * posted notification. Each test starts from a fixed clock at noon and inspects the shadow alarm
 * and notification managers. The reminder is configured through Host, and alarms or boot
 * broadcasts take effect only once the main looper is idled. Expected triggers are computed in the
 * machine's default zone, which is the same clock and zone the app sees.
 */
package my.family.nest;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's classes are instrumented so that their clock is Robolectric's, set here to noon on
 * 2026-03-10 in the machine's time zone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "my.family.nest")
public class ReminderTest {
  private static final String NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;
  private Application application;
  private ShadowAlarmManager alarms;
  private ShadowNotificationManager notifications;

  @Before
  public void setUp() {
    // The clock is set before any Host launches, so every schedule the app computes starts from
    // the same noon.
    SystemClock.setCurrentTimeMillis(at(LocalDate.of(2026, 3, 10), 12, 0));
    application = RuntimeEnvironment.getApplication();
    alarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
    notifications = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  private static long at(LocalDate date, int hour, int minute) {
    // Converts a local wall time in the default zone to epoch millis, matching how each expected
    // trigger is written in the tests.
    return date.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  /** The page turns the reminder on, with notifications already allowed. */
  private Host reminderOn(int hour, int minute) throws Exception {
    // Granting the permission first means configureDailyReminder arms the alarm at once. Without
    // the grant it only requests permission, as the next test shows.
    shadowOf(application).grantPermissions(NOTIFICATIONS);
    Host host = Host.ready();
    host.bridge("configureDailyReminder", true, hour, minute);
    return host;
  }

  @Test
  public void turningTheReminderOnAsksForPermissionThenSetsTheAlarm() throws Exception {
    Host host = Host.ready();
    host.bridge("configureDailyReminder", true, 7, 30);
    ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {NOTIFICATIONS}, request.requestedPermissions);
    // No alarm exists while the permission request is still pending.
    assertTrue(alarms.getScheduledAlarms().isEmpty());

    shadowOf(application).grantPermissions(NOTIFICATIONS);
    // Both the grant and the result callback are supplied, because only the callback makes the
    // activity continue the pending setup.
    host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
      new int[] {PackageManager.PERMISSION_GRANTED});
    // 07:30 is already past the noon clock, so the first trigger falls on the next day at 07:30.
    assertEquals(at(LocalDate.of(2026, 3, 11), 7, 30), alarms.getNextScheduledAlarm().getTriggerAtMs());
    assertTrue(host.lastScript().contains("Daily reminder is on for 07:30."));

    // An out-of-range hour is refused with a message sent to the page instead of a schedule.
    host.bridge("configureDailyReminder", true, 24, 0);
    assertTrue(host.lastScript().contains("Choose a valid reminder time."));
  }

  @Test
  public void turningTheReminderOffCancelsTheAlarm() throws Exception {
    Host host = reminderOn(7, 30);
    assertEquals(1, alarms.getScheduledAlarms().size());
    host.bridge("configureDailyReminder", false, 7, 30);
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertTrue(host.lastScript().contains("Daily reminders are off."));
  }

  @Test
  public void theAlarmPostsTheReminderAndSetsTomorrows() throws Exception {
    reminderOn(21, 15);
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    // 21:15 is still ahead of noon, so the first trigger is on the same day.
    assertEquals(at(LocalDate.of(2026, 3, 10), 21, 15), alarm.getTriggerAtMs());
    // Advances the clock 9 h 16 min from noon to 21:16, just past the trigger, so that a matching
    // alarm passes the delivery time check.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(9).plusMinutes(16));

    // An alarm whose extra is not the stored trigger, such as a replaced one, does nothing.
    Intent replaced = new Intent(shadowOf(alarm.operation).getSavedIntent())
      .putExtra(ReminderController.EXTRA_SCHEDULED_AT, alarm.getTriggerAtMs() - 60_000L);
    // The broadcast is queued, so the looper must be idled before checking that nothing was
    // posted.
    application.sendBroadcast(replaced);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(notifications.getAllNotifications().isEmpty());

    // The real alarm carries the matching scheduled-at extra, so the notification is posted and
    // the next day's 21:15 alarm is set in its place.
    alarms.fireAlarm(alarm);
    shadowOf(Looper.getMainLooper()).idle();
    Notification posted = notifications.getAllNotifications().get(0);
    assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("record today's expenses"));
    assertEquals(MainActivity.class.getName(),
      shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    assertEquals(at(LocalDate.of(2026, 3, 11), 21, 15), alarms.getNextScheduledAlarm().getTriggerAtMs());
  }

  @Test
  public void bootArmsTheReminderAgain() throws Exception {
    reminderOn(7, 30);
    AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
    // A reboot drops every alarm.
    alarmManager.cancel(alarms.peekNextScheduledAlarm().operation);
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    // The boot broadcast reaches ReminderReceiver, which reconciles the reminder turned on earlier
    // and arms a fresh alarm after the looper runs.
    application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertNotNull(alarms.getNextScheduledAlarm());
  }
}
