/*
 * Starts a stacked page host on EntranceFragment and keeps the activity registered with the
 * application between onCreate and onDestroy. The entrance page listens to its own two buttons. A
 * click pushes a new login or register page onto the host's stack through mActivity, which
 * BaseStackFragment sets when the page is attached.
 */
package com.evrebex.tracker.pedometer.user.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.PedometerApplication;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.BaseStackFragmentActivity;

/**
 * Entrance for a user without an account on this phone: its first page offers log in and
 * register, each pushed onto this activity's stack.
 */
public class UserEntranceActivity extends BaseStackFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PedometerApplication.getInstance().addActivity(this);
        pushFragments(new EntranceFragment(), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        PedometerApplication.getInstance().removeActivity(this);
    }

    /**
     * The first page, which login and register pop back to.
     */
    public static class EntranceFragment extends BaseStackFragment implements View.OnClickListener {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to
            // container itself.
            View rootView = inflater.inflate(R.layout.fragment_user_entrance, container, false);
            rootView.findViewById(R.id.button_entrance_login).setOnClickListener(this);
            rootView.findViewById(R.id.button_entrance_register).setOnClickListener(this);
            return rootView;
        }

        @Override
        public void onClick(View v) {
            // Each click builds a new page instance; view ids other than the two buttons fall
            // through without action.
            switch (v.getId()) {
                case R.id.button_entrance_login:
                    mActivity.pushFragments(new UserLoginFragment(), true);
                    break;
                case R.id.button_entrance_register:
                    mActivity.pushFragments(new UserRegisterFragment(), true);
                    break;
            }
        }
    }
}
