/*
 * Routes two broadcasts into ReminderController. The reminder alarm passes on the trigger time it
 * was scheduled for, and boot completion reconciles the schedule so the alarm is armed again.
 */
package my.family.nest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the daily alarm that ReminderController arms, and re-arms it after a reboot.
 */
public final class ReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (ReminderController.ACTION_REMIND.equals(action)) {
      ReminderController.receiveAlarm(context,
        intent.getLongExtra(ReminderController.EXTRA_SCHEDULED_AT, 0L));
    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      ReminderController.reconcile(context, true);
    }
  }
}
