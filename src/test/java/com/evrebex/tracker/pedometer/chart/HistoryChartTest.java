/*
 * Opens HistoryChartActivity under Robolectric with records stored locally through saveToDataBase
 * and on a CloudServer through onServer, then reads the plotted values from the chart datasets.
 * setUp registers and logs in an account and saves the account. It also saves person p1 with a
 * goal of 10000, the default unit and an empty activity for today. Every action that makes the
 * activity ask the server goes through answered(), which treats a growing number of
 * ActivitySyncDate rows as the sign that an answer has been handled. day(), plusDays() and
 * record() build the times and records behind each expected number.
 */
package com.evrebex.tracker.pedometer.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrebex.android.Await;
import com.evrebex.android.Authentication.AuthenticationHelper;
import com.evrebex.android.Authentication.AuthenticationListener;
import com.evrebex.android.Authentication.LoginAuthenticationListener;
import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.stub.server.CloudServer;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.LoadingDialog;
import com.evrebex.tracker.pedometer.common.TodayActivityHolder;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.ActivitiesStatisticHelper;
import com.evrebex.tracker.pedometer.database.ActivitySyncDate;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.database.Unit;
import com.evrebex.tracker.pedometer.user.TitleBarView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.achartengine.GraphicalView;
import org.achartengine.model.Point;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The history charts as a user opens them from a day's circle, with local and server records. */
@RunWith(RobolectricTestRunner.class)
public class HistoryChartTest {

    /**
     * This one instance both computes week and month starts and reads back records the activity
     * stored locally.
     */
    private static final ActivitiesStatisticHelper STATISTICS = ActivitiesStatisticHelper.getInstance();

    private CloudServer mServer;
    /**
     * This is the access token from the login, sent with each upload in onServer.
     */
    private String mToken;

    @Before
    public void setUp() {
        mServer = CloudServer.start(CloudServer.PORT);
        Application app = RuntimeEnvironment.getApplication();
        AuthenticationHelper authentication = AuthenticationHelper.getInstance(app);
        // Slot 0 receives the register outcome and slot 1 the login outcome. Each slot becomes
        // non-null once its callback runs, whether it succeeded or failed. On a failed login,
        // setServerId receives the message instead of an account id.
        final String[] account = new String[2];
        authentication.register("ann@example.com", "secret1", "key", "secret", new AuthenticationListener() {
            public void succeed(int status) {
                account[0] = "registered";
            }

            public void failure(int status, String reason) {
                account[0] = reason;
            }
        });
        // Login starts only after registration has answered, so the account exists when it is
        // used.
        Await.until(() -> account[0] != null);
        authentication.login("ann@example.com", "secret1", "key", "secret", new LoginAuthenticationListener() {
            public void succeed(String accountId) {
                account[1] = accountId;
            }

            public void failure(int code, String message) {
                account[1] = message;
            }
        });
        Await.until(() -> account[1] != null);
        mToken = authentication.getAccessToken();
        Accounts accounts = new Accounts();
        accounts.setServerId(account[1]);
        accounts.saveToDatabase();
        Persons person = new Persons();
        person.setServerId("p1");
        person.setGoal(10000);
        // The id p1 is the person that onServer uploads under and that the local lookups pass.
        DatabaseHelper.getInstance().updateDatabasePerson(person);
        Unit.saveDefaultUnit();
        // The empty activity for today means no unsynced steps are added to the current hour
        // unless a test replaces it.
        TodayActivityHolder.getInstance().updateTodayActivity(new Activities());
    }

