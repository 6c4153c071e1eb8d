/*
 * Builds the system settings screen and routes its taps. onCreateView inflates the layout and
 * fills the person row from the stored person record. It fills the pedometer row from BLE support
 * and the bound device name. Every row and the logout button go to onClick, which pushes the
 * matching sub-screen onto the host activity's fragment stack. Logout only opens a confirmation
 * dialog; its right button runs gotoLoginActivity, which disconnects the gateway, clears the sync
 * flag and activity tasks, deletes the stored person, keeps the account name in preferences,
 * deletes the account row and starts the entrance screen.
 */
package com.evrebex.tracker.pedometer.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.common.AlertDialog;
import com.evrebex.tracker.pedometer.common.PedometerApplication;
import com.evrebex.tracker.pedometer.common.SharedPreferencesManager;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.main.MainActivity;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;
import com.evrebex.tracker.pedometer.user.account.UserEntranceActivity;
import com.evrebex.tracker.pedometer.user.profile.UserEditFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

/**********************************************************************
 * 文 件 名: SettingSystemFragment .java
 * 描    述: 系统设置界面的类，用于展示系统设置
 **********************************************************************/
public class SettingSystemFragment extends BaseStackFragment implements View.OnClickListener, TitleBarView.onLeftButtonClickListener {
    //系统设置的标题
    private TitleBarView mTitleBarView;
    //计步器信息信息的布局类型
    private RelativeLayout mRelativePedometerInfo;
    //个人信息的布局类型
    private RelativeLayout mRelativePersonInfo;
    //个人图像
    private ImageView mImageViewPersonProfile;
    //个人昵称
    private TextView mTextViewPersonName;
    //计步器信息
    private TextView mTextViewPedometerInfo;
    //关于我们
    private SettingTextView mSettingAbout;

    /**
     * Set from the database each time the view is built; only setPersonInfoView reads it.
     */
    private Persons mPerson;
    //智能建议提示
    private SettingTextView mSettingIntroduction;
    //系统设置之单位切换
    private SettingTextView mSettingUnit;
    //退出登陆的按钮
    private Button mButtonLogout;
    //警告窗
    private AlertDialog mAlertDialog;

    /**********************************************************************
     * 名    称: onCreateView
     * 功    能: 创建系统设置的Fragment
     * 参    数: LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
     * 返    回: View
     **********************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout_ attributes are not applied against the
        // container; the returned view is attached by the fragment manager.
        View view = inflater.inflate(R.layout.fragment_system_setting, null);
        mTitleBarView = (TitleBarView) view.findViewById(R.id.title_bar_setting);
        // The back arrow calls onLeftButtonClick, which pops this fragment off the host activity's
        // stack.
        mTitleBarView.setOnLeftButtonClickListener(this);
        //个人信息的界面
        setPersonInfoView(view);
        //计步器信息显示界面
        setPedometerInfoView(view);
        //智能提示
        mSettingIntroduction = (SettingTextView) view.findViewById(R.id.setting_introduction);
        // Every clickable row here shares this fragment as its listener, and onClick tells them
        // apart by view id, so each id must match a case there.
        mSettingIntroduction.setOnClickListener(this);
        //关于我们
        mSettingAbout = (SettingTextView) view.findViewById(R.id.setting_about);
        //单位切换
        mSettingUnit = (SettingTextView) view.findViewById(R.id.setting_unit);
        mSettingAbout.setOnClickListener(this);
        mSettingUnit.setOnClickListener(this);
        //退出登录的按钮
        mButtonLogout = (Button) view.findViewById(R.id.button_setting_logout);
        // The button does not log out directly: onClick shows mAlertDialog, and only the dialog's
        // right button runs the logout steps.
        mButtonLogout.setOnClickListener(this);
        //得到对话框单例类
        mAlertDialog = AlertDialog.getInstance(getResources().getString(R.string.button_logout),
                getResources().getString(R.string.dialog_content_logout_tips));
        //退出操作监听事件
        mAlertDialog.setOnAlertDialogListener(new AlertDialog.OnAlertDialogClickListener() {
            // The left button cancels: the dialog closes and nothing else changes.
            @Override
            public void onLeftButtonClick(DialogFragment dialogFragment) {
                dialogFragment.dismiss();
            }

            @Override
            public void onRightButtonClick(DialogFragment dialogFragment) {
                // The dialog is dismissed before gotoLoginActivity starts the entrance activity
                // and clears the stored account.
                dialogFragment.dismiss();
                gotoLoginActivity();
            }
        });
        return view;
    }//end of onCreateView()方法

    /**********************************************************************
     * 名    称: setPedometerInfoView
     * 功    能: 显示计步器信息的界面
     * 参    数: View view
     * 返    回: null
     **********************************************************************/
    private void setPedometerInfoView(View view) {
        mRelativePedometerInfo = (RelativeLayout) view.findViewById(R.id.relative_setting_pedometer);
        //点击事件
        mRelativePedometerInfo.setOnClickListener(this);
        // The status text has three outcomes: no BLE support, BLE with a bound device, or BLE with
        // none. Any name that is not exactly the empty string counts as bound, and null also
        // counts as bound, since equals on a literal returns false for null.
        mTextViewPedometerInfo = (TextView) view.findViewById(R.id.text_view_pedometer_info);
        //判断设备是否支持蓝牙
        if (Utils.isBleSupported(mActivity.getApplicationContext())) {
            //如果支持蓝牙，判断设备是否绑定了计步器
            if (!"".equals(DatabaseHelper.getInstance().getBindDeviceName())) {
                //显示设备已经绑定
                mTextViewPedometerInfo.setText(R.string.text_view_device_binded);
            } else {
                //显示设备未绑定
                mTextViewPedometerInfo.setText(R.string.text_view_device_unbinded);
            }
        } else {
            //显示设备不支持蓝牙，并且布局不可以被点
            mTextViewPedometerInfo.setText(R.string.text_view_not_support_ble);
            // This must follow setOnClickListener above: registering a click listener makes a view
            // clickable, so reversing the order would leave the row tappable on devices without
            // BLE.
            mRelativePedometerInfo.setClickable(false);
        }
    }//end of setPedometerInfoView()方法

