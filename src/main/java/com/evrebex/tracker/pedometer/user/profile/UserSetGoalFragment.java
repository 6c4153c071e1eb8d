/*
 * Lets the user pick a daily step goal on a wheel and shows the calories and distance estimated
 * for that goal. Wheel item index i stands for a goal of 5000 + i * 100 steps. The title bar's
 * right button saves the goal. A new person is posted under the account, and an existing person is
 * patched. PersonObserver handles the results: a successful post leads to pedometer binding. A
 * successful patch saves locally and, when the gateway is connected, mHandler writes the person
 * and then the goal to the device before opening the main screen.
 */
package com.evrebex.tracker.pedometer.user.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrebex.android.Data.DataManager;
import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.portal.data.cache.CloudDataManager;
import com.evrebex.portal.data.cache.Exception.CloudDataException;
import com.evrebex.portal.data.cache.data.DataObserver;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.datahandler.PedometerCommandFactory;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.common.Constant;
import com.evrebex.tracker.pedometer.common.LoadingDialog;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.main.MainActivity;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;
import com.evrebex.tracker.pedometer.user.band.UserBondActivity;
import com.evrebex.tracker.pedometer.wheel.NumericWheelAdapter;
import com.evrebex.tracker.pedometer.wheel.OnWheelChangedListener;
import com.evrebex.tracker.pedometer.wheel.WheelView;

import java.math.BigDecimal;
import java.util.List;

/**
 * 设置运动目标界面
 */
