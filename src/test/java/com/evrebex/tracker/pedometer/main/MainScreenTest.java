/*
 * Drives the main screen, MainActivity with its slide menu and its day and night pagers, against
 * records saved on the phone and a local CloudServer, with no band connected. setUp stores the
 * signed-in person, saves today's steps and last night's sleep on the phone, and posts yesterday's
 * steps and an earlier night to the server. It then builds the activity and waits until yesterday
 * counts as synced. Each test then taps, pages and swipes through the views, then checks the
 * texts, progress values, toasts, started intents and the sync flags in DatabaseHelper. The
 * helpers at the end build touch gestures, draw the window and save the records.
 */
package com.evrebex.tracker.pedometer.main;

import static com.evrebex.tracker.pedometer.main.SignedInPerson.at;
import static com.evrebex.tracker.pedometer.main.SignedInPerson.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrebex.android.Await;
import com.evrebex.stub.server.CloudServer;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.chart.HistoryChartActivity;
import com.evrebex.tracker.pedometer.common.TodayActivityHolder;
import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.database.SleepQualities;
import com.evrebex.tracker.pedometer.reminder.VibrateReminderActivity;
import com.evrebex.tracker.pedometer.settings.SettingsActivity;
import com.evrebex.tracker.pedometer.user.TestAccount;
import com.evrebex.tracker.pedometer.user.profile.UserProfileActivity;

