/*
 * Drives UserBondActivity, opened as after a registration, while StandInBand devices answer the
 * app's Bluetooth scan and commands. Time on the main looper is advanced virtually with idle, so
 * scans and delays finish without real waiting. Each test checks which page fragment sits in
 * android.R.id.content after the search: none found, one found, or several found. Several bands
 * lead to scanning or typing a band code. assertBound then checks the connected page, the band's
 * image, the band's bound state and the device name saved in the database.
 */
package com.evrebex.tracker.pedometer.user.band;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrebex.stub.band.StandInBand;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.LoadingDialog;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BindBandTest {
    private ActivityController<UserBondActivity> mController;
    private UserBondActivity mActivity;

    @Before
    public void setUp() {
        // There is no tearDown, so bands left running by an earlier test are stopped here, before
        // they can be found by this test's scan.
        StandInBand.stopAll();
        // An account and a person with server ids are stored first, because the binding page is
        // opened as part of an account's setup.
        Accounts account = new Accounts();
        account.setServerId("a1");
        account.saveToDatabase();
        Persons person = new Persons();
        person.setServerId("p1");
        DatabaseHelper.getInstance().updateDatabasePerson(person);
    }

    private void open() {
        Intent intent = new Intent().putExtra(UserBondActivity.EXTRA_TYPE_FROM, UserBondActivity.TYPE_FROM_REGISTER);
        mController = Robolectric.buildActivity(UserBondActivity.class, intent).setup();
        mActivity = mController.get();
        // idle(0) runs the tasks already due without moving the clock.
        idle(0);
    }

    private Fragment page() {
        return mActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle(0);
    }

    /** the bind command goes out 800 ms after the connected page shows */
    private void assertBound(StandInBand band, int image) {
        // 1000 ms of looper time covers the 800 ms delay, so the band has received the bind
        // command before it is checked.
        idle(1000);
        assertTrue(page() instanceof ConnectedBandFragment);
        ImageView view = (ImageView) mActivity.findViewById(R.id.image_view_connected_band);
        // The drawable's source resource is compared, so each test names the image expected for
        // its band.
        assertEquals(image, shadowOf(view.getDrawable()).getCreatedFromResId());
        assertTrue(band.isBound());
        assertEquals(band.getName(), DatabaseHelper.getInstance().getBindDeviceName());
    }

    @Test
    public void oneBandAfterTurningBluetoothOnIsBound() {
        StandInBand band = StandInBand.start("A1B205C3D4E5");
        open();
        click(R.id.button_open_bluetooth);
        Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // the system's dialog covers the page while the user allows it
        mController.pause();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(mActivity).receiveResult(request, UserBondActivity.RESULT_OK, null);
        mController.resume();
        // Looper time is advanced 21 s after the enable before checking that the single band got
        // bound.
        idle(21000);
        assertBound(band, R.drawable.ic_band_red);

        click(R.id.button_right);
        assertEquals(MainActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        // Going on to the main screen also finishes the binding activity.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void noBandLetsTheUserGoOnWithout() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        open();
        idle(10000);
        // With Bluetooth on and no band running, 10 s of search ends on the no-band page.
        assertTrue(page() instanceof NoBandFragment);
        click(R.id.button_has_no_device);
        assertEquals(MainActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneOfSeveralBandsIsBoundByItsScannedCode() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInBand.start("A1B203000001");
        StandInBand band = StandInBand.start("A1B201C3D4E5");
        open();
        idle(10000);
        assertTrue(page() instanceof MultiBandsFragment);
        assertEquals(mActivity.getString(R.string.text_view_device_found, 2),
                ((TextView) mActivity.findViewById(R.id.text_view_device_found_text)).getText().toString());
        click(R.id.button_scan_barcode);
        band.showToCamera();
        // Each round advances 100 ms of looper time and sleeps 10 ms of real time, so work off the
        // main looper can also progress. The loop stops at the connected page or after 50 rounds,
        // which is 5 s of looper time.
        for (int i = 0; i < 50 && !(page() instanceof ConnectedBandFragment); i++) {
            idle(100);
            sleep();
        }
        assertBound(band, R.drawable.ic_band_white);
    }

    @Test
    public void bandTypedInAfterTheSearchIsFoundAndConnectedOnce() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInBand.start("A1B203000001");
        StandInBand.start("A1B203000002");
        open();
        idle(10000);
        click(R.id.button_scan_barcode);
        click(R.id.button_right);
        assertTrue(page() instanceof InputBarcodeFragment);
        // This band starts only after the search has ended, so it is not among the found ones and
        // must be reached through the typed code.
        StandInBand band = StandInBand.start("A1B202C3D4E5");
        EditText code = (EditText) mActivity.findViewById(R.id.edit_text_barcode);
        // An 11-character code is refused with a toast before any search; the full 12-character
        // code in lower case is accepted.
        code.setText("a1b202c3d4e");
        click(R.id.button_right);
        assertEquals(mActivity.getString(R.string.toast_code_error), ShadowToast.getTextOfLatestToast());
        code.setText("a1b202c3d4e5");
        click(R.id.button_right);
        idle(3000);
        assertBound(band, R.drawable.ic_band_blue);
        // A single GATT connection to the device shows the band was connected only once.
        assertEquals(1, shadowOf(band.getDevice()).getBluetoothGatts().size());
    }

    @Test
    public void aTypedCodeNoBandAnswersClosesTheDialogAndSaysSo() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInBand.start("A1B203000001");
        StandInBand.start("A1B203000002");
        open();
        idle(10000);
        click(R.id.button_scan_barcode);
        click(R.id.button_right);
        ((EditText) mActivity.findViewById(R.id.edit_text_barcode)).setText("a1b209000009");
        click(R.id.button_right);
        // The loading dialog shows while the typed code is searched for, and 5 s later it is gone
        // with a not-found toast.
        assertTrue(LoadingDialog.getInstance().isAdded());
        idle(5000);
        assertFalse(LoadingDialog.getInstance().isAdded());
        assertEquals(mActivity.getString(R.string.toast_band_not_found), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Advances the paused main looper by virtual time, running every task that falls due within
     * it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test rather than being ignored.
            throw new AssertionError(e);
        }
    }
}