    @After
    public void tearDown() {
        // mServer is null when a test has already stopped the server itself.
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void dailyLineOfHourlyTotalsThenAnEarlierDayFromTheServer() throws Exception {
        // Yesterday's three local records fall into hour 8 (300 + 200 = 500) and hour 13 (1000),
        // for a total of 1500. The day before yesterday exists only on the server.
        Calendar yesterday = day(1);
        record(yesterday, 8, 10, 300).saveToDataBase();
        record(yesterday, 8, 40, 200).saveToDataBase();
        record(yesterday, 13, 0, 1000).saveToDataBase();
        onServer(record(day(2), 7, 15, 400), record(day(2), 7, 45, 100), record(day(2), 20, 0, 900));

        HistoryChartActivity activity = open(yesterday);
        HistoryChartParentView daily = shown(activity);
        double[] line = line(daily);
        // The daily line has one point per hour of the day.
        assertEquals(24, line.length);
        assertEquals(500, line[8], 0);
        assertEquals(1000, line[13], 0);
        assertEquals("1500", ((TextView) daily.findViewById(R.id.text_view_activity_steps)).getText());
        // The next arrow is at full alpha for a past day, while today's test expects 0.3.
        assertEquals(1f, daily.findViewById(R.id.image_view_next).getAlpha(), 0);

        // The previous-day arrow loads two days ago from the server, giving 400 + 100 = 500 at
        // hour 7 and 900 at hour 20.
        answered(() -> daily.findViewById(R.id.imag_eview_last).performClick());
        assertEquals(500, line(daily)[7], 0);
        assertEquals(900, line(daily)[20], 0);
        // The server's answer for that day is also checked in the local database through
        // getDayActivitiesList.
        assertEquals(2, STATISTICS.getDayActivitiesList(day(2), "p1").size());
    }

    @Test
    public void todaysUnsyncedStepsGoToTheCurrentHour() {
        Activities live = new Activities();
        live.setSteps(700);
        // These 700 steps are not in any stored record, yet they must appear at the current hour's
        // index in today's line.
        TodayActivityHolder.getInstance().updateTodayActivity(live);
        HistoryChartActivity[] activity = new HistoryChartActivity[1];
        answered(() -> activity[0] = open(null));

        assertEquals(700, line(shown(activity[0]))[Calendar.getInstance().get(Calendar.HOUR_OF_DAY)], 0);
        // The next arrow is dimmed to 0.3 when today is shown.
        assertEquals(0.3f, activity[0].findViewById(R.id.image_view_next).getAlpha(), 0.01);
    }

    @Test
    public void weeklyBarsMergeTheServerAndATapShowsThatDayOnly() throws Exception {
        Calendar monday = STATISTICS.getMondayOfThisWeek(Calendar.getInstance());
        // This is Monday of last week. Its Monday and Wednesday records are local, and its Friday
        // record exists only on the server.
        monday.add(Calendar.DAY_OF_MONTH, -7);
        record(plusDays(monday, 0), 9, 0, 5000).saveToDataBase();
        record(plusDays(monday, 2), 9, 0, 12000).saveToDataBase();
        onServer(record(plusDays(monday, 4), 9, 0, 3000));
        HistoryChartActivity[] activity = new HistoryChartActivity[1];
        answered(() -> activity[0] = open(null));
        answered(() -> activity[0].findViewById(R.id.radio_button_weekly).performClick());
        HistoryChartParentView weekly = shown(activity[0]);

        // One step back shows last week with local and server records merged: 5000 on Monday,
        // 12000 on Wednesday, 3000 on Friday and 0 on the other days.
        answered(() -> weekly.findViewById(R.id.imag_eview_last).performClick());
        assertArrayEquals(new double[] {5000, 0, 12000, 0, 3000, 0, 0}, bars(weekly), 0);
        // The expected axis maximum, 12120, sits above the largest bar of 12000.
        assertEquals(12120, weekly.mRender.getYAxisMax(), 0);
        // Bar 3 is Wednesday. record() set calories to steps × 40, so 12000 steps give 480000,
        // which is shown as 480.0 kcal.
        tap(weekly, 3);
        assertEquals("Steps: 12000", weekly.mChartInfoWindow.mTextViewTotalSteps.getText());
        assertEquals("Distance: 9.6 km", weekly.mChartInfoWindow.mTextViewTotalMiles.getText());
        assertEquals("Calories: 480.0 kcal", weekly.mChartInfoWindow.mTextViewTotalCalories.getText());

        // the week before has no records: its Wednesday is 0, not last week's
        answered(() -> weekly.findViewById(R.id.imag_eview_last).performClick());
        // With every bar at 0, the expected maximum is 10500, above the person's goal of 10000.
        // Tapping Wednesday must then show 0, not last week's value.
        assertEquals(10500, weekly.mRender.getYAxisMax(), 0);
        tap(weekly, 3);
        assertEquals("Steps: 0", weekly.mChartInfoWindow.mTextViewTotalSteps.getText());
    }

    @Test
    public void monthlyBarsFollowTheMonthAndItsLastDayComesFromTheServer() throws Exception {
        Calendar month = STATISTICS.getMonthMinimumTime(Calendar.getInstance());
        month.add(Calendar.MONTH, -1);
        // month is the first day of last month, and days is that month's length, used as the bar
        // count and for the last index.
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        record(plusDays(month, 9), 9, 0, 4000).saveToDataBase();
        // The first and last days of that month come only from the server, and the tenth day only
        // from the local database.
        onServer(record(month, 9, 0, 2000), record(plusDays(month, days - 1), 9, 0, 6000));
        HistoryChartActivity[] activity = new HistoryChartActivity[1];
        answered(() -> activity[0] = open(null));
        answered(() -> activity[0].findViewById(R.id.radio_button_monthly).performClick());
        HistoryChartParentView monthly = shown(activity[0]);
        // The current month shows one bar per day of the current month.
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), bars(monthly).length);

