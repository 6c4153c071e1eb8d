package com.evrebex.android.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evrebex.android.Await;
import com.evrebex.android.Authentication.AuthenticationHelper;
import com.evrebex.android.Authentication.AuthenticationListener;
import com.evrebex.android.Authentication.LoginAuthenticationListener;
import com.evrebex.portal.data.cache.DataMethod;
import com.evrebex.portal.data.cache.Exception.CloudDataException;
import com.evrebex.portal.data.cache.data.CloudData;
import com.evrebex.portal.data.cache.data.DataObserver;
import com.evrebex.stub.server.CloudServer;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.database.SleepQualities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cloud data calls as the app's screens make them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private CloudServer mServer;
    private DataManager mManager;
    private String mAccountId;

    @Before
    public void setUp() {
        mServer = CloudServer.start(CloudServer.PORT);
        Application app = RuntimeEnvironment.getApplication();
        // Both listeners add to it on success and on failure alike, so each size wait below ends
        // whatever the server answers.
        final List<String> answers = new ArrayList<>();
        AuthenticationHelper.getInstance(app).register("ann@example.com", "secret1", "key", "secret",
                new AuthenticationListener() {
                    public void succeed(int status) {
                        answers.add("registered");
                    }

                    public void failure(int status, String reason) {
                        answers.add("failure " + status);
                    }
                });
        // Registration must be answered before login is sent, or the login could reach the server
        // before Ann exists.
        Await.until(() -> answers.size() == 1);
        AuthenticationHelper.getInstance(app).login("ann@example.com", "secret1", "key", "secret",
                new LoginAuthenticationListener() {
                    public void succeed(String accountId) {
                        // Kept for the Accounts-scoped calls in personOfAnAccount.
                        mAccountId = accountId;
                        answers.add("logged in");
                    }

                    public void failure(int code, String message) {
                        answers.add("failure " + code);
                    }
                });
        Await.until(() -> answers.size() == 2);
        mManager = new DataManager(app);
        mManager.setCompatibleMode(true);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void personOfAnAccount() throws Exception {
        Recorder<Persons> persons = new Recorder<>();
        mManager.registerObserver(persons, Persons.class);
        mManager.getSubData(Accounts.class, mAccountId, Persons.class).execute();
        // No person exists yet, so the server answers 404 and the observer still gets an empty
        // list.
        assertEquals("get 404 0", persons.next());

        Persons ann = new Persons();
        ann.setNickName("Ann");
        ann.setAccountId("kept on the phone");
        mManager.postSubData(Accounts.class, mAccountId, ann).execute();
        assertEquals("post 200", persons.next());
        // post fills the server id into the very object that was sent, which the patch and the
        // comparison below rely on.
        assertNotNull(ann.getServerId());

        mManager.patch(Persons.class, ann.getServerId()).update(new JSONObject().put("nickName", "Annie")).execute();
        assertEquals("patch 200", persons.next());

        mManager.getSubData(Accounts.class, mAccountId, Persons.class).execute();
        // Still one person: the patch changed the posted record rather than adding another.
        assertEquals("get 200 1", persons.next());
        Persons stored = persons.data.get(0);
        assertEquals(ann.getServerId(), stored.getServerId());
        assertEquals("Annie", stored.getNickName());
        assertNull(stored.getAccountId()); // @NoSerialize: never sent
    }

    @Test
    public void dayOfActivitiesUploadedAndSummed() throws Exception {
        Recorder<Activities> activities = new Recorder<>();
        mManager.registerObserver(activities, Activities.class);
        // Two records in the 8 o'clock hour and one at 9:15 on 5 March, 600 steps in all before
        // the update.
        List<Activities> day = Arrays.asList(activity(8, 10, 100), activity(8, 40, 200), activity(9, 15, 300));
        upload(day);
        assertEquals("post 200", activities.next());
        // After this update the day holds 100 + 200 + 400 = 700 steps, which the total action
        // checks below.
        day.get(2).setSteps(400);
        upload(day.subList(2, 3)); // the same collectTime: updated, not added
        assertEquals("post 200", activities.next());

        // the app's own headers and the caller's all reach the server
        mManager.getSubData(Persons.class, "7", Activities.class).heads(Arrays.<NameValuePair>asList(
                new BasicNameValuePair("order", "collectTime desc"),
                new BasicNameValuePair("start", "0"), new BasicNameValuePair("size", "1"))).execute();
        // Newest collectTime first and only one record: the 9:15 one, now 400 steps.
        assertEquals("get 200 1", activities.next());
        assertEquals(400, activities.data.get(0).getSteps());

        mManager.getSubData(Persons.class, "7", Activities.class, new JSONObject().put("time", "2024-03-05"))
                .heads(action("day")).execute();
        // The two values expected match hourly sums: 300 is the 8:10 and 8:40 records together
        // (100 + 200) and 400 is the 9:15 record.
        assertEquals("get 200 2", activities.next());
        assertEquals(300, activities.data.get(0).getSteps());
        assertEquals(400, activities.data.get(1).getSteps());

        mManager.getSubData(Persons.class, "7", Activities.class).heads(action("total")).execute();
        assertEquals("get 200 1", activities.next());
        // 100 + 200 + 400: the second upload replaced the 300 rather than adding to it.
        assertEquals(700, activities.data.get(0).getSteps());
    }

    @Test
    public void nightOfSleepPickedAndDeletedByWhere() throws Exception {
        Recorder<SleepQualities> sleep = new Recorder<>();
        mManager.registerObserver(sleep, SleepQualities.class);
        List<SleepQualities> night = new ArrayList<>();
        // Hour 25 is 01:00 on 6 March, so the night spans midnight; each record's quality equals
        // its hour to tell the records apart.
        for (int hour : new int[]{21, 23, 25}) {
            SleepQualities quality = new SleepQualities();
            quality.setCollectTime(time(hour, 0));
            quality.setQuality(hour);
            night.add(quality);
        }
        // All three go in one post as a list, the same ONE_TO_MANY shape upload uses, but without
        // a unique header.
        mManager.post(Persons.class, "7").post(SleepQualities.class, null).value(night)
                .relation(DataMethod.Relation.ONE_TO_MANY).execute();
        assertEquals("post 200", sleep.next());

        // 22:00 to 02:00 the next day keeps the 23 and 25 records and leaves out 21; the first one
        // returned is 23.
        mManager.getSubData(Persons.class, "7", SleepQualities.class, range(time(22, 0), time(26, 0))).execute();
        assertEquals("get 200 2", sleep.next());
        assertEquals(23, sleep.data.get(0).getQuality());

        // 20:00 to 22:00 holds only the 21 record, so the same range queried after the delete
        // finds nothing and answers 404.
        mManager.deleteSubData(Persons.class, "7", SleepQualities.class, range(time(20, 0), time(22, 0))).execute();
        assertEquals("delete 200", sleep.next());
        mManager.getSubData(Persons.class, "7", SleepQualities.class, range(time(20, 0), time(22, 0))).execute();
        assertEquals("get 404 0", sleep.next());
    }

    @Test
    public void answersReachOnlyTheirObservers() {
        Recorder<Activities> registered = new Recorder<>();
        Recorder<Activities> own = new Recorder<>();
        mManager.registerObserver(registered, Activities.class);
        // execute with its own observer sends the answer only to that observer; the registered
        // recorder stays empty.
        mManager.getSubData(Persons.class, "7", Activities.class).execute(own);
        assertEquals("get 404 0", own.next());
        assertTrue(registered.answers.isEmpty());

        // With nothing listening on the port the call fails, and an execute with no observer of
        // its own reports it to the registered recorder through onException.
        mServer.stop();
        mManager.getSubData(Persons.class, "7", Activities.class).execute();
        assertEquals("exception", registered.next());
        // Restarted so tearDown has a running server to stop.
        mServer = CloudServer.start(CloudServer.PORT);
    }

    /**
     * With unique=collectTime, a record whose collectTime is already stored replaces that record,
     * as the second upload in dayOfActivitiesUploadedAndSummed checks.
     */
    private void upload(List<Activities> records) {
        mManager.post(Persons.class, "7").post(Activities.class, null).value(records)
                .relation(DataMethod.Relation.ONE_TO_MANY)
                .heads(Collections.<NameValuePair>singletonList(new BasicNameValuePair("unique", "collectTime")))
                .execute();
    }

    private static Activities activity(int hour, int minute, int steps) {
        Activities activity = new Activities();
        activity.setCollectTime(time(hour, minute));
        activity.setSteps(steps);
        return activity;
    }

    /** 5 March 2024 at hour:minute (hour 25 is 1 in the morning of the 6th). */
    private static long time(int hour, int minute) {
        Calendar time = Calendar.getInstance();
        // clear() zeroes every field, seconds and milliseconds included, so equal arguments always
        // give equal times; the default time zone applies.
        time.clear();
        time.set(2024, Calendar.MARCH, 5, 0, minute);
        // Adding the hours after set lets values past 23 roll into the next day: time(25, 0) is
        // 01:00 on 6 March and time(26, 0) is 02:00.
        time.add(Calendar.HOUR_OF_DAY, hour);
        return time.getTimeInMillis();
    }

    private static JSONObject range(long from, long to) throws Exception {
        // $gte and $lte make both bounds inclusive, so a record exactly at from or to falls inside
        // the range.
        return new JSONObject().put("collectTime", new JSONObject().put("$gte", from).put("$lte", to));
    }

    private static List<NameValuePair> action(String action) {
        return Collections.<NameValuePair>singletonList(new BasicNameValuePair("action", action));
    }

    private static class Recorder<T extends CloudData> implements DataObserver<T> {
        final List<String> answers = new ArrayList<>();
        List<T> data;

        /**
         * Takes the oldest answer, idling the main looper for up to 10 s until one exists.
         */
        String next() {
            Await.until(() -> !answers.isEmpty());
            return answers.remove(0);
        }

        /**
         * Keeps the list so a test can read the records after next() has returned the status line.
         */
        public void onGet(int status, List<T> data) {
            this.data = data;
            answers.add("get " + status + " " + data.size());
        }

        public void onPost(int status, T data) {
            answers.add("post " + status);
        }

        public void onDelete(int status) {
            answers.add("delete " + status);
        }

        public void onPatch(int status) {
            answers.add("patch " + status);
        }

        public void onException(CloudDataException e) {
            answers.add("exception");
        }
    }
}
