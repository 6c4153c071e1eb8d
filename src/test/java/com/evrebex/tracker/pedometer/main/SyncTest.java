package com.evrebex.tracker.pedometer.main;

import static com.evrebex.tracker.pedometer.main.SignedInPerson.at;
import static com.evrebex.tracker.pedometer.main.SignedInPerson.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.evrebex.android.Await;
import com.evrebex.stub.band.StandInBand;
import com.evrebex.stub.server.CloudServer;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Device;
import com.evrebex.tracker.pedometer.database.LocalSyncTime;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.database.SleepQualities;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen finds the person's bound stand-in band, syncs its days and uploads them. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private CloudServer mServer;
    private String mPerson;
    private StandInBand mBand;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = CloudServer.start(CloudServer.PORT);
        mPerson = SignedInPerson.store();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        mBand = StandInBand.start("A1B205C3D4E5");
        Device device = new Device();
        device.setName(mBand.getName());
        device.setPersonId(mPerson);
        device.save();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void daysOfTheBandAreSavedShownAndUploaded() throws Exception {
        mBand.walk(1200);
        mBand.record(2, 40, 3000);
        mBand.sleep(2, 8, 1);
        mBand.sleep(2, 9, 5);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View progress = mActivity.findViewById(R.id.smooth_progress_bar);
        for (int i = 0; i < 50 && progress.getVisibility() != View.VISIBLE; i++) {
            idle(100);
        }
        assertEquals(GatewayState.CONNECTED, GatewayProxy.getInstance().getCurrentState());
        assertEquals(View.VISIBLE, progress.getVisibility());
        idle(10000);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        assertEquals(3000, steps(2));
        assertEquals(1200, steps(0));
        final List<SleepQualities> night = sleep(2);
        assertEquals(1, night.get(0).getQuality());
        View day = DayActivityFragment.getInstance().getView();
        assertEquals("1200", ((TextView) day.findViewById(R.id.text_view_activity_steps)).getText().toString());

        // every day before today goes to the server: activities, then sleep
        Await.until(() -> SignedInPerson.records(mPerson, "SleepQualities").length() == night.size());
        JSONArray uploaded = SignedInPerson.records(mPerson, "Activities");
        int steps = 0;
        for (int i = 0; i < uploaded.length(); i++) {
            steps += uploaded.getJSONObject(i).getInt("steps");
        }
        assertEquals(3000, steps);
    }

    @Test
    public void onlyDaysSinceTheLastSyncAreAsked() {
        mBand.record(2, 40, 3000);
        mBand.record(1, 40, 2000);
        LocalSyncTime last = new LocalSyncTime();
        last.setPersonId(mPerson);
        last.setSyncTime(at(1, 9, 0));
        last.save();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(15000);
        assertEquals(0, steps(2));
        assertEquals(2000, steps(1));
    }

    @Test
    public void aBandThatStopsAnsweringFailsTheSync() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View progress = mActivity.findViewById(R.id.smooth_progress_bar);
        for (int i = 0; i < 50 && progress.getVisibility() != View.VISIBLE; i++) {
            idle(100);
        }
        mBand.dropConnection();
        StandInBand.stopAll();
        idle(15000);
        assertEquals(mActivity.getString(R.string.toast_sync_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    private static int steps(int daysAgo) {
        List<Activities> list = DatabaseHelper.getInstance().getActivityRecords(new Date(at(daysAgo, 0, 0)),
                new Date(at(daysAgo - 1, 0, 0) - 1), DatabaseHelper.getInstance().getPersonFromDataBase());
        int steps = 0;
        for (Activities activities : list) {
            steps += activities.getSteps();
        }
        return steps;
    }

    private static List<SleepQualities> sleep(int daysAgo) {
        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(at(daysAgo, 0, 0));
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(at(daysAgo - 1, 0, 0) - 1);
        Persons person = DatabaseHelper.getInstance().getPersonFromDataBase();
        return DatabaseHelper.getInstance().getSleepRecord(from, to, person);
    }
}
