/*
 * Keeps one daily reminder alarm in step with stored preferences and the current notification
 * permission. The entry points are synchronized on the class and share one private preferences
 * file holding enabled, hour, minute, scheduled_at, last_notified_date and error. Enabled paths
 * end in scheduleNext, which asks ReminderSchedule for the next instant and arms a single wakeup
 * broadcast carrying that instant. receiveAlarm acts only when the delivered instant equals the
 * stored scheduled_at. Runtime failures in configure, reconcile and receiveAlarm go to failClosed,
 * which disables reminders and records an error for statusJson to report.
 */
package my.family.nest;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.time.ZoneId;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns all reminder permission, scheduling, and notification side effects.
 */
final class ReminderController {
  private static final String PREFERENCES = "nest.notifications.v1";
  private static final String CHANNEL = "nest.daily-entry.v1";
  private static final int NOTIFICATION_ID = 5202;
  /**
   * Request code shared by every alarm PendingIntent; intent matching ignores extras, so lookups,
   * cancels and scheduling all address the same single alarm whatever trigger value it carries.
   */
  private static final int ALARM_ID = 5201;
  /**
   * The extra carries the trigger instant so receiveAlarm can reject alarms that are no longer the
   * stored one.
   */
  static final String ACTION_REMIND = "my.family.nest.plus.DAILY_ENTRY";
  static final String EXTRA_SCHEDULED_AT = "scheduled_at";

  private ReminderController() {}

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  private static NotificationManager notifications(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Creating a channel whose id already exists keeps the user's settings for it, so this can
   * safely run at the start of configure, reconcile and receiveAlarm.
   */
  private static void createChannel(Context context) {
    NotificationManager manager = notifications(context);
    if (manager == null) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL,
      "Daily entry reminders",
      NotificationManager.IMPORTANCE_DEFAULT
    );
    channel.setDescription("An optional daily reminder to record your expenses.");
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    manager.createNotificationChannel(channel);
  }

