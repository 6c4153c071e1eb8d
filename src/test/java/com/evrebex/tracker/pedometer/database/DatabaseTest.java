/*
 * Checks the local database's rules through the ActiveAndroid models and DatabaseHelper. Each test
 * expects to start with no rows and builds its own through the helpers storedPerson and activity.
 * The tests cover saving and updating, reading when nothing matches, filtering and ordering,
 * deleting, and transactions. Some rows are written with the raw save() and some with
 * saveToDataBase(), which keeps records only when a person is stored.
 */
package com.evrebex.tracker.pedometer.database;

import android.database.Cursor;

import com.evrebex.portal.data.activeandroid.ActiveAndroid;
import com.evrebex.portal.data.activeandroid.query.Select;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The local database's rules, through the models and DatabaseHelper as the app calls them; the
 * application's start opens the database.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * The account is saved first because the person written next through updateDatabasePerson
     * takes that account's server id, which saveInsertsOnceThenUpdatesTheSameRow reads back as
     * "a1".
     */
    private static Persons storedPerson(String accountId, String serverId) {
        Accounts account = new Accounts();
        account.setServerId(accountId);
        account.saveToDatabase();
        Persons person = new Persons();
        person.setServerId(serverId);
        person.setNickName("Ann");
        DatabaseHelper.getInstance().updateDatabasePerson(person);
        return person;
    }

    /**
     * Builds an unsaved record with only a time and a step count, so each test chooses how, or
     * whether, it is saved.
     */
    private static Activities activity(long time, int steps) {
        Activities activities = new Activities();
        activities.setCollectTime(time);
        activities.setSteps(steps);
        return activities;
    }

    @Test
    public void saveInsertsOnceThenUpdatesTheSameRow() {
        storedPerson("a1", "p1");
        // A new Accounts object saved again still leaves one row, holding the later server id
        // "a2".
        Accounts again = new Accounts();
        again.setServerId("a2");
        again.saveToDatabase();

        List<Accounts> accounts = new Select().from(Accounts.class).execute();
        assertEquals(1, accounts.size());
        assertEquals("a2", accounts.get(0).getServerId());

        // A fresh Persons object with the same server id "p1" updates the stored row instead of
        // adding one. The account id "a1" set when the row was first written survives, even though
        // the account itself now has server id "a2".
        Persons update = new Persons();
        update.setServerId("p1");
        update.setNickName("Bob");
        update.setWeight(61000);
        DatabaseHelper.getInstance().updateDatabasePerson(update);
        List<Persons> persons = new Select().from(Persons.class).execute();
        assertEquals(1, persons.size());
        assertEquals("Bob", persons.get(0).getNickName());
        assertEquals(61000, persons.get(0).getWeight());
        assertEquals("a1", persons.get(0).getAccountId());
    }

    @Test
    public void accountPasswordIsKeptOnlyInMemory() {
        Accounts account = new Accounts();
        account.setAccountName("ann@example.com");
        account.setAccountPassword("secret1");
        account.saveToDatabase();
        // Saving twice covers both the insert and the update path.
        account.saveToDatabase();

        Cursor row = ActiveAndroid.getDatabase().rawQuery("SELECT * FROM t_accounts", null);
        assertTrue(row.moveToFirst());
        // No column of the only row may hold the password, whatever the column's name.
        for (int i = 0; i < row.getColumnCount(); i++) {
            assertNotEquals("secret1", row.getString(i));
        }
        row.close();
        // The object still holds the password after both saves.
        assertEquals("secret1", account.getAccountPassword());
    }

    @Test
    public void rowIdIsNeverTakenFromJson() {
        activity(1000L, 5).save();
        // The JSON sets both a row id and an Id of 1, the same as the row just saved. If either
        // were taken over, the save would update that row and the count below would be 1, not 2.
        Activities fromServer = new Gson().fromJson("{\"mRowId\":1,\"Id\":1,\"collectTime\":2000,\"steps\":7}",
                Activities.class);
        fromServer.save();

        assertEquals(2, new Select().from(Activities.class).execute().size());
        // "owId" matches both "mRowId" and "RowId", so neither name may appear when the record is
        // serialized back.
        assertEquals(-1, new Gson().toJson(fromServer).indexOf("owId"));
    }

    @Test
    public void noRowGivesNullOrAnEmptyList() {
        assertNull(DatabaseHelper.getInstance().getPersonFromDataBase());
        Persons owner = new Persons();
        owner.setServerId("p1");
        // The range from the epoch to now would match any record, so the empty result comes only
        // from there being no rows.
        List<Activities> none = DatabaseHelper.getInstance().getActivityRecords(new Date(0), new Date(), owner);
        assertNotNull(none);
        assertTrue(none.isEmpty());
    }

    @Test
    public void recordsWithoutAPersonAreNotSaved() {
        // Neither record has a person id, and no person is stored, so saveToDataBase must write
        // nothing.
        activity(1000L, 5).saveToDataBase();
        SleepQualities sleep = new SleepQualities();
        sleep.setCollectTime(1000L);
        sleep.saveToDataBase();

        assertTrue(new Select().from(Activities.class).execute().isEmpty());
        assertTrue(new Select().from(SleepQualities.class).execute().isEmpty());
    }

    @Test
    public void unsetReminderTimesAreTheCurrentTime() {
        long before = System.currentTimeMillis();
        Reminder reminder = new Reminder();
        // The reminder is created after "before" is taken, so unset start and end times can't be
        // earlier than that.
        assertTrue(reminder.getStartTime().getTimeInMillis() >= before);
        assertTrue(reminder.getEndTime().getTimeInMillis() >= before);
    }

    @Test
    public void nullWhereArgumentMatchesNothing() {
        // registered, not logged in yet: the account and its new person have no server ids
        Accounts account = new Accounts();
        account.saveToDatabase();
        Persons person = new Persons();
        person.save();

        // The person row exists but has no server id. The lookup must not treat a null server id
        // as a match.
        assertNull(DatabaseHelper.getInstance().getPersonFromDataBase());
        // With no matching person, the device name is an empty string, not null.
        assertEquals("", DatabaseHelper.getInstance().getBindDeviceName());
    }

    @Test
    public void recordsComeBackOrderedByTimeAndFilteredByPerson() {
        Persons person = storedPerson("a1", "p1");
        // A record of another person, older than all of p1's, must be left out of both the list
        // and the oldest time stamp.
        Activities other = activity(500L, 1);
        other.setPersonId("p2");
        other.save();
        // Inserted out of order as 3000, 1000, 2000, so the ascending order below must come from
        // the query, not from insertion.
        for (long time : new long[]{3000L, 1000L, 2000L}) {
            Activities activities = activity(time, 10);
            activities.setPersonId("p1");
            activities.save();
        }

        List<Activities> list = DatabaseHelper.getInstance().getActivityRecords(new Date(0), new Date(5000L), person);
        assertEquals(3, list.size());
        assertEquals(1000L, list.get(0).getCollectTime());
        assertEquals(2000L, list.get(1).getCollectTime());
        assertEquals(3000L, list.get(2).getCollectTime());
        // 1000 and not 500: the oldest time stamp is taken only over p1's records.
        assertEquals(1000L, DatabaseHelper.getInstance().getOldestActivitiesTimeStamps(person));
    }

    @Test
    public void deleteRemovesOnlyTheMatchingRows() {
        storedPerson("a1", "p1");
        // A person of a different account, "a9", must survive deleteDatabasePerson, which removes
        // only the stored account's person.
        Persons otherAccountsPerson = new Persons();
        otherAccountsPerson.setAccountId("a9");
        otherAccountsPerson.save();
        Device device = new Device();
        device.setPersonId("p1");
        device.save();

        DatabaseHelper.getInstance().deleteDatabasePerson();
        DatabaseHelper.getInstance().deleteDatabasePedometer();

        List<Persons> persons = new Select().from(Persons.class).execute();
        assertEquals(1, persons.size());
        assertEquals("a9", persons.get(0).getAccountId());
        assertTrue(new Select().from(Device.class).execute().isEmpty());

        Calendar day = Calendar.getInstance();
        Activities activities = activity(day.getTimeInMillis(), 10);
        activities.setPersonId("p1");
        activities.save();
        // The record is stamped with the current moment, so it falls within the day that
        // deleteDayActivities clears for "p1".
        ActivitiesStatisticHelper.getInstance().deleteDayActivities(day, "p1");
        assertTrue(new Select().from(Activities.class).execute().isEmpty());
    }

    @Test
    public void transactionLeftUnsuccessfulIsRolledBack() {
        // Ending a transaction without setTransactionSuccessful rolls the save back. The second
        // block shows that the flag alone makes the same save stick.
        ActiveAndroid.beginTransaction();
        try {
            activity(1000L, 5).save();
        } finally {
            ActiveAndroid.endTransaction();
        }
        assertTrue(new Select().from(Activities.class).execute().isEmpty());

        ActiveAndroid.beginTransaction();
        try {
            activity(1000L, 5).save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
        assertEquals(1, new Select().from(Activities.class).execute().size());
    }
}