        answered(() -> monthly.findViewById(R.id.imag_eview_last).performClick());
        double[] bars = bars(monthly);
        assertEquals(days, bars.length);
        assertEquals(2000, bars[0], 0);
        assertEquals(4000, bars[9], 0);
        assertEquals(6000, bars[days - 1], 0);
        // The last day's server record must also be stored locally.
        assertEquals(1, STATISTICS.getDayActivitiesList(plusDays(month, days - 1), "p1").size());

        answered(() -> monthly.findViewById(R.id.imag_eview_last).performClick());
        month.add(Calendar.MONTH, -1);
        // Two months back has no records. Its bar count still follows that month's length, and bar
        // 10 shows 0 steps.
        assertEquals(month.getActualMaximum(Calendar.DAY_OF_MONTH), bars(monthly).length);
        tap(monthly, 10);
        assertEquals("Steps: 0", monthly.mChartInfoWindow.mTextViewTotalSteps.getText());
    }

    @Test
    public void networkFailureFallsBackToLocalDataWithAToast() {
        Calendar yesterday = day(1);
        record(yesterday, 9, 0, 800).saveToDataBase();
        // The server is stopped and nulled so tearDown skips it and the chart's request fails.
        mServer.stop();
        mServer = null;

        HistoryChartActivity activity = open(yesterday);
        // The failure shows only as a toast with the network_error text, while the local 800 steps
        // at hour 9 are still plotted.
        Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(800, line(shown(activity))[9], 0);
    }

    @Test
    public void theLoadingDialogRecreatedByARotationGoesWhenTheAnswerComes() throws Exception {
        // Today has local records and yesterday exists only on the server, so the previous-day
        // arrow triggers a request.
        record(day(0), 9, 0, 800).saveToDataBase();
        record(day(0), 10, 0, 800).saveToDataBase();
        onServer(record(day(1), 9, 0, 500));
        ActivityController<HistoryChartActivity> controller = Robolectric.buildActivity(HistoryChartActivity.class).setup();

        // yesterday loads from the server; the screen turns before its answer is handled
        answered(() -> {
            shown(controller.get()).findViewById(R.id.imag_eview_last).performClick();
            // Pending transactions are executed so that fragments added by the click are in place
            // before the rotation recreates the activity.
            controller.get().getSupportFragmentManager().executePendingTransactions();
            Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
            landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
            controller.configurationChange(landscape);
        });
        // Once the answer is handled, no LoadingDialog may still be added, including one recreated
        // by the rotation.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof LoadingDialog && fragment.isAdded());
        }
    }

    @Test
    public void shareSendsThePictureWithTheText() {
        Calendar yesterday = day(1);
        record(yesterday, 9, 0, 800).saveToDataBase();
        record(yesterday, 10, 0, 800).saveToDataBase();
        HistoryChartActivity activity = open(yesterday);

        ((TitleBarView) activity.findViewById(R.id.title_bar_trend)).getRightButton().performClick();
        // The share step gets 300 ms of looper time before the chooser intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and its text must be
        // share_content_daily for the daily view.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.share_content_daily), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static HistoryChartActivity open(Calendar day) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryChartActivity.class);
        // Without the extra, the tests expect today to be shown.
        if (day != null) {
            intent.putExtra(HistoryChartActivity.EXTRA_CALENDAR, day);
        }
        return Robolectric.buildActivity(HistoryChartActivity.class, intent).setup().get();
    }

    /** Runs what starts a server request and waits until its answer has been handled. */
    private static void answered(Runnable action) {
        // The row count is taken before the action, so the wait ends only once at least one new
        // ActivitySyncDate row exists. An action that triggers no server load never meets that
        // condition.
        int synced = new Select().from(ActivitySyncDate.class).execute().size();
        action.run();
        Await.until(() -> new Select().from(ActivitySyncDate.class).execute().size() > synced);
    }

    private static HistoryChartParentView shown(HistoryChartActivity activity) {
        // The chart view shown is taken as the first child of linear_history_chart.
        return (HistoryChartParentView) ((ViewGroup) activity.findViewById(R.id.linear_history_chart)).getChildAt(0);
    }

    private static double[] line(HistoryChartParentView view) {
        // Series 0 of the line dataset holds the hourly values read by the daily assertions.
        return values(view.mLineChartUtils.mXYMultipleSeriesDataset.getSeriesAt(0));
    }

    private static double[] bars(HistoryChartParentView view) {
        return values(view.mActivityDateSet.getSeriesAt(0));
    }

    private static double[] values(XYSeries series) {
        double[] values = new double[series.getItemCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = series.getY(i);
        }
        return values;
    }

    /** Taps the bar of the given 1-based position. */
    private static void tap(HistoryChartParentView view, int bar) {
        GraphicalView chart = view.mBarChartView;
        // bar is 1-based and getcurrentPoint is 0-based, so bar 3 reads point 2.
        Point point = chart.getcurrentPoint(bar - 1);
        int[] location = new int[2];
        chart.getLocationOnScreen(location);
        // Subtracting the chart's screen offset turns the point's x into view coordinates. y is
        // the vertical middle so the touch lands inside the chart.
        float x = point.getX() - location[0];
        float y = chart.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same spot, 50 ms apart, make a tap. Idling then runs whatever
        // the tap posted.
        chart.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Calendar day(int daysAgo) {
        // The day start from getDayMinimumTime is moved back by daysAgo, so day(0) is the start of
        // today and day(1) the start of yesterday.
        return plusDays(STATISTICS.getDayMinimumTime(Calendar.getInstance()), -daysAgo);
    }

    private static Calendar plusDays(Calendar day, int days) {
        // The calendar is cloned so the caller's calendar is left unchanged, which lets tests
        // reuse monday and month.
        Calendar calendar = (Calendar) day.clone();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar;
    }

    private static Activities record(Calendar day, int hour, int minute, int steps) {
        // Only the hour and minute are set, so seconds and milliseconds come from day, which is a
        // day start in these tests.
        Calendar time = (Calendar) day.clone();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        Activities activities = new Activities();
        activities.setCollectTime(time.getTimeInMillis());
        activities.setSteps(steps);
        // Calories are steps × 40, so 12000 steps give 480000. Distance is derived from
        // Persons.PERSON_STEP_LENGTH.
        activities.setCalories(steps * 40);
        activities.setDistance(steps * Persons.PERSON_STEP_LENGTH / 1000);
        return activities;
    }

    /** Stores the records on the stand-in server under person p1. */
    private void onServer(Activities... records) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (Activities activities : records) {
            // A comma goes before every element but the first, because before the first one the
            // builder holds only "[" (length 1).
            json.append(json.length() > 1 ? "," : "").append(String.format(
                    "{\"collectTime\":%d,\"steps\":%d,\"calories\":%s,\"distance\":%d}",
                    activities.getCollectTime(), activities.getSteps(), activities.getCalories(), activities.getDistance()));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + CloudServer.PORT
                + "/portal/api/cloud/data/Persons/p1/Activities.json").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("accessToken", mToken);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.append("]").toString().getBytes("UTF-8"));
        }
        // A status other than 200 fails the test at the upload rather than later at a chart
        // assertion.
        assertEquals(200, connection.getResponseCode());
    }
}
