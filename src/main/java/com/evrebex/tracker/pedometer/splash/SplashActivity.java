/*
 * Shows a splash screen, records whether Bluetooth is on, makes sure a default unit row exists,
 * and then, after a short delay, routes to one of three screens based on stored data. onCreate
 * does the setup, and onResume posts a delayed message that the handler turns into a
 * goNextActivity call. onPause removes that message, so the routing only fires while the activity
 * stays in front. goNextActivity checks for a stored person first, then for a stored account, and
 * otherwise opens the entrance screen. gotoActivity finishes the splash, so it does not remain on
 * the back stack.
 */
package com.evrebex.tracker.pedometer.splash;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.Constant;
import com.evrebex.tracker.pedometer.common.SharedPreferencesManager;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Unit;
import com.evrebex.tracker.pedometer.main.MainActivity;
import com.evrebex.tracker.pedometer.user.account.UserEntranceActivity;
import com.evrebex.tracker.pedometer.user.profile.UserProfileActivity;
import com.umeng.analytics.MobclickAgent;

public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds between each onResume and the routing step.
     */
    private static final long SPLASH_DELAY = 500;

    /* next activity */
    private static final int MSG_GO_NEXT_ACTIVITY = 0x10002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        MobclickAgent.updateOnlineConfig(this);

        saveBluetoothState();

        initDefaultUnit();
    }

    private void initDefaultUnit() {

        // executeSingle yields the first Unit row or null on an empty table; only the empty case
        // writes defaults, so a unit the user already saved is kept on later launches.
        Unit unit = new Select().from(Unit.class).executeSingle();

        if (unit == null)
            Unit.saveDefaultUnit();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Each resume posts exactly one delayed routing message.
        mHandler.sendEmptyMessageDelayed(MSG_GO_NEXT_ACTIVITY, SPLASH_DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // onResume posts it again.
        mHandler.removeMessages(MSG_GO_NEXT_ACTIVITY);
    }

    /**
     * The Handler binds to the thread that constructs the activity, so handleMessage, and with it
     * the screen switch, runs on that thread; message codes other than MSG_GO_NEXT_ACTIVITY are
     * ignored.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_GO_NEXT_ACTIVITY:

                goNextActivity();

                break;

            default:
                break;
            }

        }
    };

    public void goNextActivity() {

        // The checks are ordered: a stored person goes to the main screen, an account without a
        // person goes to profile setup as a new user, and neither goes to the entrance screen.
        if (hasCompletePersonInfo())
            gotoActivity(MainActivity.class, new Intent());
        else if (hasRegister()) {
            Intent intent = new Intent();
            intent.putExtra("user_types", Constant.TYPE_NEW_USER);
            gotoActivity(UserProfileActivity.class, intent);
        } else
            gotoActivity(UserEntranceActivity.class, new Intent());
    }

    private boolean hasCompletePersonInfo() {

        return DatabaseHelper.getInstance().getPersonFromDataBase() != null;
    }

    private boolean hasRegister() {

        Accounts accounts = new Select().from(Accounts.class).executeSingle();
        return accounts != null;
    }

    private void gotoActivity(Class<?> clz, Intent intent) {
        intent.setClass(this, clz);
        startActivity(intent);
        // Finishing right after starting keeps back navigation from returning to the splash, and
        // the transition override after it applies the slide-in-from-right animation.
        finish();
        overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_out_from_left);
    }

    private void saveBluetoothState() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        SharedPreferencesManager sharedPreferences =
                SharedPreferencesManager.getInstance(getApplicationContext());
        // devices without Bluetooth have no default adapter
        sharedPreferences.setBluetoothPowerState(bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

}