    /**********************************************************************
     * 名    称: setPersonInfoView
     * 功    能: 设置个人信息界面
     * 参    数: View view
     * 返    回: null
     **********************************************************************/
    private void setPersonInfoView(View view) {
        mRelativePersonInfo = (RelativeLayout) view.findViewById(R.id.relative_setting_person);
        //点击进入个人信息界面
        mRelativePersonInfo.setOnClickListener(this);
        mImageViewPersonProfile = (ImageView) view.findViewById(R.id.image_view_person_image);
        mTextViewPersonName = (TextView) view.findViewById(R.id.text_view_person_name);
        // Only a non-null person fills the row; with null, no image is requested and the nickname
        // text is left as the layout sets it.
        mPerson = DatabaseHelper.getInstance().getPersonFromDataBase();
        if(mPerson != null){
            // Universal Image Loader must be configured before displayImage is called, so the
            // application's init helper runs first on every build of this view.
            PedometerApplication.initImageLoader(mActivity.getApplicationContext());
            ImageLoader.getInstance().displayImage(mPerson.getPhotoUrl(), mImageViewPersonProfile);
            mTextViewPersonName.setText(Utils.formatString(mPerson.getNickName()));
        }
    }//end of setPersonInfoView()方法

    /**
     * Each case opens one destination, and ids not listed fall to default and are ignored. Each
     * tap builds a new fragment instance, so opening a row twice creates a fresh screen each time.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relative_setting_person: {
                //点击进入个人信息修改的界面
                mActivity.pushFragments(new UserEditFragment(UserEditFragment.TYPE_EDIT_USER, null), true);
                break;
            }
            case R.id.relative_setting_pedometer: {
                //点击进入计步器信息界面
                mActivity.pushFragments(new SettingPedometerFragment(), true);
                break;
            }
            case R.id.setting_unit: {
                //点击进入单位切换界面
                mActivity.pushFragments(new SettingUnitFragment(), true);
                break;
            }
            case R.id.setting_about: {
                //点击进入“关于我们”界面
                mActivity.pushFragments(new SettingAboutFragment(), true);
                break;
            }
            case R.id.setting_introduction: {
                //点击进入“智能建议”界面
                mActivity.pushFragments(new IntroductionFragment(), true);
                break;
            }
            case R.id.button_setting_logout: {
                //退出登录
                mAlertDialog.show(getFragmentManager(), "");
                break;
            }
            default: {
                break;
            }
        }
    }//end of onClick()

    /**********************************************************************
     * 名    称: gotoLoginActivity
     * 功    能: 退出登录到选择界面
     * 参    数: null
     * 返    回: 　null
     **********************************************************************/
    private void gotoLoginActivity() {
        //断开已经连接的蓝牙
        GatewayProxy.getInstance().disconnect();
        //设置没有同步数据
        MainActivity.setHasSyncData(false);
        //清理应用栈中的任务
        ((PedometerApplication) getActivity().getApplication()).clearActivityTask();
        //清除数据库中的个人信息
        DatabaseHelper.getInstance().deleteDatabasePerson();
        //保存用户邮箱并删除账户信息
        Accounts accounts = new Select().from(Accounts.class).executeSingle();
        // This expects an Accounts row to exist. The account name is saved to preferences before
        // delete() removes the row, so the name outlives the deleted record.
        SharedPreferencesManager.getInstance(mActivity.getApplicationContext()).saveUserEmail(accounts.getAccountName());
        accounts.delete();
        //跳转到登录界面
        Intent intent = new Intent(mActivity.getApplicationContext(), UserEntranceActivity.class);
        //清除其上的界面，并在新的任务栈中启动
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }//end of gotoLoginActivity()方法

    /**********************************************************************
     * 名    称: onLeftButtonClick
     * 功    能: 点击左边的按钮
     * 参    数: 　View view
     * 返    回: 　null
     **********************************************************************/
    @Override
    public void onLeftButtonClick(View view) {
        // Closes the settings screen by popping it from the host activity's fragment stack.
        mActivity.popFragments();
    }
}
