/*
 * Unit tests for ReminderSchedule's pure time calculations, run without Android. Every instant is
 * built from a local time with an explicit offset in one fixed zone, so the results do not depend
 * on the machine's zone.
 */
package my.family.nest;

import java.time.ZonedDateTime;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ReminderScheduleTest {
  private static final String ZONE = "America/New_York";

  private static long at(String local) {
    // Turns a local time, its offset and the fixed zone into epoch millis, used for both the
    // current and the expected instants.
    return ZonedDateTime.parse(local + "[" + ZONE + "]").toInstant().toEpochMilli();
  }

  @Test
  public void nextTriggerSkipsPastTimesAndTheNotifiedDay() {
    // The last argument is the day already notified, and empty or null both mean none. So at 19:00
    // a 20:00 reminder falls that evening, 20:30 rolls to the next day, and a day already notified
    // rolls even from 08:00.
    assertEquals(at("2026-06-10T20:00-04:00"), ReminderSchedule.nextTriggerMillis(at("2026-06-10T19:00-04:00"), ZONE, 20, 0, ""));
    assertEquals(at("2026-06-11T20:00-04:00"), ReminderSchedule.nextTriggerMillis(at("2026-06-10T20:30-04:00"), ZONE, 20, 0, null));
    assertEquals(at("2026-06-11T20:00-04:00"), ReminderSchedule.nextTriggerMillis(at("2026-06-10T08:00-04:00"), ZONE, 20, 0, "2026-06-10"));
  }

  @Test
  public void daylightSavingGapMovesLaterAndOverlapTakesTheEarlierInstant() {
    // 02:30 does not exist on 2026-03-08; 01:30 happens twice on 2026-11-01.
    assertEquals(at("2026-03-08T03:30-04:00"), ReminderSchedule.nextTriggerMillis(at("2026-03-08T00:00-05:00"), ZONE, 2, 30, ""));
    // In the overlap, the -04:00 instant is the earlier of the two 01:30s, and that is the one the
    // schedule must return.
    assertEquals(at("2026-11-01T01:30-04:00"), ReminderSchedule.nextTriggerMillis(at("2026-11-01T00:00-04:00"), ZONE, 1, 30, ""));
  }

  @Test
  public void badTimesZonesAndDatesAreRefused() {
    long now = at("2026-06-10T12:00-04:00");
    // Hour 24 is out of range. The later cases show that the zone id and the notified-day string
    // are checked too, and the day must use the two-digit ISO form.
    assertThrows(IllegalArgumentException.class, () -> ReminderSchedule.nextTriggerMillis(now, ZONE, 24, 0, ""));
    assertThrows(IllegalArgumentException.class, () -> ReminderSchedule.nextTriggerMillis(now, "Mars/Base", 8, 0, ""));
    assertThrows(IllegalArgumentException.class, () -> ReminderSchedule.localDate(now, ""));
    assertThrows(IllegalArgumentException.class, () -> ReminderSchedule.nextTriggerMillis(now, ZONE, 8, 0, "2026-6-10"));
    assertThrows(IllegalArgumentException.class, () -> ReminderSchedule.nextTriggerMillis(now, ZONE, 8, 0, "yesterday"));
  }

  @Test
  public void deliveryHappensOnlyOnTheScheduledDayOnce() {
    long scheduled = at("2026-06-10T20:00-04:00");
    // After the two flags come now, the scheduled trigger, the last notified day and the zone.
    // Delivery needs now to be no earlier than the trigger, on the trigger's local day, with that
    // day not yet notified. Each of the next three cases breaks exactly one of these.
    assertTrue(ReminderSchedule.shouldDeliver(true, true, at("2026-06-10T20:05-04:00"), scheduled, "2026-06-09", ZONE));
    assertFalse(ReminderSchedule.shouldDeliver(true, true, at("2026-06-11T00:05-04:00"), scheduled, "", ZONE));
    assertFalse(ReminderSchedule.shouldDeliver(true, true, at("2026-06-10T20:05-04:00"), scheduled, "2026-06-10", ZONE));
    assertFalse(ReminderSchedule.shouldDeliver(true, true, at("2026-06-10T19:55-04:00"), scheduled, "", ZONE));
  }
}
