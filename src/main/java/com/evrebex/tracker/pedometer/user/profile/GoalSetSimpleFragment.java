/*
 * Lets the user pick one of three daily step goals and shows, next to each goal, the distance and
 * calories it means for this person. mGoalType holds the current choice, and setGoal highlights
 * the new tile and clears the old one. The right title button fills the goal and the account id
 * into mPerson, posts the person under the single stored account and shows a loading dialog. The
 * result comes back through the DataObserver methods registered in initData. On HTTP 200 the
 * person is saved with its server id and the binding screen opens in registration mode; otherwise
 * an error toast is shown.
 */
package com.evrebex.tracker.pedometer.user.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrebex.android.Data.DataManager;
import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.portal.data.cache.CloudDataManager;
import com.evrebex.portal.data.cache.Exception.CloudDataException;
import com.evrebex.portal.data.cache.data.CloudData;
import com.evrebex.portal.data.cache.data.DataObserver;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.LoadingDialog;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.main.MainActivity;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;
import com.evrebex.tracker.pedometer.user.band.UserBondActivity;

import java.math.BigDecimal;
import java.util.List;

/**
 * 快捷设定目标界面.
 *
 */
public class GoalSetSimpleFragment extends BaseStackFragment implements View.OnClickListener,
        TitleBarView.onLeftButtonClickListener, TitleBarView.onRightButtonClickListener, DataObserver {

    private static final int GOAL_EASY = 6000;
    private static final int GOAL_MEDIUM = 8000;
    private static final int GOAL_HARD = 10000;
    /**
     * Indexes of the choices; getGoalByType maps them to GOAL_EASY, GOAL_MEDIUM and GOAL_HARD.
     */
    private static final int GOAL_TYPE_EASY = 0;
    private static final int GOAL_TYPE_MEDIUM = 1;
    private static final int GOAL_TYPE_HARD = 2;
    /**
     * The same step length is used for every person; it is not read from mPerson.
     */
    private static final int PERSON_STEP_LENGTH = 80;

    private TitleBarView mTitleBarView;
    private LinearLayout mLinearLayoutGoalEasy;
    private LinearLayout mLinearLayoutGoalMedium;
    private LinearLayout mLinearLayoutGoalHard;
    private ImageView mImageViewCheckEasy;
    private ImageView mImageViewCheckMedium;
    private ImageView mImageViewCheckHard;
    private TextView mTextViewEasyGoalDetail;
    private TextView mTextViewMediumGoalDetail;
    private TextView mTextViewHardGoalDetail;

    private CloudDataManager mManager;
    /**
     * -1 means no tile is selected yet, so the first setGoal call has no previous tile to clear.
     */
    private int mGoalType = -1;
    private Persons mPerson;

    /**
     * For the system, which recreates a fragment through this constructor. The host then pushes
     * its first page afresh, so a blank person only lets this view be built.
     */
    public GoalSetSimpleFragment() {
        this(new Persons());
    }

    /**
     * Constructor
     *
     * @param person 需要保存的个人信息
     */
    public GoalSetSimpleFragment(Persons person) {
        mPerson = person;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_set_goal_simple, null);
        // Views must be found before initData, because initData calls setGoal, which changes the
        // tiles.
        findViewAndSetListener(rootView);
        initData();
        return rootView;
    }

    /**
     * 初始化从 XML 中获取的控件并设置监听器
     *
     * @param view Fragment 的 Root View
     */
    private void findViewAndSetListener(View view) {
        mLinearLayoutGoalEasy = (LinearLayout) view.findViewById(R.id.linear_layout_goal_easy);
        mLinearLayoutGoalMedium = (LinearLayout) view.findViewById(R.id.linear_layout_goal_medium);
        mLinearLayoutGoalHard = (LinearLayout) view.findViewById(R.id.linear_layout_goal_hard);
        mImageViewCheckEasy = (ImageView) view.findViewById(R.id.image_view_checked_easy);
        mImageViewCheckMedium = (ImageView) view.findViewById(R.id.image_view_checked_medium);
        mImageViewCheckHard = (ImageView) view.findViewById(R.id.image_view_checked_hard);
        mTitleBarView = (TitleBarView) view.findViewById(R.id.title_bar_set_goal_simple);
        mTextViewEasyGoalDetail = (TextView) view.findViewById(R.id.text_view_goal_easy_detail);
        mTextViewMediumGoalDetail = (TextView) view.findViewById(R.id.text_view_goal_medium_detail);
        mTextViewHardGoalDetail = (TextView) view.findViewById(R.id.text_view_goal_hard_detail);
        // These texts use mPerson's weight, so they are worked out once when the view is built and
        // are not updated later.
        mTextViewEasyGoalDetail.setText(getGoalDetailString(GOAL_EASY));
        mTextViewMediumGoalDetail.setText(getGoalDetailString(GOAL_MEDIUM));
        mTextViewHardGoalDetail.setText(getGoalDetailString(GOAL_HARD));
        mLinearLayoutGoalEasy.setOnClickListener(this);
        mLinearLayoutGoalMedium.setOnClickListener(this);
        mLinearLayoutGoalHard.setOnClickListener(this);
        mTitleBarView.setOnLeftButtonClickListener(this);
        mTitleBarView.setOnRightButtonClickListener(this);
    }

    /**
     * 根据步数获取详细显示信息的String
     *
     * @param goal 步数
     * @return 格式化后的String
     */
    private String getGoalDetailString(int goal) {
        String goalString = String.valueOf(goal);
        String calories = getCalories(goal);
        // getDistance converts cm to km: 8000 steps × 80 cm = 640000 cm = 6400 m = 6.4 km; 6000
        // steps gives 4.8 and 10000 gives 8.0, each rounded half-up to one decimal.
        String distance = getDistance(goal);
        // The format string receives the step count, the calories and the distance, in that order.
        return String.format(mActivity.getString(R.string.text_view_goal_details), goalString, calories, distance);
    }

    /**
     * 初始化数据.
     */
    private void initData() {
        mManager = new DataManager(mActivity.getApplicationContext());
        // Registering for Persons routes the result of the post made in onRightButtonClick to
        // onPost or onException.
        mManager.registerObserver(this, Persons.class);
        mManager.setCompatibleMode(true);

        // The medium goal is preselected each time the view is built.
        setGoal(GOAL_TYPE_MEDIUM);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linear_layout_goal_easy:
                setGoal(GOAL_TYPE_EASY);
                break;
            case R.id.linear_layout_goal_medium:
                setGoal(GOAL_TYPE_MEDIUM);
                break;
            case R.id.linear_layout_goal_hard:
                setGoal(GOAL_TYPE_HARD);
                break;
            default:
                break;
        }
    }

    /**
     * 设定目标.
     *
     * @param goalType 目标类型{@link #GOAL_TYPE_EASY}
     *                 {@link #GOAL_TYPE_MEDIUM}
     *                 {@link #GOAL_TYPE_HARD}
     */
    private void setGoal(int goalType) {
        // Tapping the tile that is already selected changes nothing.
        if (goalType == mGoalType) {
            return;
        }

        // The new tile is marked first and the old one cleared after. Moving from medium to hard
        // shows the hard check, hides the medium check, and sets mGoalType to 2.
        switch (goalType) {
            case GOAL_TYPE_EASY:
                mImageViewCheckEasy.setVisibility(View.VISIBLE);
                mLinearLayoutGoalEasy.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_set_goal_simple_selected));
                break;
            case GOAL_TYPE_MEDIUM:
                mImageViewCheckMedium.setVisibility(View.VISIBLE);
                mLinearLayoutGoalMedium.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_set_goal_simple_selected));
                break;
            case GOAL_TYPE_HARD:
                mImageViewCheckHard.setVisibility(View.VISIBLE);
                mLinearLayoutGoalHard.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_set_goal_simple_selected));
                break;
            default:
                break;
        }

        switch (mGoalType) {
            case GOAL_TYPE_EASY:
                mImageViewCheckEasy.setVisibility(View.INVISIBLE);
                mLinearLayoutGoalEasy.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_set_goal_simple_normal));
                break;
            case GOAL_TYPE_MEDIUM:
                mImageViewCheckMedium.setVisibility(View.INVISIBLE);
                mLinearLayoutGoalMedium.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_set_goal_simple_normal));
                break;
            case GOAL_TYPE_HARD:
                mImageViewCheckHard.setVisibility(View.INVISIBLE);
                mLinearLayoutGoalHard.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_set_goal_simple_normal));
                break;
            default:
                break;
        }
        mGoalType = goalType;
    }

    @Override
    public void onLeftButtonClick(View view) {
        mActivity.popFragments();
    }

    @Override
    public void onRightButtonClick(View view) {
        // The stored account supplies a server id, used both as the person's account id and as the
        // parent id of the post.
        Accounts accounts = new Select().from(Accounts.class).executeSingle();
        mPerson.setGoal(getGoalByType(mGoalType));
        mPerson.setAccountId(accounts.getServerId());

        // The request runs in the background; the dialog stays up until onPost or onException
        // handles the answer.
        mManager.postSubData(Accounts.class, accounts.getServerId(), mPerson).execute();
        mActivity.showTheDialog(LoadingDialog.getInstance());
    }

    /**
     * 通过目标类型返回具体的值
     *
     * @param goalType 目标类型{@link #GOAL_TYPE_EASY}
     *                 {@link #GOAL_TYPE_MEDIUM}
     *                 {@link #GOAL_TYPE_HARD}
     * @return 目标的具体值
     */
    private int getGoalByType(int goalType) {
        // Any type other than the three known ones gives a goal of 0.
        int goal = 0;
        switch (goalType) {
            case GOAL_TYPE_EASY:
                goal = GOAL_EASY;
                break;
            case GOAL_TYPE_MEDIUM:
                goal = GOAL_MEDIUM;
                break;
            case GOAL_TYPE_HARD:
                goal = GOAL_HARD;
                break;
            default:
                break;
        }
        return goal;
    }

    /**
     * 根据步数获取行走距离String
     *
     * @param goal 步数
     * @return 距离
     */
    private String getDistance(int goal) {
        // 步长单位为厘米，换算成公里
        return String.valueOf(Utils.getDecimalDouble(
                goal * (double) PERSON_STEP_LENGTH / 100.0 / 1000.0, 1, BigDecimal.ROUND_HALF_UP));
    }

    /**
     * 根据步数获取热量String
     *
     * @param goal 步数
     * @return 热量
     */
    private String getCalories(int goal) {
        // goal × 80 is int arithmetic; the largest goal gives 10000 × 80 = 800000, which fits in
        // an int. Weight is in grams: 8000 steps and 60000 g give 0.0064 × 0.62267681 × 60000 ≈
        // 239.1 before Utils.getDecimalDouble.
        return String.valueOf(Utils.getDecimalDouble(
                goal * PERSON_STEP_LENGTH / 100.0 / 1000.0 / 1000.0 * 0.62267681 * mPerson.getWeight(), 1, BigDecimal.ROUND_HALF_UP));
    }

    @Override
    public void onGet(int httpCode, List list) {

    }

    @Override
    public void onPost(int httpCode, CloudData cloudData) {
        // Only HTTP 200 saves the person and moves on; any other closes the dialog and says so.
        if (httpCode == 200) {
            // The server id from the response is copied into the local person before saving, so
            // the local row refers to the server record.
            mPerson.setServerId(((Persons) cloudData).getServerId());
            mPerson.save();
            gotoBindPedometerActivity();
        } else {
            mActivity.dismissTheDialog(LoadingDialog.getInstance());
            PromptUtil.showToast(mActivity, R.string.network_error);
        }
    }

    @Override
    public void onDelete(int httpCode) {

    }


    @Override
    public void onPatch(int httpCode) {

    }

    @Override
    public void onException(CloudDataException e) {
        // When the activity is already finishing, no dialog is dismissed and no toast is shown.
        if (!mActivity.isFinishing()) {
            mActivity.dismissTheDialog(LoadingDialog.getInstance());
            PromptUtil.showToast(mActivity, R.string.network_error);
        }
    }

    /**
     * 跳转到绑定计步器界面.
     */
    private void gotoBindPedometerActivity() {
        Intent intent = new Intent(mActivity, UserBondActivity.class);
        // Registration mode makes SearchBandFragment hide its back button and send back navigation
        // to MainActivity.
        intent.putExtra(UserBondActivity.EXTRA_TYPE_FROM,UserBondActivity.TYPE_FROM_REGISTER);
        mActivity.startActivity(intent);
        // Finishing here means pressing back on the binding screen does not return to goal
        // setting.
        mActivity.finish();
        mActivity.activityAnimLeftOutToRightIn();
    }

    /**
     * 跳转到Main
     */
    private void gotoMainActivity() {
        Intent intent = new Intent();
        intent.setClass(mActivity, MainActivity.class);
        mActivity.startActivity(intent);
        mActivity.finish();
        mActivity.activityAnimLeftOutToRightIn();
    }

}
