/*
 * Creates a stacked page host whose first page is SettingSystemFragment. The activity stays
 * registered with the application object from onCreate until onDestroy.
 */
package com.evrebex.tracker.pedometer.settings;

import android.os.Bundle;

import com.evrebex.tracker.pedometer.common.PedometerApplication;
import com.evrebex.tracker.pedometer.user.BaseStackFragmentActivity;

/**
 * Hosts the settings pages, starting with the system settings.
 */
public class SettingsActivity extends BaseStackFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PedometerApplication.getInstance().addActivity(this);
        pushFragments(new SettingSystemFragment(), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the addActivity call in onCreate, so the application's list drops this activity
        // once it is destroyed.
        PedometerApplication.getInstance().removeActivity(this);
    }
}