import java.util.Calendar;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen with a person's local records and the stand-in server's; no band connected. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Started before the activity, so the screen's first requests reach it. It is stopped after
     * each test, and tests may replace its handlers to make requests fail.
     */
    private CloudServer mServer;
    /**
     * Server id of the stored person, used to build the server's data paths.
     */
    private String mPerson;
    /**
     * Kept so that tests can drive lifecycle steps, such as pause and resume, on the same
     * activity.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = CloudServer.start(CloudServer.PORT);
        // The person must be stored before the records below, because saveToDataBase keeps nothing
        // while no person is stored (see DatabaseTest).
        mPerson = SignedInPerson.store();
        // today 4000 steps on the phone; yesterday 2500 steps and the night before last only at the server
        activity(at(0, 8, 0), 3000);
        activity(at(0, 9, 30), 1000);
        // Posted straight to the server, not saved on the phone, so yesterday's 2500 steps can
        // only reach the screen through a sync.
        TestAccount.data("POST", "Persons/" + mPerson + "/Activities",
                "[{\"collectTime\":" + at(1, 10, 0) + ",\"steps\":2500,\"calories\":90000,\"distance\":2000}]");
        // last night: light 23:00, deep 23:30, awake 01:00, light 01:30
        sleep(at(1, 23, 0), 5);
        // Quality 1 marks deep sleep, 5 light and 12 awake, matching the comment above. Deep runs
        // 23:30 to 01:00 for 1.5 h. Light is 23:00 to 23:30, plus the last block, which the bar
        // closes at 01:31, giving 31 min. Awake runs 01:00 to 01:30 for 30 min.
        sleep(at(1, 23, 30), 1);
        sleep(at(0, 1, 0), 12);
        sleep(at(0, 1, 30), 5);
        // Two deep records an hour apart, which the night pager later shows as 1.0 h.
        TestAccount.data("POST", "Persons/" + mPerson + "/SleepQualities",
                "[{\"collectTime\":" + at(2, 22, 0) + ",\"quality\":1},{\"collectTime\":" + at(2, 23, 0) + ",\"quality\":1}]");
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // The tests must not start before the screen has fetched yesterday from the server.
        // Otherwise the day and night pages they read could still be loading.
        Await.until(() -> DatabaseHelper.getInstance().isDaySync(midnight(1), DatabaseHelper.getInstance().getPersonFromDataBase()));
        idle(1000);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void menuAndDayNightPager() {
        View menu = mActivity.getSupportActionBar().getCustomView();
        menu.findViewById(R.id.image_button_show_menu).performClick();
        idle(1000);
        MenuDrawer drawer = (MenuDrawer) mActivity.getWindow().getDecorView().findViewById(R.id.md__drawer);
        // The drawer opens only after its animation, hence the idle above.
        assertEquals(MenuDrawer.STATE_OPEN, drawer.getDrawerState());
        assertEquals("Ann", text(R.id.textview_user_name));
        // lifetime totals as the server sums them
        View totals = mActivity.findViewById(R.id.activity_info_view_total);
        // 2500, not 6500: the lifetime totals come from the server, which holds only yesterday's
        // record, not the 4000 steps still on the phone.
        assertEquals("2500", ((TextView) totals.findViewById(R.id.text_view_activity_steps)).getText().toString());
        // the labels read on the dark menu
        assertTrue(Color.luminance(((TextView) totals.findViewById(R.id.text_view_activity_steps_key)).getCurrentTextColor()) > 0.5);

        mActivity.findViewById(R.id.relative_system_setting).performClick();
        // Each menu entry starts its screen, and next() takes the started intents one by one, in
        // order.
        assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
        mActivity.findViewById(R.id.relative_reminder).performClick();
        assertEquals(VibrateReminderActivity.class.getName(), next().getComponent().getClassName());
        mActivity.findViewById(R.id.image_view_person_profile).performClick();
        Intent profile = next();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(65536, profile.getIntExtra("user_types", 0));
        mActivity.findViewById(R.id.image_view_close).performClick();
        idle(1000);
        assertEquals(MenuDrawer.STATE_CLOSED, drawer.getDrawerState());

        ViewPager pager = (ViewPager) mActivity.findViewById(R.id.viewpager_activities);
        ImageView sunOrMoon = (ImageView) mActivity.findViewById(R.id.image_view_day_or_night);
        // The day page shows the sun, and paging to the night page swaps it for the moon.
        assertEquals(R.drawable.ic_sun, shadowOf(sunOrMoon.getBackground()).getCreatedFromResId());
        pager.setCurrentItem(1);
        idle(500);
        assertEquals(R.drawable.ic_moon, shadowOf(sunOrMoon.getBackground()).getCreatedFromResId());
    }

    @Test
    public void theMenuOpensWhileNoPersonIsStoredYet() {
        DatabaseHelper.getInstance().deleteDatabasePerson();
        // The menu fragment is hosted alone in a plain FragmentActivity, so nothing from
        // MainActivity loads a person for it.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SlideMenuFragment()).commitNow();
        // the account's person comes back from the server meanwhile
        long end = System.currentTimeMillis() + 500;
        Await.until(() -> System.currentTimeMillis() > end);
        // The name must stay empty even after the person returns, because the menu read the name
        // while no person was stored.
        host.pause();
        assertEquals("", ((TextView) host.get().findViewById(R.id.textview_user_name)).getText().toString());
    }

    @Test
    public void dayViewShowsEachDayAndOpensItsChart() {
        View day = DayActivityFragment.getInstance().getView();
        assertEquals("4000", text(day, R.id.text_view_activity_steps));
        // The records were saved with steps only, so the test expects a distance of 3.20 km for
        // the 4000 steps, shown in km.
        assertEquals("3.20", text(day, R.id.text_view_activity_distance));
        assertEquals("km", text(day, R.id.text_view_activity_distance_key));
        assertEquals("Today", text(day, R.id.text_view_current_day));
        VerticalViewPager days = (VerticalViewPager) day.findViewById(R.id.vertical_view_pager_day);
        // One page per day, today first, 30 days in all.
        assertEquals(30, days.getAdapter().getCount());
        ActivityFragment today = ((DayHistoryAdapter) days.getAdapter()).getActivityFragment(0);
        assertEquals("Goal: 8000 steps", text(today.getView(), R.id.text_view_goal));
        // 4000 of the 8000-step goal gives 50 percent.
        assertEquals(50, (int) ReflectionHelpers.getField(today.getView().findViewById(R.id.circle_progress_view_activity), "mProgress"));

        // yesterday came from the server and is kept on the phone
        days.setCurrentItem(1, false);
        idle(100);
        assertEquals("2500", text(day, R.id.text_view_activity_steps));
        assertEquals(View.VISIBLE, day.findViewById(R.id.image_view_back_to_home_day).getVisibility());
        // The 2500 steps are also read back from the local database between yesterday's midnight
        // and today's, which shows the fetched day was kept on the phone.
        assertEquals(2500, DatabaseHelper.getInstance().getActivityRecords(midnight(1).getTime(),
                midnight(0).getTime(), DatabaseHelper.getInstance().getPersonFromDataBase()).get(0).getSteps());
        day.findViewById(R.id.image_view_back_to_home_day).performClick();
        idle(1000);
        assertEquals(0, days.getCurrentItem());
        // 29 is the last of the 30 pages, and reaching it shows the last-page toast.
        days.setCurrentItem(29, false);
        idle(100);
        assertEquals(mActivity.getString(R.string.toast_last_page), ShadowToast.getTextOfLatestToast());
        days.setCurrentItem(0, false);
        idle(100);

        // pulled down with no band connected
        pull(day.findViewById(R.id.pull_to_refresh_view_day_history));
        assertEquals(mActivity.getString(R.string.toast_device_no_connect), ShadowToast.getTextOfLatestToast());

        // a tap on today's circle opens today's chart
        tap(((DayHistoryAdapter) days.getAdapter()).getActivityFragment(0).getView().findViewById(R.id.circle_progress_view_activity));
        // The chart's intent carries today's midnight as its calendar extra.
        Intent chart = next();
        assertEquals(HistoryChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(midnight(0).getTimeInMillis(), ((Calendar) chart.getSerializableExtra("calendar")).getTimeInMillis());
    }

    @Test
    public void everyDayPageShowsItsRingWithItsOwnPercent() {
        // Saved after the pager was built. Page 2 must still read it when that page is created,
        // and show it as 2000 of 8000 steps, or 25 percent.
        activity(at(2, 10, 0), 2000);
        VerticalViewPager days = (VerticalViewPager) DayActivityFragment.getInstance().getView().findViewById(R.id.vertical_view_pager_day);
        for (int i : new int[]{2, 29, 0}) {
            // Moves one page at a time, up or down toward i. On the way it checks that each page's
            // ring has been laid out with a height, for pages 2, then 29, then back to 0.
            for (int page = days.getCurrentItem(); page != i; page += page < i ? 1 : -1) {
                days.setCurrentItem(page + (page < i ? 1 : -1), false);
                idle(50);
                View circle = ((DayHistoryAdapter) days.getAdapter()).getActivityFragment(days.getCurrentItem()).getView()
                        .findViewById(R.id.circle_progress_view_activity);
                assertTrue("page " + days.getCurrentItem(), circle.getHeight() > 0);
            }
        }
        days.setCurrentItem(2, false);
        idle(100);
        assertEquals(25, (int) ReflectionHelpers.getField(((DayHistoryAdapter) days.getAdapter()).getActivityFragment(2).getView()
                .findViewById(R.id.circle_progress_view_activity), "mProgress"));
    }

    @Test
    public void liveStepsWhileAnotherDayIsShownAreTodays() {
        VerticalViewPager days = (VerticalViewPager) DayActivityFragment.getInstance().getView().findViewById(R.id.vertical_view_pager_day);
        days.setCurrentItem(1, false);
        idle(100);
        // the band's live totals come in while yesterday is shown
        Activities live = new Activities();
        live.setSteps(4500);
        // With yesterday shown, the live totals must still land on today's holder, not on the day
        // on screen.
        DayActivityFragment.getInstance().updateTodayActivityInfo(live);
        assertEquals(4500, TodayActivityHolder.getInstance().getTodayActivity().getSteps());
    }

    @Test
    public void leftOnYesterdayTodayKeepsItsSteps() {
        View day = DayActivityFragment.getInstance().getView();
        VerticalViewPager days = (VerticalViewPager) day.findViewById(R.id.vertical_view_pager_day);
        days.setCurrentItem(1, false);
        idle(100);
        // left and come back with yesterday shown
        mController.pause().resume();
        idle(500);
        days.setCurrentItem(0, false);
        idle(100);
        assertEquals("4000", text(day, R.id.text_view_activity_steps));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void backAfterThreeDaysBothPagersStartFromToday() {
        // the pagers as last refreshed three days ago
        for (Object[] pager : new Object[][]{{DayActivityFragment.getInstance(), "mActivitiesCalendarList"},
                {NightActivityFragment.getInstance(), "mCalendarList"}}) {
            Calendar before = Calendar.getInstance();
            before.add(Calendar.DAY_OF_YEAR, -3);
            ReflectionHelpers.setField(pager[0], "mCurrentCalendar", before);
            for (Calendar day : (List<Calendar>) ReflectionHelpers.getField(pager[0], (String) pager[1])) {
                day.add(Calendar.DAY_OF_YEAR, -3);
            }
        }
        // The resume must rebuild both pagers from the current day, so the first day page is
        // "Today" with its 4000 steps, and the night page reads last night's 1.5 h of deep sleep.
        mController.pause().resume();
        idle(500);
        View day = DayActivityFragment.getInstance().getView();
        assertEquals("Today", text(day, R.id.text_view_current_day));
        assertEquals("4000", text(day, R.id.text_view_activity_steps));
        View night = NightActivityFragment.getInstance().getView();
        ((ViewPager) mActivity.findViewById(R.id.viewpager_activities)).setCurrentItem(1);
        Await.until(() -> "1.5".equals(text(night, R.id.text_view_sleep_quality_time_deep)));
        assertEquals("Last night", text(night, R.id.text_view_current_night));
    }

    @Test
    public void aDayTheServerFailsIsNotTakenAsSynced() {
        // the server fails the day before yesterday, asked when the pager builds its page
        mServer.handle("/portal/api/cloud/data/Persons/" + mPerson + "/Activities", exchange -> CloudServer.reply(exchange, 500, "[]"));
        VerticalViewPager days = (VerticalViewPager) DayActivityFragment.getInstance().getView().findViewById(R.id.vertical_view_pager_day);
        days.setCurrentItem(1, false);
        idle(100);
        View page = ((DayHistoryAdapter) days.getAdapter()).getActivityFragment(2).getView();
        Await.until(() -> page.findViewById(R.id.progress_bar_loading).getVisibility() != View.VISIBLE);
        // A failed reply must leave the day the day before yesterday marked as not synced, so a
        // later visit asks again.
        assertFalse(DatabaseHelper.getInstance().isDaySync(midnight(2), DatabaseHelper.getInstance().getPersonFromDataBase()));
    }

    @Test
    public void anEditBringsThisMainScreenForwardWithTheNewValues() {
        Intent main = new Intent(mActivity, MainActivity.class);
        // Single-task launch mode is what lets a new intent bring this same instance forward
        // instead of creating another.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, mActivity.getPackageManager().resolveActivity(main, 0).activityInfo.launchMode);
        Persons person = DatabaseHelper.getInstance().getPersonFromDataBase();
        person.setNickName("Annie");
        person.setGoal(10000);
        // The edit is written straight to the database while the screen is in the background, as
        // the profile screen would.
        DatabaseHelper.getInstance().updateDatabasePerson(person);
        // covered by the edit screen, then brought forward by its start
        mController.pause().stop().newIntent(main).restart().resume();
        idle(500);
        assertEquals("Annie", text(R.id.textview_user_name));
        VerticalViewPager days = (VerticalViewPager) DayActivityFragment.getInstance().getView().findViewById(R.id.vertical_view_pager_day);
        View today = ((DayHistoryAdapter) days.getAdapter()).getActivityFragment(0).getView();
        assertEquals("Goal: 10000 steps", text(today, R.id.text_view_goal));
        // 4000 steps of the new 10000 goal gives 40 percent.
        assertEquals(40, (int) ReflectionHelpers.getField(today.findViewById(R.id.circle_progress_view_activity), "mProgress"));
    }

    @Test
    public void nightViewShowsEachNightAndItsBlocks() {
        ((ViewPager) mActivity.findViewById(R.id.viewpager_activities)).setCurrentItem(1);
        idle(500);
        View night = NightActivityFragment.getInstance().getView();
        // The sleep page fills in after it has loaded, so the test waits for its deep time before
        // reading the other fields.
        Await.until(() -> "1.5".equals(text(night, R.id.text_view_sleep_quality_time_deep)));
        assertEquals("h", text(night, R.id.text_view_sleep_quality_unit_deep));
        assertEquals("31", text(night, R.id.text_view_sleep_quality_time_light));
        assertEquals("30", text(night, R.id.text_view_sleep_quality_time_awake));
        assertEquals("min", text(night, R.id.text_view_sleep_quality_unit_awake));
        assertEquals("Last night", text(night, R.id.text_view_current_night));
        VerticalViewPager nights = (VerticalViewPager) night.findViewById(R.id.vertical_view_pager_night);
        assertEquals(30, nights.getAdapter().getCount());

        // the night before came from the server
        Await.until(() -> DatabaseHelper.getInstance().isNightSync(midnight(1), DatabaseHelper.getInstance().getPersonFromDataBase()));
        nights.setCurrentItem(1, false);
        idle(100);
        assertEquals("1.0", text(night, R.id.text_view_sleep_quality_time_deep));

        // held on the deep block, the bar tells its times and quality
        nights.setCurrentItem(0, false);
        idle(100);
        // Draws the window once so that the sleep bar has a width to compute the touch point from.
        draw(mActivity);
        View page = ((NightHistoryAdapter) nights.getAdapter()).getSleepQualityFragment(0).getView();
        View bar = page.findViewById(R.id.sleep_quality_view);
        // The night runs from 23:00 to 01:31, so 0.4 of the bar's width is about an hour in, which
        // the test expects to fall in the 23:30-01:00 deep block.
        float x = bar.getWidth() * 0.4f;
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The finger stays down for 300 ms before moving, so the bar takes the touch as a long
        // press and shows the tip.
        idle(300);
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_MOVE, x, 10, 0));
        assertEquals("23:30-01:00 Deep sleep", text(page, R.id.text_view_press_tip));
        assertEquals("23:00", text(page, R.id.text_view_start_time));
        assertEquals("01:31", text(page, R.id.text_view_stop_time));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, x, 10, 0));
        // Lifting the finger hides the tip again.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.text_view_press_tip).getVisibility());
    }

    @Test
    public void aQuickTapLeavesTheNextDragWithoutALongPress() {
        ((ViewPager) mActivity.findViewById(R.id.viewpager_activities)).setCurrentItem(1);
        idle(500);
        View night = NightActivityFragment.getInstance().getView();
        Await.until(() -> "1.5".equals(text(night, R.id.text_view_sleep_quality_time_deep)));
        draw(mActivity);
        VerticalViewPager nights = (VerticalViewPager) night.findViewById(R.id.vertical_view_pager_night);
        View page = ((NightHistoryAdapter) nights.getAdapter()).getSleepQualityFragment(0).getView();
        View bar = page.findViewById(R.id.sleep_quality_view);
        float x = bar.getWidth() * 0.4f;
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        // A 50 ms tap, followed by a 300 ms pause, longer than the hold that showed the tip in
        // nightViewShowsEachNightAndItsBlocks.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, 10, 0));
        idle(300);
        down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        // The second touch moves only 50 ms after going down. If the tap's long press still
        // counted, the tip would show here.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, 10, 0));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.text_view_press_tip).getVisibility());
    }

    @Test
    public void aNightTheServerFailsShowsNoDataAndIsNotTakenAsSynced() {
        // the server fails the night of five days ago, asked when the pager builds its page
        mServer.handle("/portal/api/cloud/data/Persons/" + mPerson + "/SleepQualities", exchange -> CloudServer.reply(exchange, 500, "[]"));
        ((ViewPager) mActivity.findViewById(R.id.viewpager_activities)).setCurrentItem(1);
        idle(500);
        VerticalViewPager nights = (VerticalViewPager) NightActivityFragment.getInstance().getView().findViewById(R.id.vertical_view_pager_night);
        nights.setCurrentItem(1, false);
        idle(100);
        // The test waits on page 5 until its no-data layout appears, and expects the loading bar
        // to be gone by then.
        View page = ((NightHistoryAdapter) nights.getAdapter()).getSleepQualityFragment(5).getView();
        Await.until(() -> page.findViewById(R.id.linear_layout_no_sleep_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.progressbar_get_history_sleep).getVisibility());
        // Like a failed day, a failed night must not be marked as synced.
        assertFalse(DatabaseHelper.getInstance().isNightSync(midnight(5), DatabaseHelper.getInstance().getPersonFromDataBase()));
    }

    @Test
    public void shareOffersThePictureOfEachView() {
        // Sharing from the day view sends the day's text and a saved picture of that view.
        mActivity.getSupportActionBar().getCustomView().findViewById(R.id.image_button_share).performClick();
        idle(300);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(mActivity.getString(R.string.share_content_day), send.getStringExtra(Intent.EXTRA_TEXT));
        // The picture's path is taken from the stream Uri. It must end in "/pedometer/day.jpg" and
        // must not be empty.
        java.io.File picture = new java.io.File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(picture.getPath().endsWith("/pedometer/day.jpg"));
        assertTrue(picture.length() > 0);
    }

    @Test
    @SuppressWarnings("removal")
    public void firstBackAsksToPressAgainAndTheSecondExits() {
        // The first back only shows the confirm toast and leaves the activity running.
        mActivity.onBackPressed();
        assertEquals(mActivity.getString(R.string.toast_confirm_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(!mActivity.isFinishing());
        // Kept so that it can be put back in the finally block, leaving later tests with the usual
        // exit and permission checks.
        SecurityManager phone = System.getSecurityManager();
        // stands for the process ending: System.exit(0) is refused, so the test sees it was reached
        System.setSecurityManager(new SecurityManager() {
            // Turns System.exit into a SecurityException carrying its status, so the test survives
            // the call and can check the status.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // Every other permission check passes, so only exit is refused.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            mActivity.onBackPressed();
            fail("the process should have ended");
        } catch (SecurityException e) {
            // The second back reached System.exit(0) and had already started finishing the
            // activity.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(phone);
        }
        assertTrue(mActivity.isFinishing());
    }

    private Intent next() {
        // Each call takes the next intent the activity started, so repeated calls walk through
        // them in order.
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The screen as it shows. */
    static void draw(MainActivity activity) {
        View screen = activity.getWindow().getDecorView();
        // Renders the whole window into a bitmap of the window's own size, which makes every view
        // in it draw once.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void tap(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The finger is held 300 ms between down and up.
        idle(300);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Pulls the view down from its top left corner, away from the circle. */
    static void pull(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Moves straight down from y 5 to y 600 over 700 ms, far enough to set off the
        // pull-to-refresh, then idles so that its result, such as a toast, can show.
        for (int y : new int[]{40, 80, 120, 200, 400, 600}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, 5, 600, 0));
        idle(1000);
    }

    /**
     * Builds a Calendar set to at(daysAgo, 0, 0).
     */
    private static Calendar midnight(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(at(daysAgo, 0, 0));
        return day;
    }

    private static void activity(long time, int steps) {
        Activities activities = new Activities();
        activities.setCollectTime(time);
        activities.setSteps(steps);
        // Saved through saveToDataBase, which keeps nothing while no person is stored. These
        // helpers therefore only work after SignedInPerson.store().
        activities.saveToDataBase();
    }

    private static void sleep(long time, int quality) {
        SleepQualities sleep = new SleepQualities();
        sleep.setCollectTime(time);
        sleep.setQuality(quality);
        // Like activity, this needs the stored person, or nothing is saved.
        sleep.saveToDataBase();
    }
}
