/*
 * Picks the first page of a stacked page host from the starting intent. The activity stays
 * registered with the application from onCreate until onDestroy. A missing field extra reads as 0,
 * so the profile form is the default page.
 */
package com.evrebex.tracker.pedometer.user.profile;

import android.os.Bundle;

import com.evrebex.tracker.pedometer.common.Constant;
import com.evrebex.tracker.pedometer.common.PedometerApplication;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.user.BaseStackFragmentActivity;

/**
 * Hosts the profile pages: the profile form (extras user_types and user_name), or with extra
 * field = 1 the goal wheel of the stored person.
 */
public class UserProfileActivity extends BaseStackFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PedometerApplication.getInstance().addActivity(this);
        if (getIntent().getIntExtra("field", 0) == 1) {
            // The goal page also runs in TYPE_EDIT_USER mode, with the person taken from the
            // database.
            pushFragments(new UserSetGoalFragment(DatabaseHelper.getInstance().getPersonFromDataBase(),
                    Constant.TYPE_EDIT_USER), true);
        } else {
            // A missing user type falls back to Constant.TYPE_EDIT_USER, and a missing name is
            // passed as null.
            pushFragments(new UserEditFragment(getIntent().getIntExtra(Constant.USER_TYPE, Constant.TYPE_EDIT_USER),
                    getIntent().getStringExtra(Constant.USER_NAME)), true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PedometerApplication.getInstance().removeActivity(this);
    }
}
