package com.evrebex.tracker.pedometer.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import com.evrebex.android.Await;
import com.evrebex.android.Authentication.AuthenticationHelper;
import com.evrebex.android.Authentication.AuthenticationListener;
import com.evrebex.android.Authentication.LoginAuthenticationListener;
import com.evrebex.android.Upgrade.service.UpgradeService;
import com.evrebex.stub.band.StandInBand;
import com.evrebex.tracker.pedometer.common.SharedPreferencesManager;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.database.Unit;
import com.evrebex.tracker.pedometer.main.sync.SyncDataToServerTask;
import com.evrebex.tracker.pedometer.main.sync.SyncManager;
import com.evrebex.tracker.pedometer.user.TestAccount;

import java.time.Duration;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test setup of the main screen: a signed-in account at the stand-in server with its person (goal
 * 8000) stored on the phone, Bluetooth on, and the process-wide state of earlier tests dropped.
 */
class SignedInPerson {

    /** Signs in and stores the person; gives the person's server id. */
    static String store() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting these static fields drops the instances kept by earlier tests in the same
        // process, so each test builds its own. The two fragments get fresh objects rather than
        // null.
        ReflectionHelpers.setStaticField(SyncManager.class, "sManager", null);
        ReflectionHelpers.setStaticField(SyncDataToServerTask.class, "syncDataToServerTask", null);
        ReflectionHelpers.setStaticField(SharedPreferencesManager.class, "sPreferenceManager", null);
        ReflectionHelpers.setStaticField(DayActivityFragment.class, "sDayActivityFragment", new DayActivityFragment());
        ReflectionHelpers.setStaticField(NightActivityFragment.class, "sNightActivityFragment", new NightActivityFragment());
        ReflectionHelpers.setStaticField(MainActivity.class, "hasSyncData", false);
        StandInBand.stopAll();

        // Slot 0 takes the register outcome and slot 1 the login outcome. An array lets the
        // anonymous listeners write back, and Await polls until the slot is non-null.
        final String[] answer = new String[2];
        AuthenticationHelper helper = AuthenticationHelper.getInstance(app);
        helper.register("ann@example.com", "secret1", "key", "secret", new AuthenticationListener() {
            public void succeed(int status) {
                answer[0] = "ok";
            }

            public void failure(int status, String reason) {
                answer[0] = reason;
            }
        });
        // Only completion is awaited here: a success or a failure reason both let login go ahead.
        Await.until(() -> answer[0] != null);
        helper.login("ann@example.com", "secret1", "key", "secret", new LoginAuthenticationListener() {
            public void succeed(String accountId) {
                answer[1] = accountId;
            }

            public void failure(int code, String message) {
                answer[1] = "failed " + code;
            }
        });
        Await.until(() -> answer[1] != null);
        Accounts account = new Accounts(app);
        account.setAccountName("ann@example.com");
        // The id that login reports becomes the account's server id and is part of the persons URL
        // below.
        account.setServerId(answer[1]);
        account.saveToDatabase();
        // The person is created on the server first, so the local record can carry the id the
        // server assigned, read from the response's "id" field.
        String stored = TestAccount.data("POST", "Accounts/" + answer[1] + "/Persons", "{\"nickName\":\"Ann\",\"goal\":8000,\"birthDate\":\"1990-01-01\"}");
        Persons person = new Persons();
        person.setServerId(new JSONObject(stored).getString("id"));
        person.setNickName("Ann");
        person.setGoal(8000);
        person.setBirthDate("1990-01-01");
        DatabaseHelper.getInstance().updateDatabasePerson(person);
        Unit.saveDefaultUnit();

        // Bluetooth is switched on here, but the BLE system feature is left for each test to set.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the system hands a bound local service its binder
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpgradeService.class),
                Robolectric.setupService(UpgradeService.class).onBind(null));
        // Tests use this id both for the bound device and for reading the person's records back
        // from the server.
        return person.getServerId();
    }

    /** What the server holds of a person's records of a type. */
    static JSONArray records(String person, String type) {
        // Any failure, including a response that is not a JSON array, becomes an AssertionError,
        // so callers such as Await lambdas need no throws clause.
        try {
            return new JSONArray(TestAccount.data("GET", "Persons/" + person + "/" + type, null));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** daysAgo days before today at hour:minute (hour may pass 24). */
    static long at(int daysAgo, int hour, int minute) {
        // The time starts at today's midnight with the given minute. It then moves back daysAgo
        // days and forward hour hours. Because hours are added last, values of 24 or more roll
        // into the next day: at(2, 25, 30) gives yesterday at 01:30. A negative daysAgo gives a
        // day after today.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        time.add(Calendar.DAY_OF_MONTH, -daysAgo);
        time.add(Calendar.HOUR_OF_DAY, hour);
        return time.getTimeInMillis();
    }

    /**
     * Moves the main looper clock forward by millis and runs all tasks due by then.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
