/*
 * Drives the entrance screens of UserEntranceActivity under Robolectric against a CloudServer
 * started afresh for each test on CloudServer.PORT, and stopped after it. Each test presses views
 * with click, fills fields with type, then waits with Await for a toast or a started activity,
 * since server answers arrive off the main thread. TestAccount creates accounts, and for one test
 * a person, directly at the server, so a test can begin from a known server state. The local
 * Accounts table and DatabaseHelper are read afterwards to check what the app stored.
 */
package com.evrebex.tracker.pedometer.user.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evrebex.android.Await;
import com.evrebex.portal.data.DefaultConfig;
import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.stub.server.CloudServer;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.SharedPreferencesManager;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.main.MainActivity;
import com.evrebex.tracker.pedometer.user.TestAccount;
import com.evrebex.tracker.pedometer.user.profile.UserProfileActivity;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Register, log in and reset the password from the entrance screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private static final String ANN = "ann@example.com";

    private CloudServer mServer;
    private UserEntranceActivity mActivity;

    @Before
    public void setUp() {
        // A new server per test is why two tests can each assert that their single account got
        // server id "1".
        mServer = CloudServer.start(CloudServer.PORT);
        mActivity = Robolectric.buildActivity(UserEntranceActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The null check is needed because loginFailuresAreToldApart stops the server itself and
        // clears the field.
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Idling the main looper runs the work the click posted, such as a fragment change, so the
     * next findViewById sees the new page.
     */
    private void click(int id) {
        mActivity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    /**
     * Waits for any start request, then pops it, so a later call sees only activities started
     * after this one.
     */
    private Intent nextActivity() {
        Await.until(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        return shadowOf(mActivity).getNextStartedActivity();
    }

    /**
     * Compares the latest toast with the resource text and keeps waiting until they match.
     */
    private void toast(int resId) {
        Await.until(() -> mActivity.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Submits with the keyboard's Done action on the password field rather than the right-hand
     * button, so this path is covered too.
     */
    private void login(String email, String password) {
        click(R.id.button_entrance_login);
        type(R.id.edit_text_email, email);
        type(R.id.edit_text_password, password);
        ((EditText) mActivity.findViewById(R.id.edit_text_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void registerLogsInAndOpensTheNewProfile() {
        click(R.id.button_entrance_register);
        type(R.id.edit_text_name, "Ann");
        type(R.id.edit_text_email, ANN);
        type(R.id.edit_text_password, "secret1");
        click(R.id.button_right);

        Intent next = nextActivity();
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(65537, next.getIntExtra("user_types", 0));
        assertEquals("Ann", next.getStringExtra("user_name"));
        // The registration also left exactly one local Accounts row, holding the server's id.
        assertEquals("1", new Select().from(Accounts.class).<Accounts>executeSingle().getServerId());

        // the same email a second time
        click(R.id.button_right);
        toast(R.string.toast_account_repeat);
    }

    @Test
    public void loginWithAPersonOpensTheMainScreen() throws Exception {
        // Registering with login stores the account and signs in, which gives data() the access
        // token the person post needs.
        String id = TestAccount.register(ANN, "secret1", true);
        TestAccount.data("POST", "Accounts/" + id + "/Persons", "{\"nickName\":\"Ann\"}");
        // The saved email is what the login page shows prefilled, as asserted right after the
        // click.
        SharedPreferencesManager.getInstance(mActivity).saveUserEmail(ANN);

        click(R.id.button_entrance_login);
        assertEquals(ANN, ((EditText) mActivity.findViewById(R.id.edit_text_email)).getText().toString());
        type(R.id.edit_text_password, "secret1");
        click(R.id.button_right);

        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The person posted at the server has been brought down into the local database by the
        // login.
        assertEquals("Ann", DatabaseHelper.getInstance().getPersonFromDataBase().getNickName());
    }

    @Test
    public void loginWithoutAPersonOpensTheNewProfile() {
        // Without login here, the app's own login must sign in; the account has no person, so it
        // goes to the profile page.
        TestAccount.register(ANN, "secret1", false);
        login(ANN, "secret1");
        Intent next = nextActivity();
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(65537, next.getIntExtra("user_types", 0));
        assertEquals("1", new Select().from(Accounts.class).<Accounts>executeSingle().getServerId());
    }

    @Test
    public void loginFailuresAreToldApart() throws Exception {
        // Three failures in turn: wrong password, unknown email, then a server that never answers;
        // each must give its own toast.
        TestAccount.register(ANN, "secret1", false);
        login(ANN, "wrong12");
        toast(R.string.toast_password_invalid);
        type(R.id.edit_text_email, "bob@example.com");
        click(R.id.button_right);
        toast(R.string.toast_account_invalid);

        // The server is stopped and its port is taken by a plain ServerSocket with a backlog of 1
        // that never accepts. The connect still succeeds, but no byte is ever answered, so only
        // the read timeout can end the request. The timeout is lowered to 300 ms to keep the wait
        // short and is put back to 15000 ms in finally for later tests.
        mServer.stop();
        mServer = null;
        DefaultConfig.setReadTimeout(300);
        try (ServerSocket silent = new ServerSocket(CloudServer.PORT, 1, InetAddress.getLoopbackAddress())) {
            click(R.id.button_right);
            toast(R.string.toast_request_time_out);
        } finally {
            DefaultConfig.setReadTimeout(15 * 1000);
        }
        // None of the three failures started another activity.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void resetThePasswordWithTheMailedCode() {
        TestAccount.register(ANN, "secret1", false);
        click(R.id.button_entrance_login);
        type(R.id.edit_text_email, ANN);
        // The reset link carries the email typed on the login page over to the reset page.
        click(R.id.text_view_reset_password);
        assertEquals(ANN, ((EditText) mActivity.findViewById(R.id.edit_text_account_reset_email)).getText().toString());
        click(R.id.button_right);
        Await.until(() -> mActivity.findViewById(R.id.edit_text_verify_code) != null);
        assertEquals(ANN, ((EditText) mActivity.findViewById(R.id.edit_text_reset_account_email)).getText().toString());

        // Picks a code that is certain to differ from the server's: "111111" if the real code is
        // "000000", otherwise "000000".
        type(R.id.edit_text_verify_code, "000000".equals(mServer.resetCode(ANN)) ? "111111" : "000000");
        type(R.id.edit_text_new_password, "newpass1");
        type(R.id.edit_text_confirm_password, "newpass1");
        click(R.id.button_right);
        toast(R.string.toast_autocode_error);

        type(R.id.edit_text_verify_code, mServer.resetCode(ANN));
        click(R.id.button_right);
        assertEquals(UserEntranceActivity.class.getName(), nextActivity().getComponent().getClassName());
        toast(R.string.toast_reset_password_success);

        // The started entrance activity is not launched by Robolectric, so a fresh one is built
        // for the login with the new password.
        mActivity = Robolectric.buildActivity(UserEntranceActivity.class).setup().get();
        login(ANN, "newpass1");
        assertEquals(UserProfileActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void theResetPagesOutliveARecreatedActivity() {
        // The controller is kept so the same activity can be recreated, and mActivity is fetched
        // again after each recreate because get returns the new instance.
        ActivityController<UserEntranceActivity> controller = Robolectric.buildActivity(UserEntranceActivity.class).setup();
        mActivity = controller.get();
        click(R.id.button_entrance_login);
        click(R.id.text_view_reset_password);
        controller.recreate();
        mActivity = controller.get();
        // Step two is pushed directly with an email, so no server call is needed to reach it.
        mActivity.pushFragments(new UserResetPasswordFragmentStep2(ANN), true);
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        mActivity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(mActivity.findViewById(R.id.button_entrance_login));
    }

    /**
     * The checks run synchronously on the click, so each toast is read at once without waiting.
     */
    @Test
    public void formChecksStopBeforeAnyRequest() {
        click(R.id.button_entrance_register);
        type(R.id.edit_text_email, ANN);
        type(R.id.edit_text_password, "secret1");
        click(R.id.button_right);
        assertEquals(mActivity.getString(R.string.toast_error_empty_person_name), ShadowToast.getTextOfLatestToast());
        // A 21-letter name is refused, while "Ann" passes.
        type(R.id.edit_text_name, "abcdefghijklmnopqrstu");
        click(R.id.button_right);
        assertEquals(mActivity.getString(R.string.toast_user_name_length_incorrect), ShadowToast.getTextOfLatestToast());
        type(R.id.edit_text_name, "Ann");
        type(R.id.edit_text_email, "");
        click(R.id.button_right);
        assertEquals(mActivity.getString(R.string.toast_empty_email), ShadowToast.getTextOfLatestToast());
        type(R.id.edit_text_email, "ann.example.com");
        click(R.id.button_right);
        assertEquals(mActivity.getString(R.string.toast_email_wrong_format), ShadowToast.getTextOfLatestToast());
        // This 42-character address is refused as too long.
        type(R.id.edit_text_email, "a123456789b123456789c123456789@example.com");
        click(R.id.button_right);
        assertEquals(mActivity.getString(R.string.toast_email_too_long), ShadowToast.getTextOfLatestToast());
        type(R.id.edit_text_email, ANN);
        // A 5-character password is refused, while the 7-character "secret1" passes.
        type(R.id.edit_text_password, "12345");
        click(R.id.button_right);
        assertEquals(mActivity.getString(R.string.toast_password_length_incorrect), ShadowToast.getTextOfLatestToast());

        mActivity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        mActivity.pushFragments(new UserResetPasswordFragmentStep2(ANN), true);
        shadowOf(Looper.getMainLooper()).idle();
        type(R.id.edit_text_new_password, "newpass1");
        type(R.id.edit_text_confirm_password, "newpass1");
        click(R.id.button_right);
        assertEquals(mActivity.getString(R.string.toast_verify_code_empty), ShadowToast.getTextOfLatestToast());
        type(R.id.edit_text_verify_code, "123456");
        type(R.id.edit_text_confirm_password, "newpass2");
        click(R.id.button_right);
        assertEquals(mActivity.getString(R.string.toast_password_no_match), ShadowToast.getTextOfLatestToast());
        // nothing reached the server
        assertEquals("ok", TestAccount.register(ANN, "secret1", false));
    }
}
