/*
 * Drives UserProfileActivity in its new-profile, edit-profile and goal-wheel forms under
 * Robolectric against a CloudServer. setUp registers and signs in an account whose server id later
 * builds data paths. storedPerson puts the same person at the server and in the local database, as
 * a login would. Picker windows live outside the activity's window, so find also searches every
 * root view. Results are checked in three places: the local database, the server's stored JSON
 * read back with TestAccount.data, and, where connectedBand ran, the band's own answer through
 * askBand. The band and the server are stopped after each test.
 */
package com.evrebex.tracker.pedometer.user.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evrebex.SdkTests;
import com.evrebex.android.Await;
import com.evrebex.portal.data.app.cloud.domain.CloudFiles;
import com.evrebex.portal.data.app.cloud.service.files.CloudFilesService;
import com.evrebex.stub.band.StandInBand;
import com.evrebex.stub.server.CloudServer;
import com.evrebex.tracker.pedometer.ble.common.DataHandleCompleteListener;
import com.evrebex.tracker.pedometer.ble.datahandler.PedometerCommandFactory;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEvent;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.LoadingDialog;
import com.evrebex.tracker.pedometer.common.PedometerApplication;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.database.Unit;
import com.evrebex.tracker.pedometer.main.MainActivity;
import com.evrebex.tracker.pedometer.reminder.BoundBand;
import com.evrebex.tracker.pedometer.user.TestAccount;
import com.evrebex.tracker.pedometer.user.band.UserBondActivity;
import com.evrebex.tracker.pedometer.wheel.WheelView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The new profile, its edit, the goal wheel and the avatar, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    private CloudServer mServer;
    private String mAccountId;
    private UserProfileActivity mActivity;

    @Before
    public void setUp() {
        mServer = CloudServer.start(CloudServer.PORT);
        Unit.saveDefaultUnit();
        // Registering with login signs in, so the app's requests and TestAccount.data carry a
        // token. It also stores the account locally, but no person.
        mAccountId = TestAccount.register("ann@example.com", "secret1", true);
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Bands started by connectedBand are stopped, so none is still running in the next test.
        StandInBand.stopAll();
    }

    private void open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), UserProfileActivity.class);
        mActivity = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    /** A view of the screen, or of a picker window shown over it. */
    private View find(int id) {
        // The activity's window is tried first. Each other root window is searched only while the
        // view is still missing, so the first match wins.
        View view = mActivity.findViewById(id);
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            if (view == null) {
                view = windows.getRootView(name).findViewById(id);
            }
        }
        return view;
    }

    private void click(int id) {
        find(id).performClick();
        // past the page animations
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /**
     * Reads the detail text of a PersonInfoView row, which is where a picked value shows.
     */
    private String text(int rowId) {
        return ((PersonInfoView) find(rowId)).getTextViewDetail().getText().toString();
    }

    /**
     * Opens the row's picker, sets the wheel item directly and confirms with the picker's OK
     * button.
     */
    private void pick(int rowId, int wheelId, int item) {
        click(rowId);
        ((WheelView) find(wheelId)).setCurrentItem(item);
        click(R.id.button_picker_ok);
    }

    private Intent nextActivity() throws InterruptedException {
        // Polls up to 300 times, sleeping 10 ms real time and advancing the bound band 50 ms each
        // round, about 3 s in all. If nothing was started by then, the pop yields nothing and the
        // caller's getComponent fails.
        for (int i = 0; i < 300 && shadowOf(mActivity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            BoundBand.idle(50);
        }
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private static void connectedBand() {
        // Bluetooth is switched on before the band is connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BoundBand.connect(StandInBand.start("A1B205C3D4E5"));
    }

    /** What the band answers to a command. */
    private static Object askBand(byte[] command) {
        final List<Object> answers = new ArrayList<>();
        // The listener is registered before the command is written, so the answer cannot arrive
        // unheard. It is removed afterwards so later commands do not add to this list. With no
        // answer within 200 ms, get(0) throws.
        DataHandleCompleteListener listener = data -> answers.add(((PedometerEvent) data).getContent());
        GatewayProxy.getInstance().registerOnDataHandleCompleteListener(listener);
        GatewayProxy.getInstance().writeDateToDevice(command);
        BoundBand.idle(200);
        GatewayProxy.getInstance().unRegisterOnDataHandleCompleteListener(listener);
        return answers.get(0);
    }

    /** A person stored at the server and on the phone, as after a login. */
    private String storedPerson() throws Exception {
        String answer = TestAccount.data("POST", "Accounts/" + mAccountId + "/Persons",
                "{\"nickName\":\"Ann\",\"gender\":1,\"birthDate\":\"1985-01-01\",\"height\":1700,\"weight\":60000,\"goal\":8000}");
        // Takes the id value from the server's JSON answer, quoted or bare. For example,
        // {"id":"7","nickName":"Ann"} gives 7. If the answer has no "id", the whole answer is
        // returned unchanged.
        String id = answer.replaceAll(".*\"id\":\"?([^\",}]+).*", "$1");
        Persons person = new Persons();
        person.setServerId(id);
        person.setAccountId(mAccountId);
        person.setNickName("Ann");
        person.setGender(1);
        person.setBirthDate("1985-01-01");
        person.setHeight(1700);
        person.setWeight(60000);
        person.setGoal(8000);
        DatabaseHelper.getInstance().updateDatabasePerson(person);
        return id;
    }

    @Test
    public void newProfileGoesThroughTheQuickGoalToBandBinding() throws Exception {
        open(new Intent().putExtra("user_types", 65537).putExtra("user_name", "Ann"));
        assertEquals("Ann", ((EditText) find(R.id.edit_text_person_name)).getText().toString());
        click(R.id.radio_button_female);
        // Year item 90 gives 1990, as asserted next, so year items count from 1900.
        pick(R.id.person_info_birthday, R.id.date_picker_year, 90);
        // Height item 115 shows as "175" and is stored at the server as 1750. Weight item 45 shows
        // as "55.0" and is stored as 55000.
        pick(R.id.person_info_height, R.id.wheel_number1, 115);
        pick(R.id.person_info_weight, R.id.wheel_number1, 45);
        assertEquals("1990-01-01", text(R.id.person_info_birthday));

        click(R.id.button_right);
        assertEquals(mActivity.getString(R.string.text_view_goal_details, "8000", "219.2", "6.4"),
                ((TextView) find(R.id.text_view_goal_medium_detail)).getText().toString());
        // back to the profile and on again: what was entered stays
        click(R.id.button_left);
        assertTrue(((RadioButton) find(R.id.radio_button_female)).isChecked());
        assertEquals("1990-01-01", text(R.id.person_info_birthday));
        assertEquals("175", text(R.id.person_info_height));
        assertEquals("55.0", text(R.id.person_info_weight));
        click(R.id.button_right);
        click(R.id.linear_layout_goal_hard);
        click(R.id.button_right);

        // The hard goal was chosen, and the server later holds a goal of 10000.
        Intent next = nextActivity();
        assertEquals(UserBondActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(65537, next.getIntExtra(UserBondActivity.EXTRA_TYPE_FROM, 0));
        Persons person = DatabaseHelper.getInstance().getPersonFromDataBase();
        String stored = TestAccount.data("GET", "Persons/" + person.getServerId(), null);
        // Female was chosen and is stored at the server as gender 0.
        for (String field : new String[] {"\"gender\":0", "\"height\":1750", "\"weight\":55000", "\"goal\":10000",
                "\"birthDate\":\"1990-01-01\"", "\"nickName\":\"Ann\""}) {
            assertTrue(stored, stored.contains(field));
        }
    }

    @Test
    public void aRefusedNewPersonClosesTheDialogAndSaysSo() {
        // the sign-in is gone, so the server refuses the post
        RuntimeEnvironment.getApplication().getSharedPreferences("authentication", 0).edit().clear().commit();
        open(new Intent().putExtra("user_types", 65537).putExtra("user_name", "Ann"));
        // The first click goes on to the goal page, and the second submits the new person.
        click(R.id.button_right);
        click(R.id.button_right);
        Await.until(() -> mActivity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!LoadingDialog.getInstance().isAdded());

        // Resetting the latest toast keeps the second wait from passing on the first failure's
        // toast.
        ShadowToast.reset();
        // A goal page is pushed directly with an empty Persons, to check the same failure from
        // that page.
        mActivity.pushFragments(new UserSetGoalFragment(new Persons(), 65537), true);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof UserSetGoalFragment);
        click(R.id.button_right);
        Await.until(() -> mActivity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!LoadingDialog.getInstance().isAdded());
    }

    @Test
    public void theProfilePagesOutliveARecreatedActivity() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                .putExtra("user_types", 65537).putExtra("user_name", "Ann");
        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
        mActivity = controller.get();
        controller.recreate();
        mActivity = controller.get();
        // The first recreate happens on the first page, the second after moving on. The name typed
        // from the intent must survive both.
        click(R.id.button_right);
        controller.recreate();
        mActivity = controller.get();
        assertEquals("Ann", ((EditText) find(R.id.edit_text_person_name)).getText().toString());

        storedPerson();
        intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("field", 1);
        controller = Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
        controller.recreate();
        mActivity = controller.get();
        // The stored goal of 8000 puts the goal wheel at item 30, also after a recreate.
        assertEquals(30, ((WheelView) find(R.id.wheel_goal)).getCurrentItem());
    }

    @Test
    public void editTheProfileWithANewAvatar() throws Exception {
        String id = storedPerson();
        connectedBand();
        PedometerApplication.initImageLoader(RuntimeEnvironment.getApplication());
        open(new Intent().putExtra("user_types", 65536));
        // The stored weight of 60000 shows as "60.0".
        assertEquals("60.0", text(R.id.person_info_weight));
        ((EditText) find(R.id.edit_text_person_name)).setText("Annie");
        click(R.id.radio_button_female);

        click(R.id.image_view_person_profile);
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getView().findViewById(R.id.button_choose_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult gallery = shadowOf(mActivity).getNextStartedActivityForResult();
        // The request code for the gallery pick is asserted, and the result is then delivered as a
        // 16 by 16 bitmap in the "data" extra.
        assertEquals(122, gallery.requestCode);
        shadowOf(mActivity).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)));
        // The loading dialog is up while the avatar uploads, so its going away marks the end of
        // the upload.
        Await.until(() -> !LoadingDialog.getInstance().isAdded());

        click(R.id.button_right);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        Persons person = DatabaseHelper.getInstance().getPersonFromDataBase();
        assertEquals("Annie", person.getNickName());
        assertEquals(0, person.getGender());
        // The photo URL held locally points into the server's avatar files, and the server's
        // person holds the same URL.
        assertTrue(person.getPhotoUrl(), person.getPhotoUrl().contains("/portal/api/cloud/files/avatar/"));
        String stored = TestAccount.data("GET", "Persons/" + id, null);
        assertTrue(stored, stored.contains("\"nickName\":\"Annie\"") && stored.contains("\"gender\":0")
                && stored.contains(person.getPhotoUrl()));
        // The band reports the new gender too, so the edit was also written to the connected band.
        assertEquals(0, ((Persons) askBand(PedometerCommandFactory.getInstance().produceGetPersonCommand())).getGender());
    }

    @Test
    public void theAvatarShowsThroughTheImageLoaderWithTheSignedInHeaders() throws Exception {
        storedPerson();
        // A 48 by 32 image is used so its size can tell it apart from the default avatar when
        // shown.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CloudFilesService files = new CloudFilesService("http://127.0.0.1:" + CloudServer.PORT);
        SdkTests.Answer<CloudFiles> uploaded = new SdkTests.Answer<>();
        files.uploadFile("avatar", file, uploaded);
        Persons person = DatabaseHelper.getInstance().getPersonFromDataBase();
        // The uploaded file's download URL becomes the person's photo, read from the local
        // database when the profile opens.
        person.setPhotoUrl(files.getDownLoadUrl(uploaded.await(), "avatar"));
        DatabaseHelper.getInstance().updateDatabasePerson(person);
        // the loader is set up once per process: set it up afresh with this test's sign-in
        ReflectionHelpers.setStaticField(ImageLoader.class, "instance", null);
        // The flag is cleared too, so the next initImageLoader call sets the loader up again with
        // the current token.
        ReflectionHelpers.setStaticField(PedometerApplication.class, "mInitImageDownloader", false);
        PedometerApplication.initImageLoader(RuntimeEnvironment.getApplication());

        open(new Intent().putExtra("user_types", 65536));
        ImageView avatar = (ImageView) find(R.id.image_view_person_profile);
        // the loader's threads are real; a download without the token shows the default avatar instead
        Await.until(() -> avatar.getDrawable().getClass().getSimpleName().equals("RoundedDrawable"));
        // The bitmap is read out of the rounded drawable's shader by reflection. Its 48 by 32 size
        // proves the uploaded image was shown.
        Bitmap shown = ReflectionHelpers.getField(ReflectionHelpers.getField(avatar.getDrawable(), "bitmapShader"), "mBitmap");
        assertEquals(48, shown.getWidth());
        assertEquals(32, shown.getHeight());
    }

    @Test
    public void theGoalWheelPatchesTheGoal() throws Exception {
        String id = storedPerson();
        connectedBand();
        open(new Intent().putExtra("field", 1));
        WheelView wheel = (WheelView) find(R.id.wheel_goal);
        assertEquals(30, wheel.getCurrentItem());
        // Item 50 gives a goal of 10000, which the local database, the server and the band each
        // report after saving.
        wheel.setCurrentItem(50);
        assertEquals(mActivity.getString(R.string.text_view_set_goal_suggest, "298.9", "8.0"),
                ((TextView) find(R.id.text_view_goal_suggest)).getText().toString());

        click(R.id.button_right);
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(10000, DatabaseHelper.getInstance().getPersonFromDataBase().getGoal());
        assertTrue(TestAccount.data("GET", "Persons/" + id, null).contains("\"goal\":10000"));
        assertEquals(10000, askBand(PedometerCommandFactory.getInstance().produceGetGoalCommand()));
    }

    @Test
    public void theGoalWheelWithoutAPersonCountsNoCalories() {
        // The account has no stored person, so the suggestion is built without body data and shows
        // 0.0 for calories.
        open(new Intent().putExtra("field", 1));
        assertEquals(mActivity.getString(R.string.text_view_set_goal_suggest, "0.0", "4.0"),
                ((TextView) find(R.id.text_view_goal_suggest)).getText().toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aRowsTextSizeIsScaledOnce() {
        open(new Intent().putExtra("user_types", 65537).putExtra("user_name", "Ann"));
        PersonInfoView height = (PersonInfoView) find(R.id.person_info_height);
        assertEquals(32f, height.getTextViewTitle().getTextSize(), 0.1f);
        assertEquals(36f, height.getTextViewDetail().getTextSize(), 0.1f);
    }

    @Test
    public void theProfileRefusesAnEmptyOrLongNameAndAFutureBirthday() {
        open(new Intent().putExtra("user_types", 65537).putExtra("user_name", ""));
        click(R.id.button_right);
        assertEquals(mActivity.getString(R.string.toast_error_empty_person_name), ShadowToast.getTextOfLatestToast());
        ((EditText) find(R.id.edit_text_person_name)).setText("abcdefghijklmnopqrstu");
        click(R.id.button_right);
        assertEquals(mActivity.getString(R.string.toast_user_name_length_incorrect), ShadowToast.getTextOfLatestToast());

        click(R.id.person_info_birthday);
        ((WheelView) find(R.id.date_picker_year)).setCurrentItem(Calendar.getInstance().get(Calendar.YEAR) - 1900);
        ((WheelView) find(R.id.date_picker_month)).setCurrentItem(11);
        ((WheelView) find(R.id.date_picker_day)).setCurrentItem(30);
        click(R.id.button_picker_ok);
        assertEquals(mActivity.getString(R.string.toast_time_error), ShadowToast.getTextOfLatestToast());
        // The refused date leaves the row at its preset "1985-01-01".
        assertEquals("1985-01-01", text(R.id.person_info_birthday));
        // nothing left the profile page
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }
}
