/*
 * Saves one activity history record through the SharedPreferencesManager singleton and reads it
 * back, checking that calories, steps and person id come back unchanged.
 */
package com.evrebex.tracker.pedometer.common;

import com.evrebex.tracker.pedometer.database.Activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesManagerTest {

    @Test
    public void historyRecordKeepsTheCaloriesDecimals() {
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        Activities record = new Activities();
        record.setPersonId("p1");
        record.setSteps(1200);
        record.setDistance(960);
        // The calories carry a fraction, so a record stored or read as a whole number would come
        // back as 1234 or 1235 and fail the zero-tolerance check below.
        record.setCalories(1234.5);
        preferences.saveHistoryRecord(record);

        Activities read = preferences.getHistoryRecord();
        assertEquals(1234.5, read.getCalories(), 0);
        assertEquals(1200, read.getSteps());
        assertEquals("p1", read.getPersonId());
    }
}
