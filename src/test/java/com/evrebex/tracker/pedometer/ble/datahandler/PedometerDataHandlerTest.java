/*
 * Feeds raw 16-byte band packets to PedometerDataHandler and checks what the decoded
 * PedometerEvent contains. The first test sends two packets to the same handler and reads steps
 * and collect time only from the event returned for the second. The second test checks the age
 * carried in a person reply.
 */
package com.evrebex.tracker.pedometer.ble.datahandler;

import com.evrebex.tracker.pedometer.ble.entity.PedometerEvent;
import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.Persons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PedometerDataHandlerTest {
    /**
     * A JUnit test instance is created per test, so packets share this handler only within one
     * test.
     */
    private final PedometerDataHandler mHandler = new PedometerDataHandler();

    @Test
    public void overviewRecordIsDatedAtMidnight() {
        mHandler.handleData(new byte[]{0x07, 0, 0, 0, 0, 50, 0, 0x13, (byte) 0x88, 0, 0, 0, 0, 0x01, 0x2C, 0});
        PedometerEvent event = (PedometerEvent) mHandler.handleData(
                new byte[]{0x07, 1, 0, 0x26, 0x03, 0x05, 0, 0x0D, (byte) 0xAC, 0, 0, 0, 0, 0, 0, 0});
        Activities day = (Activities) event.getContent();
        assertEquals(5000, day.getSteps());
        // The expected time is a GregorianCalendar set to hour 0 of the day in the default time
        // zone, so the record must carry no time of day.
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 5).getTimeInMillis(), day.getCollectTime());
    }

    @Test
    public void personReplyKeepsTheAge() {
        PedometerEvent event = (PedometerEvent) mHandler.handleData(new byte[]{0x42, 1, 30, (byte) 170, 60, 70, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        assertEquals(30, ((Persons) event.getContent()).getUserAgeFromBirthday());
    }
}