  /**
   * Returns granted when the runtime permission is held (or not needed before API 33), app
   * notifications are on and the channel is not set to NONE; a missing channel still counts as
   * granted. With the permission held, a disabled app or channel gives blocked. Without it, the
   * answer is denied once markPermissionAsked has run, else not_requested.
   */
  static synchronized String permission(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
      context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED) {
      NotificationManager manager = notifications(context);
      if (manager == null || !manager.areNotificationsEnabled()) return "blocked";
      NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
      if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
        return "blocked";
      }
      return "granted";
    }
    return preferences(context).getBoolean("permission_asked", false) ? "denied" : "not_requested";
  }

  static synchronized void markPermissionAsked(Context context) {
    SharedPreferences.Editor edit = preferences(context).edit().putBoolean("permission_asked", true);
    // commit is synchronous, so a failed write is raised here instead of silently losing the flag
    // that separates denied from not_requested.
    if (!edit.commit()) throw new IllegalStateException("Permission request history could not be saved");
  }

  static synchronized int hour(Context context) {
    // Defaults give 20:00 when no time has been saved.
    return preferences(context).getInt("hour", 20);
  }

  static synchronized int minute(Context context) {
    return preferences(context).getInt("minute", 0);
  }

  /**
   * Out-of-range times throw before the try, so they reach the caller instead of failClosed. The
   * time is saved even when the reminder ends up off, and enabled is stored only if permission is
   * granted right now. The old alarm is cancelled before any new one is set, so at most one is
   * pending.
   */
  static synchronized void configure(Context context, boolean enabled, int hour, int minute) {
    if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
      throw new IllegalArgumentException("Choose a valid reminder time.");
    }
    try {
      createChannel(context);
      boolean permitted = "granted".equals(permission(context));
      SharedPreferences.Editor edit = preferences(context).edit()
        .putBoolean("enabled", enabled && permitted)
        .putInt("hour", hour)
        .putInt("minute", minute);
      // Dropping the stored error lets statusJson go back to its normal messages after a
      // successful save.
      edit.remove("error");
      if (!edit.commit()) throw new IllegalStateException("Reminder settings could not be saved");
      cancelAlarm(context);
      if (!(enabled && permitted)) {
        cancelVisible(context);
        return;
      }
      scheduleNext(context);
    } catch (RuntimeException exception) {
      failClosed(context);
    }
  }

  /**
   * Rebuilds the alarm when state may have drifted. A lost permission goes through configure with
   * the stored time, which turns the reminder off. Otherwise the alarm is rescheduled after boot,
   * when nothing is stored, when no matching PendingIntent exists, or when the stored trigger is
   * past and on an earlier local day (for example set for yesterday 20:00, checked today at
   * 08:00).
   */
  static synchronized void reconcile(Context context, boolean afterBoot) {
    try {
    createChannel(context);
    SharedPreferences preferences = preferences(context);
    if (!preferences.getBoolean("enabled", false)) {
      cancelAlarm(context);
      cancelVisible(context);
      return;
    }
    if (!"granted".equals(permission(context))) {
      configure(context, false, hour(context), minute(context));
      return;
    }
    long scheduled = preferences.getLong("scheduled_at", 0L);
    long now = System.currentTimeMillis();
    String zone = ZoneId.systemDefault().getId();
    boolean localDayChanged = scheduled > 0L && scheduled < now &&
      !ReminderSchedule.localDate(now, zone).equals(ReminderSchedule.localDate(scheduled, zone));
    // A past trigger on today's local date is left in place; if its PendingIntent still exists, a
    // late broadcast can still pass shouldDeliver.
    if (afterBoot || scheduled <= 0L || localDayChanged ||
      alarmIntent(context, PendingIntent.FLAG_NO_CREATE, 0L) == null) {
      scheduleNext(context);
    }
    } catch (RuntimeException exception) {
      failClosed(context);
    }
  }

  /**
   * With FLAG_NO_CREATE this returns null when no matching alarm exists; with FLAG_UPDATE_CURRENT
   * it replaces the stored extra with the new trigger.
   */
  private static PendingIntent alarmIntent(Context context, int extraFlags, long scheduled) {
    Intent intent = new Intent(context, ReminderReceiver.class)
      .setAction(ACTION_REMIND)
      .putExtra(EXTRA_SCHEDULED_AT, scheduled);
    return PendingIntent.getBroadcast(
      context,
      ALARM_ID,
      intent,
      extraFlags | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private static void cancelAlarm(Context context) {
    PendingIntent existing = alarmIntent(context, PendingIntent.FLAG_NO_CREATE, 0L);
    if (existing != null) {
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (alarmManager != null) alarmManager.cancel(existing);
      // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null, which
      // reconcile reads as a missing alarm.
      existing.cancel();
    }
    // A zero scheduled_at makes receiveAlarm ignore any broadcast already in flight.
    preferences(context).edit().putLong("scheduled_at", 0L).commit();
  }

  private static void cancelVisible(Context context) {
    NotificationManager manager = notifications(context);
    if (manager != null) manager.cancel(NOTIFICATION_ID);
  }

  /**
   * Does nothing unless reminders are stored as enabled and permission is granted. Passing
   * last_notified_date makes the trigger skip a day already notified, so after a delivery the next
   * slot falls on a later day.
   */
  private static void scheduleNext(Context context) {
    SharedPreferences preferences = preferences(context);
    boolean permitted = preferences.getBoolean("enabled", false) &&
      "granted".equals(permission(context));
    if (!permitted) return;
    long trigger = ReminderSchedule.nextTriggerMillis(
      System.currentTimeMillis(),
      ZoneId.systemDefault().getId(),
      hour(context),
      minute(context),
      preferences.getString("last_notified_date", "")
    );
    cancelAlarm(context);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) throw new IllegalStateException("Alarm service unavailable");
    // scheduled_at is written before the alarm is armed, so the broadcast's extra has a stored
    // value to match when it arrives.
    if (!preferences.edit().putLong("scheduled_at", trigger).commit()) {
      throw new IllegalStateException("Reminder settings could not be saved");
    }
    // This is not an exact alarm, so the broadcast can arrive after trigger; RTC_WAKEUP counts
    // trigger in wall-clock time and wakes the device.
    alarmManager.setAndAllowWhileIdle(
      AlarmManager.RTC_WAKEUP,
      trigger,
      alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT, trigger)
    );
  }

  /**
   * scheduledAt is the extra set by alarmIntent. A zero value, or one differing from stored
   * scheduled_at after a cancel or reschedule, returns without showing or rescheduling anything.
   */
  static synchronized void receiveAlarm(Context context, long scheduledAt) {
    try {
    createChannel(context);
    SharedPreferences preferences = preferences(context);
    long expected = preferences.getLong("scheduled_at", 0L);
    if (scheduledAt <= 0L || scheduledAt != expected) return;
    boolean enabled = preferences.getBoolean("enabled", false);
    boolean permitted = "granted".equals(permission(context));
    if (!(enabled && permitted)) {
      configure(context, false, hour(context), minute(context));
      return;
    }
    long now = System.currentTimeMillis();
    String zone = ZoneId.systemDefault().getId();
    String notifiedDate = preferences.getString("last_notified_date", "");
    // Example: trigger at 20:00, broadcast at 23:30 the same local day with nothing shown yet that
    // day, so it is shown; arriving at 00:10 the next day, the dates differ, nothing is shown and
    // scheduleNext picks the next slot.
    if (now >= scheduledAt && ReminderSchedule.shouldDeliver(
      enabled,
      permitted,
      now,
      scheduledAt,
      notifiedDate,
      zone
    )) {
      String date = ReminderSchedule.localDate(now, zone);
      // Persist before display so a process death cannot send this local day twice.
      if (!preferences.edit().putString("last_notified_date", date).commit()) {
        throw new IllegalStateException("Reminder delivery state could not be saved");
      }
      Intent open = new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
          Intent.FLAG_ACTIVITY_CLEAR_TOP |
          Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent pending = PendingIntent.getActivity(
        context,
        NOTIFICATION_ID,
        open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
      Notification.Builder builder = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("Ontet Duit")
        .setContentText("A little check-in: record today's expenses.")
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setCategory(Notification.CATEGORY_REMINDER)
        .setContentIntent(pending)
        .setAutoCancel(true);
      // The fixed id makes a new reminder replace one still on screen.
      notifications(context).notify(NOTIFICATION_ID, builder.build());
    }
    // Runs whether or not a notification was shown, so a late broadcast still arms the next one.
    scheduleNext(context);
    } catch (RuntimeException exception) {
      failClosed(context);
    }
  }

  /**
   * Disables and records the error first, then guards each cancel separately so one failure does
   * not skip the other. If cancelAlarm throws, scheduled_at is still zeroed so a surviving alarm
   * is ignored by receiveAlarm.
   */
  private static void failClosed(Context context) {
    preferences(context).edit()
      .putBoolean("enabled", false)
      .putString("error", "The reminder could not be scheduled. Please try enabling it again.")
      .commit();
    try {
      cancelAlarm(context);
    } catch (RuntimeException ignored) {
      preferences(context).edit().putLong("scheduled_at", 0L).commit();
    }
    try {
      cancelVisible(context);
    } catch (RuntimeException ignored) {}
  }

  /**
   * A passed message wins; otherwise permission states come before a stored error, then the
   * enabled time or the off text. enabled is reported only while permission is granted now, and
   * nextTriggerMillis is 0 whenever it is not.
   */
  static synchronized String statusJson(Context context, String message, boolean permissionPending) {
    SharedPreferences preferences = preferences(context);
    String currentPermission = permission(context);
    boolean enabled = preferences.getBoolean("enabled", false) && "granted".equals(currentPermission);
    if (message == null) {
      if ("not_requested".equals(currentPermission)) {
        message = "Reminders are off. Enable one to allow notifications.";
      } else if ("denied".equals(currentPermission)) {
        message = "Notifications were not allowed. You can enable them in Android Settings.";
      } else if ("blocked".equals(currentPermission)) {
        message = "Notifications are blocked in Android Settings.";
      } else if (preferences.contains("error")) {
        message = preferences.getString("error", "");
      } else if (enabled) {
        // Example: hour 7, minute 5 prints 07:05; Locale.ROOT keeps the digits ASCII.
        message = String.format(
          Locale.ROOT,
          "Daily reminder is on for %02d:%02d. Android may deliver it later to save battery.",
          hour(context),
          minute(context)
        );
      } else {
        message = "Daily reminders are off.";
      }
    }
    try {
      return new JSONObject()
        .put("supported", true)
        .put("enabled", enabled)
        .put("requestPending", permissionPending)
        .put("hour", hour(context))
        .put("minute", minute(context))
        .put("permission", currentPermission)
        .put("nextTriggerMillis", enabled ? preferences.getLong("scheduled_at", 0L) : 0L)
        .put("message", message)
        .toString();
    } catch (JSONException exception) {
      // Fallback uses the same defaults as hour and minute; permissionPending is a boolean, so
      // concatenating it keeps the text valid JSON.
      return "{\"supported\":true,\"enabled\":false,\"requestPending\":" + permissionPending +
        ",\"hour\":20,\"minute\":0,\"permission\":\"blocked\",\"nextTriggerMillis\":0," +
        "\"message\":\"Reminder status is unavailable.\"}";
    }
  }
}
