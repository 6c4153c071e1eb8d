/*
 * Hosts the vibrate reminder screen: it sets the container layout, registers itself in the
 * application's activity list, then pushes VibrateReminderFragment as the first page of its
 * fragment stack.
 */
package com.evrebex.tracker.pedometer.reminder;

import android.os.Bundle;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.PedometerApplication;
import com.evrebex.tracker.pedometer.user.BaseStackFragmentActivity;

/**
 * 震动提醒界面
 */
public class VibrateReminderActivity extends BaseStackFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vibrate_reminder);

        // 将创建的Activity加入到集合中统一管理
        PedometerApplication.getInstance().addActivity(this);

        // 添加震动提醒界面
        pushFragments(new VibrateReminderFragment(), true);
    }
}
