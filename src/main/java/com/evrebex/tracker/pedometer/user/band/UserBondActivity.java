/*
 * Hosts the band-binding flow: it reads where the user came from, registers itself in the
 * application's activity list and pushes SearchBandFragment as its first page, passing that origin
 * in the fragment's arguments. The analytics session follows onResume and onPause, and the
 * activity leaves the list in onDestroy.
 */
package com.evrebex.tracker.pedometer.user.band;

import android.os.Bundle;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.PedometerApplication;
import com.evrebex.tracker.pedometer.user.BaseStackFragmentActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 绑定手环界面
 */
public class UserBondActivity extends BaseStackFragmentActivity {

    /**
     * 标识进入绑定手环页面的来源
     * */
    public static final String EXTRA_TYPE_FROM = "EXTRA_TYPE_FROM";
    /**
     * 标识从注册进入绑定手环页面
     * */
    public static final int TYPE_FROM_REGISTER = 0x10001;
    /**
     * 标识从主界面或者设置中进入
     * */
    public static final int TYPE_FROM_MAIN_AND_SETTINGS = 0x10002;
    /**
     * 来源类型
     * */
    private int mTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        // A missing extra falls back to TYPE_FROM_MAIN_AND_SETTINGS, so only callers that pass
        // TYPE_FROM_REGISTER get the registration behaviour; GoalSetSimpleFragment is one of them.
        mTypes = getIntent().getIntExtra(EXTRA_TYPE_FROM,TYPE_FROM_MAIN_AND_SETTINGS);

        PedometerApplication.getInstance().addActivity(this);

        SearchBandFragment searchBandFragment = new SearchBandFragment();
        Bundle bundle = new Bundle();
        // SearchBandFragment reads this value from its arguments in onCreate to decide how back
        // navigation works.
        bundle.putInt(EXTRA_TYPE_FROM,mTypes);
        searchBandFragment.setArguments(bundle);
        pushFragments(searchBandFragment,true);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PedometerApplication.getInstance().removeActivity(this);
    }


}
