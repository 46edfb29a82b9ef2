/*
 * Computes reminder timing as pure functions of a clock value, a zone id and the last notified
 * local date, with no Android calls. nextTriggerMillis walks forward day by day from today to the
 * first future slot not on the notified date, and shouldDeliver decides whether a fired alarm
 * still belongs to the current local day. Bad times, zones and date strings all surface as
 * IllegalArgumentException.
 */
package my.family.nest;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/** Pure schedule policy for a once-per-local-day reminder. */
public final class ReminderSchedule {
  private ReminderSchedule() {}

  /**
   * Example: time 20:00, now 21:00 local, gives tomorrow's 20:00; with now 19:00 but today already
   * notified, today is skipped as well. Only one date is ever excluded, so the loop runs only a
   * few times.
   */
  public static long nextTriggerMillis(long nowMillis, String zoneId, int hour, int minute,
                                        String lastLocalDate) {
    if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
      throw new IllegalArgumentException("Reminder hour must be 0 to 23 and minute 0 to 59.");
    }
    ZoneId zone = requireZone(zoneId);
    LocalDate alreadyDelivered = notifiedDate(lastLocalDate);
    LocalDate date = dateAt(nowMillis, zone);
    LocalTime time = LocalTime.of(hour, minute);
    try {
      while (true) {
        // In a fall-back overlap the earlier of the two instants is used; in a spring-forward gap
        // the time moves later by the gap length.
        ZonedDateTime target = date.atTime(time).atZone(zone).withEarlierOffsetAtOverlap();
        long targetMillis = target.toInstant().toEpochMilli();
        if (targetMillis > nowMillis && !target.toLocalDate().equals(alreadyDelivered)) {
          return targetMillis;
        }
        date = date.plusDays(1);
      }
    } catch (DateTimeException | ArithmeticException exception) {
      throw new IllegalArgumentException("Reminder time is outside the supported date range.", exception);
    }
  }

  public static String localDate(long nowMillis, String zoneId) {
    ZoneId zone = requireZone(zoneId);
    return dateAt(nowMillis, zone).toString();
  }

  public static boolean shouldDeliver(boolean enabled, boolean permitted, long nowMillis,
                                       long scheduledMillis, String lastLocalDate,
                                       String zoneId) {
    // Delivery needs now on or after the scheduled instant, both on the same local date, and no
    // notification yet on that date.
    if (!enabled || !permitted || scheduledMillis <= 0 || nowMillis < scheduledMillis) return false;
    ZoneId zone = requireZone(zoneId);
    LocalDate alreadyDelivered = notifiedDate(lastLocalDate);
    LocalDate now = dateAt(nowMillis, zone);
    return now.equals(dateAt(scheduledMillis, zone)) && !now.equals(alreadyDelivered);
  }

  private static LocalDate dateAt(long millis, ZoneId zone) {
    return Instant.ofEpochMilli(millis).atZone(zone).toLocalDate();
  }

  /**
   * Null and empty ids are rejected first; ZoneId.of signals unknown or malformed ids with
   * DateTimeException, rewrapped here.
   */
  private static ZoneId requireZone(String zoneId) {
    if (zoneId == null || zoneId.isEmpty()) {
      throw new IllegalArgumentException("A known time zone is required.");
    }
    try {
      return ZoneId.of(zoneId);
    } catch (DateTimeException exception) {
      throw new IllegalArgumentException("Unknown time zone: " + zoneId, exception);
    }
  }

  /**
   * Null or empty means nothing was notified yet and matches no date. Any other value must be a
   * valid ISO date, otherwise the IllegalArgumentException reaches ReminderController and ends in
   * failClosed.
   */
  private static LocalDate notifiedDate(String value) {
    if (value == null || value.isEmpty()) return null;
    try {
      // Only accept input that is already in canonical ISO local date form.
      LocalDate parsed = LocalDate.parse(value);
      if (!parsed.toString().equals(value)) {
        throw new IllegalArgumentException("Notification date must be an ISO local date.");
      }
      return parsed;
    } catch (DateTimeException exception) {
      throw new IllegalArgumentException("Notification date must be a valid ISO local date.", exception);
    }
  }
}
