/*
 * Robolectric tests drive SettingsActivity from a stored person and bound band, clicking its rows
 * and dialogs and checking the result. Before each test, setUp stores that data and reports BLE as
 * supported, so the pedometer row starts in its bound state. Each test opens the activity through
 * open() and acts on it with the BoundBand helpers: click, answer, idle and top. It then checks
 * view text, the top fragment, the database, the gateway state or the latest toast. The Unit row
 * is re-read after each unit change to see what was persisted.
 */
package com.evrebex.tracker.pedometer.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrebex.portal.data.activeandroid.query.Delete;
import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.stub.band.StandInBand;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.datahandler.PedometerDataHandler;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.common.LoadingDialog;
import com.evrebex.tracker.pedometer.common.SharedPreferencesManager;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Device;
import com.evrebex.tracker.pedometer.database.DistanceUnit;
import com.evrebex.tracker.pedometer.database.Unit;
import com.evrebex.tracker.pedometer.database.WeightUnit;
import com.evrebex.tracker.pedometer.reminder.BoundBand;
import com.evrebex.tracker.pedometer.user.account.UserEntranceActivity;
import com.evrebex.tracker.pedometer.user.band.SearchBandFragment;
import com.evrebex.tracker.pedometer.user.profile.UserEditFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.evrebex.tracker.pedometer.reminder.BoundBand.answer;
import static com.evrebex.tracker.pedometer.reminder.BoundBand.click;
import static com.evrebex.tracker.pedometer.reminder.BoundBand.find;
import static com.evrebex.tracker.pedometer.reminder.BoundBand.idle;
import static com.evrebex.tracker.pedometer.reminder.BoundBand.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Slide menu → settings: the page's rows, log out, the band's settings, units, about, introduction. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The band stored by setUp for the current test; the tests that connect it or record into it
     * use this same instance.
     */
    private StandInBand mBand;

    @Before
    public void setUp() {
        // The person and band are stored before any activity opens, and BLE is reported as
        // supported. A test that wants the unbound or unsupported state must change them before it
        // calls open().
        mBand = BoundBand.storePersonWithBand();
        bleSupported(true);
    }

    private static void bleSupported(boolean supported) {
        // Sets the FEATURE_BLUETOOTH_LE flag on Robolectric's shadow package manager.
        // pedometerRowSaysUnboundOrUnsupported flips it between two open() calls and expects only
        // the second activity to show the unsupported text.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, supported);
    }

    private static SettingsActivity open() {
        // setup() runs the activity through its start-up lifecycle, and idle(100) follows before
        // returning, so tests read views only after that pause.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle(100);
        return activity;
    }

    private static String text(SettingsActivity activity, int id) {
        // The id must name a TextView; any other view type fails here with a ClassCastException.
        return ((TextView) find(activity, id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Unit unit() {
        // Queries the Unit table on every call, so each assertion sees what was last saved rather
        // than an object held from before the change.
        return new Select().from(Unit.class).executeSingle();
    }

    @Test
    public void settingsPageShowsThePersonAndTheBandAndOpensEachRow() {
        SettingsActivity activity = open();
        // "Ann" is the name BoundBand stored in setUp, and the bound text relies on the band
        // stored there.
        assertEquals("Ann", text(activity, R.id.text_view_person_name));
        assertEquals(string(R.string.text_view_device_binded), text(activity, R.id.text_view_pedometer_info));

        click(activity, R.id.relative_setting_person);
        assertTrue(top(activity) instanceof UserEditFragment);
        // Each opened row is left with button_left before the next row is tried, so every click
        // starts from the settings page.
        click(activity, R.id.button_left);
        click(activity, R.id.relative_setting_pedometer);
        assertTrue(top(activity) instanceof SettingPedometerFragment);
        click(activity, R.id.button_left);
        click(activity, R.id.setting_about);
        assertEquals("Version 1.0", text(activity, R.id.text_view_version_info));
        // After the about page, button_left is expected to land on SettingSystemFragment, so one
        // press pops exactly one page.
        click(activity, R.id.button_left);
        assertTrue(top(activity) instanceof SettingSystemFragment);
    }

    @Test
    public void introductionHasTenPages() {
        SettingsActivity activity = open();
        click(activity, R.id.setting_introduction);
        IntroductionFragment introduction = (IntroductionFragment) top(activity);
        ViewPager pager = find(activity, R.id.viewpager_introduction);
        assertEquals(10, pager.getAdapter().getCount());
        // Pages 0 to 9 are checked against string resources title_bar_intro_title_1 to _10, hence
        // i + 1. Page index 5, the sixth page, is the only one expected to have no picture; for
        // example, i = 5 makes the expected value false.
        for (int i = 0; i < 10; i++) {
            pager.setCurrentItem(i);
            // The idle after setCurrentItem gives the pager time to create the page's fragment
            // before it is looked up.
            idle(100);
            // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
            // pages. If the page was never created the lookup returns null and this line throws.
            View page = introduction.getChildFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.viewpager_introduction + ":" + i).getView();
            // getIdentifier returns 0 when no such resource exists, and string(0) would then throw
            // instead of comparing.
            int title = RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier("title_bar_intro_title_" + (i + 1), "string", "com.evrebex.tracker.pedometer");
            assertEquals(string(title), ((TextView) page.findViewById(R.id.text_view_intro_title)).getText().toString());
            assertEquals(i != 5, ((ImageView) page.findViewById(R.id.image_view_intro_pic)).getDrawable() != null);
        }
    }

    @Test
    public void pedometerRowSaysUnboundOrUnsupported() {
        // With every Device row deleted the row reads unbound. A second activity, opened after BLE
        // support is switched off, must show the unsupported text and refuse clicks on the
        // pedometer row.
        new Delete().from(Device.class).execute();
        assertEquals(string(R.string.text_view_device_unbinded), text(open(), R.id.text_view_pedometer_info));
        bleSupported(false);
        SettingsActivity activity = open();
        assertEquals(string(R.string.text_view_not_support_ble), text(activity, R.id.text_view_pedometer_info));
        assertFalse(find(activity, R.id.relative_setting_pedometer).isClickable());
    }

    @Test
    public void logOutDropsTheBandAndThePersonAndKeepsTheEmail() {
        BoundBand.connect(mBand);
        SettingsActivity activity = open();
        click(activity, R.id.button_setting_logout);
        // The first dialog is answered with false, and the test then expects the band still
        // connected. Only the second confirmation, answered with true, logs out.
        answer(activity, false);
        assertEquals(GatewayState.CONNECTED, GatewayProxy.getInstance().getCurrentState());
        click(activity, R.id.button_setting_logout);
        answer(activity, true);

        // Logging out must disconnect the gateway, delete the person and the Accounts row, finish
        // the activity and start the entrance.
        assertNotEquals(GatewayState.CONNECTED, GatewayProxy.getInstance().getCurrentState());
        assertNull(DatabaseHelper.getInstance().getPersonFromDataBase());
        assertNull(new Select().from(Accounts.class).executeSingle());
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserEntranceActivity.class.getName(), next.getComponent().getClassName());
        // The entrance is built from the exact intent the settings activity started, so extras it
        // carries reach the login page.
        UserEntranceActivity entrance = Robolectric.buildActivity(UserEntranceActivity.class, next).setup().get();
        idle(100);
        click(entrance, R.id.button_entrance_login);
        // The email is still prefilled on the login page even though the Accounts row is gone.
        assertEquals("ann@example.com", ((EditText) find(entrance, R.id.edit_text_email)).getText().toString());
    }

    @Test
    public void bandRecordsAreClearedThenTheBandIsUnbound() {
        BoundBand.connect(mBand);
        // The record gives the clear-data step something to delete.
        mBand.record(1, 40, 500);
        SettingsActivity activity = open();
        click(activity, R.id.relative_setting_pedometer);
        SettingTextView info = find(activity, R.id.setting_text_view_pedometer_info);
        assertEquals(mBand.getName(), ((TextView) info.findViewById(R.id.text_view_detail_right)).getText().toString());

        click(activity, R.id.setting_text_view_clear_data);
        answer(activity, true);
        // Waits 30 * 600 = 18000 ms of looper time before the success toast is read.
        idle(30 * 600);
        assertEquals(string(R.string.toast_record_clear_success), ShadowToast.getTextOfLatestToast());

        click(activity, R.id.setting_text_view_unbind_pedometer);
        answer(activity, true);
        // After unbinding, the stored band name is the empty string, the bind row is shown and the
        // band info is hidden. Tapping bind must open the band search page.
        assertEquals("", DatabaseHelper.getInstance().getBindDeviceName());
        assertNotEquals(GatewayState.CONNECTED, GatewayProxy.getInstance().getCurrentState());
        assertTrue(find(activity, R.id.setting_text_view_bind_pedometer).isShown());
        assertFalse(find(activity, R.id.linear_pedometer_info).isShown());
        click(activity, R.id.setting_text_view_bind_pedometer);
        assertTrue(top(activity) instanceof SearchBandFragment);
    }

    @Test
    public void aFailedClearTakesTheLoadingDialogAway() {
        BoundBand.connect(mBand);
        // The handler is replaced before the activity opens. A packet whose first byte is 0x04
        // becomes the single byte 0x84 before normal parsing, and every other packet passes
        // through unchanged.
        GatewayProxy.getInstance().setDataHandler(new PedometerDataHandler() {
            @Override
            public Object handleData(byte[] bytes) {
                // the band answers the delete-record command with its failed form
                return super.handleData(bytes[0] == 0x04 ? new byte[] {(byte) 0x84} : bytes);
            }
        });
        SettingsActivity activity = open();
        click(activity, R.id.relative_setting_pedometer);
        click(activity, R.id.setting_text_view_clear_data);
        answer(activity, true);
        // No idle wait is needed here: the fail toast and the dismissed loading dialog are
        // expected right after the confirmation.
        assertEquals(string(R.string.toast_record_clear_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(LoadingDialog.getInstance().isAdded());
    }

    @Test
    public void unitsAreSavedOnTheRightButtonOnly() {
        SettingsActivity activity = open();
        click(activity, R.id.setting_unit);
        // First pass: mi and lbs are chosen but the page is left with button_left, so the stored
        // unit must stay KM and Kg.
        click(activity, R.id.radio_button_unit_mi);
        click(activity, R.id.radio_button_unit_lbs);
        click(activity, R.id.button_left);
        assertEquals(DistanceUnit.KM, unit().getEnumDistanceUnit());
        assertEquals(WeightUnit.Kg, unit().getEnumWeightUnit());

        click(activity, R.id.setting_unit);
        click(activity, R.id.radio_button_unit_mi);
        click(activity, R.id.radio_button_unit_lbs);
        // The chosen radio button is expected to switch to white text before anything is saved.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.color_white),
                ((TextView) find(activity, R.id.radio_button_unit_mi)).getCurrentTextColor());
        // Only button_right saves, returning to the system settings with MI and LBS stored.
        click(activity, R.id.button_right);
        assertTrue(top(activity) instanceof SettingSystemFragment);
        assertEquals(DistanceUnit.MI, unit().getEnumDistanceUnit());
        assertEquals(WeightUnit.LBS, unit().getEnumWeightUnit());
    }
}
