/*
 * Robolectric tests check the activities built on BaseStackFragmentActivity: which page each shows
 * first, and that pages pushed on top pop back. shown() lets the main looper run pending work and
 * then returns the fragment in android.R.id.content, the visible page. The entrance pushes login
 * and register pages, which button_left and the back key both pop. The profile picks its first
 * page from the intent extras, and settings opens on the system settings page.
 */
package com.evrebex.tracker.pedometer.user;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.database.Unit;
import com.evrebex.tracker.pedometer.settings.SettingSystemFragment;
import com.evrebex.tracker.pedometer.settings.SettingsActivity;
import com.evrebex.tracker.pedometer.user.account.UserEntranceActivity;
import com.evrebex.tracker.pedometer.user.account.UserLoginFragment;
import com.evrebex.tracker.pedometer.user.account.UserRegisterFragment;
import com.evrebex.tracker.pedometer.user.profile.UserEditFragment;
import com.evrebex.tracker.pedometer.user.profile.UserProfileActivity;
import com.evrebex.tracker.pedometer.user.profile.UserSetGoalFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stack hosts: each shows its first page, and the pages it pushes pop back to it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostActivitiesTest {

    private static Fragment shown(BaseStackFragmentActivity activity) {
        // Fragment transactions are committed on the main looper, so idling first makes the lookup
        // see the page just pushed or popped.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static <T extends BaseStackFragmentActivity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void entranceOffersLoginAndRegisterThatPopBackToIt() {
        UserEntranceActivity entrance = start(UserEntranceActivity.class, null);
        assertTrue(shown(entrance) instanceof UserEntranceActivity.EntranceFragment);

        entrance.findViewById(R.id.button_entrance_login).performClick();
        assertTrue(shown(entrance) instanceof UserLoginFragment);
        // Login is left with button_left and register with onBackPressed, so both ways back are
        // covered.
        entrance.findViewById(R.id.button_left).performClick();
        assertTrue(shown(entrance) instanceof UserEntranceActivity.EntranceFragment);

        entrance.findViewById(R.id.button_entrance_register).performClick();
        assertTrue(shown(entrance) instanceof UserRegisterFragment);
        entrance.onBackPressed();
        assertTrue(shown(entrance) instanceof UserEntranceActivity.EntranceFragment);
    }

    @Test
    public void profileShowsTheFormOrWithFieldOneTheGoalWheel() {
        // A Unit row is stored before either profile activity is started.
        Unit.saveDefaultUnit();
        Intent newUser = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
                .putExtra("user_types", 65537);
        assertTrue(shown(start(UserProfileActivity.class, newUser)) instanceof UserEditFragment);

        // The account and a person linked to it by "a1" are saved before the second activity is
        // built. With field set to 1, the goal page must be shown first.
        Accounts account = new Accounts();
        account.setServerId("a1");
        account.saveToDatabase();
        Persons person = new Persons();
        person.setAccountId("a1");
        person.save();
        Intent goal = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("field", 1);
        assertTrue(shown(start(UserProfileActivity.class, goal)) instanceof UserSetGoalFragment);
    }

    @Test
    public void settingsOpensOnTheSystemSettings() {
        // Started with no intent, settings must show SettingSystemFragment as its first page.
        assertTrue(shown(start(SettingsActivity.class, null)) instanceof SettingSystemFragment);
    }
}