public class UserSetGoalFragment extends BaseStackFragment implements
        TitleBarView.onLeftButtonClickListener,
        TitleBarView.onRightButtonClickListener{

    /**
     * getGoalByCurrentItemIndex and getItemByGoal convert between index and goal with these
     * constants. For example, 7300 steps is index (7300 - 5000) / 100 = 23. Integer division
     * truncates, so 7350 also maps to 23.
     */
    private static final int STEP_START = 5000;
    private static final int STEP_MAX = 50000;
    private static final int STEP_DELTA = 100;
    // Step length, in centimeters
    private static final int PERSON_STEP_LENGTH = 80;

    /**
     * Message codes for mHandler. EDIT_PERSON writes the person and then schedules EDIT_GOAL, so
     * the two device writes always run in that order.
     */
    private static final int EDIT_PERSON = 65544;
    private static final int EDIT_GOAL = 65545;


    private TitleBarView mTitleBarView;

    private TextView mTextViewGoalSuggest;
    private WheelView mWheelView;

    private CloudDataManager mManager;

    private Persons mPerson;
    /**
     * Holds Constant.TYPE_NEW_USER or TYPE_EDIT_USER and decides post versus patch on save. Only
     * the two-argument constructor sets it.
     */
    private int mCurrentType;

    /**
     * Set in onResume and updateSuggest for the suggestion text. The save reads the wheel directly
     * instead of this field.
     */
    private int mGoal;
    private NumericWheelAdapter mGoalNumericAdapter;

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case EDIT_PERSON:
                    GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance()
                            .produceSetPersonCommand(mPerson));
                    // The goal command goes out 500 ms after the person command, in a separate
                    // message rather than the same one.
                    mHandler.sendEmptyMessageDelayed(EDIT_GOAL, 500);
                    break;

                case EDIT_GOAL:
                    GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance()
                            .produceSetGoalCommand(mPerson.getGoal()));
                    // The goal write ends the edit flow with a success toast and the main screen.
                    PromptUtil.showToast(mActivity, R.string.toast_success_edit_profile);
                    gotoMainActivity();
                    break;
            }
        }
    };

    /**
     * Only onPost, onPatch and onException act; onGet and onDelete do nothing.
     */
    private class PersonObserver implements DataObserver<Persons> {

        @Override
        public void onGet(int status, List<Persons> list) {

        }

        @Override
        public void onPost(int status, Persons persons) {
            // Only a 200 response copies the server id into the local person and saves it before
            // moving on to pedometer binding; any other closes the dialog and says so.
            if(status == 200) {
                mPerson.setServerId(persons.getServerId());
                mPerson.save();
                gotoBindPedometerActivity();
            } else {
                mActivity.dismissTheDialog(LoadingDialog.getInstance());
                PromptUtil.showToast(mActivity, R.string.network_error);
            }
        }

        @Override
        public void onDelete(int status) {

        }

        /**
         * A non-200 patch only closes the dialog, with no toast, and leaves the user on this
         * screen.
         */
        @Override
        public void onPatch(int responseCode) {
            mActivity.dismissTheDialog(LoadingDialog.getInstance());
            if(responseCode == 200) {
                mPerson.save();
                // Without a connected gateway the device is not updated, and the app goes straight
                // to the main screen.
                if(GatewayProxy.getInstance().getCurrentState() == GatewayState.CONNECTED){
                    mHandler.sendEmptyMessage(EDIT_PERSON);
                } else {
                    gotoMainActivity();
                }
            }
        }

        @Override
        public void onException(CloudDataException e) {
            // Skips dialog and toast work once the activity is finishing.
            if(!mActivity.isFinishing()){
                mActivity.dismissTheDialog(LoadingDialog.getInstance());
                PromptUtil.showToast(mActivity, R.string.network_error);
            }
        }
    };

    /**
     * For the system, which recreates a fragment through this constructor.
     */
    public UserSetGoalFragment() {
    }

    /**
     * onRightButtonClick calls methods on mPerson, so it must be non-null before the save button
     * is used.
     */
    public UserSetGoalFragment(Persons person, int type) {
        mPerson = person;
        mCurrentType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_user_set_goal, null);
        mTitleBarView = (TitleBarView)view.findViewById(R.id.title_bar_set_goal);
        mTitleBarView.setOnLeftButtonClickListener(this);
        mTitleBarView.setOnRightButtonClickListener(this);

        mTextViewGoalSuggest = (TextView)view.findViewById(R.id.text_view_goal_suggest);
        mWheelView = (WheelView)view.findViewById(R.id.wheel_goal);
        mGoalNumericAdapter = new NumericWheelAdapter(STEP_START, STEP_MAX, null , STEP_DELTA);
        mWheelView.setAdapter(mGoalNumericAdapter);
        mWheelView.addChangingListener(mChangedListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The manager and its observer are set up here, before the title-bar save can use
        // mManager.
        mManager = new DataManager(mActivity.getApplicationContext());
        mManager.registerObserver(new PersonObserver(), Persons.class);
        mManager.setCompatibleMode(true);

        // With no person, or a goal of 0, the wheel starts at index 0, which is 5000 steps.
        if(mPerson == null || mPerson.getGoal() == 0){
            mWheelView.setCurrentItem(0);
            mGoal = STEP_START;
        } else {
            mGoal = mPerson.getGoal();
            mWheelView.setCurrentItem(getItemByGoal(mPerson.getGoal()));
        }
        mTextViewGoalSuggest.setText(getSuggestStringByGoal(mGoal));
    }

    /**
     * Each wheel change recomputes mGoal and the suggestion text from the new index.
     */
    private OnWheelChangedListener mChangedListener = new OnWheelChangedListener() {
        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
            updateSuggest();
        }
    };

    private void updateSuggest() {
        mGoal = getGoalByCurrentItemIndex(mWheelView.getCurrentItem());
        mTextViewGoalSuggest.setText(getSuggestStringByGoal(mGoal));
    }

    private int getGoalByCurrentItemIndex(int index){
        return STEP_START + index * STEP_DELTA;
    }

    /**
     * The format string takes calories first, then distance.
     */
    private String getSuggestStringByGoal(int goal) {
        return String.format(getResources().getString(R.string.text_view_set_goal_suggest),
                            getCalories(goal), getDistance(goal));
    }

    private int getItemByGoal(int goal) {
        return (goal - STEP_START) / STEP_DELTA;
    }

    // Distance per step is 80 cm
    private String getDistance(int goal) {
        // Gives kilometres to one decimal, rounded half-up. For 10000 steps: 10000 * 80 / 100 =
        // 8000 m, which gives 8.0.
        return String.valueOf(Utils.getDecimalDouble(goal * (double) PERSON_STEP_LENGTH / 100.0 / 1000.0
                                , 1, BigDecimal.ROUND_HALF_UP));
    }

    /**
     * Gives kilometres walked × weight in kg × 0.62267681, rounded to one decimal half-up.
     */
    private String getCalories(int goal) {
        // goal * PERSON_STEP_LENGTH is integer math; the largest goal gives 50000 * 80 =
        // 4,000,000, which fits in an int. Weight is in grams, so for 10000 steps and 60000 g the
        // value before rounding is about 298.9. With no person the weight counts as 0.
        return String.valueOf(Utils.getDecimalDouble(goal * PERSON_STEP_LENGTH / 100.0 / 1000.0
                                / 1000.0 * 0.62267681 * (mPerson == null ? 0 : mPerson.getWeight()), 1, BigDecimal.ROUND_HALF_UP));
    }


    @Override
    public void onLeftButtonClick(View v) {
        // Back pops this fragment without saving anything.
        mActivity.popFragments();
    }

    @Override
    public void onRightButtonClick(View view) {
        // Reads a single Accounts row, which must exist because its server id is used right after.
        Accounts accounts = new Select().from(Accounts.class).executeSingle();
        mPerson.setGoal(getGoalByCurrentItemIndex(mWheelView.getCurrentItem()));
        mPerson.setAccountId(accounts.getServerId());
        // Any other type sets the goal locally but sends no request.
        if(mCurrentType == Constant.TYPE_NEW_USER){
            mManager.postSubData(Accounts.class, accounts.getServerId(), mPerson).execute();

        } else if(mCurrentType == Constant.TYPE_EDIT_USER){
            mManager.patch(Persons.class, mPerson.getServerId())
                    .update(mPerson.getUpdateJsonObject())
                    .execute();
        }
        // The observer callbacks close this dialog on patch, on exception and on a failed post.
        mActivity.showTheDialog(LoadingDialog.getInstance());
    }

    private void gotoBindPedometerActivity(){
        // Registration path: opens binding marked as coming from registration and finishes the
        // host activity.
        Intent intent = new Intent(mActivity, UserBondActivity.class);
        intent.putExtra(UserBondActivity.EXTRA_TYPE_FROM, UserBondActivity.TYPE_FROM_REGISTER);
        mActivity.startActivity(intent);
        mActivity.finish();
        mActivity.activityAnimLeftOutToRightIn();
    }

    private void gotoMainActivity(){
        Intent intent = new Intent();
        intent.setClass(mActivity, MainActivity.class);
        mActivity.startActivity(intent);
        mActivity.finish();
        mActivity.activityAnimLeftOutToRightIn();
    }
}
