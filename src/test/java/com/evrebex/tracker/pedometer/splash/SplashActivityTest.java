/*
 * Robolectric tests check where SplashActivity sends the user, based on which Accounts, Persons
 * and Unit rows exist. routeFromSplash advances the main looper 400 ms and checks that nothing has
 * started yet, then advances 100 ms more and returns the started intent. With an empty database
 * the splash goes to the entrance and stores defaults. With an account but no person it goes to
 * the profile. With a person linked to the account it goes to the main screen.
 */
package com.evrebex.tracker.pedometer.splash;

import android.content.Intent;
import android.os.Looper;

import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.tracker.pedometer.common.SharedPreferencesManager;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.database.DistanceUnit;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.database.Unit;
import com.evrebex.tracker.pedometer.main.MainActivity;
import com.evrebex.tracker.pedometer.user.account.UserEntranceActivity;
import com.evrebex.tracker.pedometer.user.profile.UserProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Splash routing, 500 ms after the splash shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static Intent routeFromSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Routing must not happen before 400 ms; the next 100 ms bring the total to 500 ms, by
        // which time an activity must have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Returns null if nothing was started, and callers then fail with a NullPointerException
        // when they read the component.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void freshInstallGoesToTheEntranceAndSavesTheDefaults() {
        Intent next = routeFromSplash();

        assertEquals(UserEntranceActivity.class.getName(), next.getComponent().getClassName());
        // A fresh install must leave exactly one Unit row and the Bluetooth power preference
        // false.
        assertEquals(1, new Select().from(Unit.class).execute().size());
        assertFalse(SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication()).getBluetoothPowerState());
    }

    @Test
    public void accountWithoutPersonGoesToTheNewProfile() {
        Unit unit = new Unit();
        // A Unit row set to MI is stored first, so the test can check that the splash neither
        // replaces it with defaults nor adds a second row.
        unit.setEnumDistanceUnit(DistanceUnit.MI);
        unit.save();
        Accounts account = new Accounts();
        account.setServerId("a1");
        account.saveToDatabase();

        Intent next = routeFromSplash();

        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check rather than pass by chance.
        assertEquals(65537, next.getIntExtra("user_types", 0));
        Unit kept = new Select().from(Unit.class).executeSingle();
        assertEquals(DistanceUnit.MI, kept.getEnumDistanceUnit());
        assertEquals(1, new Select().from(Unit.class).execute().size());
    }

    @Test
    public void storedPersonGoesToTheMainScreen() {
        Accounts account = new Accounts();
        account.setServerId("a1");
        account.saveToDatabase();
        Persons person = new Persons();
        // The person's account id matches the account's server id "a1", which links the two rows.
        person.setAccountId("a1");
        person.save();

        assertEquals(MainActivity.class.getName(), routeFromSplash().getComponent().getClassName());
    }
}
