/*
 * Lets the user pick distance (km or miles) and weight (kg or pounds) units stored in a single
 * Unit row. initViewWithUnit reads that row and checks the matching radio buttons. Each check
 * change recolours its pair of buttons and edits the in-memory Unit. Nothing reaches the database
 * until the right title button calls save and pops the screen. The left button pops without
 * saving, and the edited object is dropped, since each view build reads the row anew.
 */
package com.evrebex.tracker.pedometer.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.database.DistanceUnit;
import com.evrebex.tracker.pedometer.database.Unit;
import com.evrebex.tracker.pedometer.database.WeightUnit;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

/**********************************************************************
 * 文 件 名: SettingUnitFragment .java
 * 描    述: 设置单位的Fragment类，用于展示单位切换的界面，并对用户的切换作出响应
 **********************************************************************/
public class SettingUnitFragment extends BaseStackFragment implements TitleBarView.onLeftButtonClickListener,
        TitleBarView.onRightButtonClickListener, RadioGroup.OnCheckedChangeListener {
    //标题栏
    private TitleBarView mTitleBarUnit;

    //重量单位
    private RadioGroup mRadioGroupUnitWeight;
    //距离单位
    private RadioGroup mRadioGroupUnitDistance;

    //公里，千克
    private RadioButton mRadioButtonKm;
    private RadioButton mRadioButtonKg;

    //英里，磅
    private RadioButton mRadioButtonMi;
    private RadioButton mRadioButtonLbs;

    /**
     * The Unit row loaded by initViewWithUnit; onCheckedChanged changes it in place and
     * onRightButtonClick persists it.
     */
    private Unit mUnit;

    /**********************************************************************
     * 名    称: onCreateView
     * 功    能: 绘制界面的方法
     * 参    数: LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
     * 返    回: View
     **********************************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_unit, null);
        mTitleBarUnit = (TitleBarView) view.findViewById(R.id.title_bar_unit_settings);
        mTitleBarUnit.setOnLeftButtonClickListener(this);
        // The left button pops without saving; the right button saves mUnit and then pops.
        mTitleBarUnit.setOnRightButtonClickListener(this);

        //初始化控件
        mRadioGroupUnitWeight = (RadioGroup) view.findViewById(R.id.radio_group_unit_weight);
        mRadioGroupUnitDistance = (RadioGroup) view.findViewById(R.id.radio_group_unit_distance);

        // Both buttons of each group are kept so onCheckedChanged can compare ids and recolour the
        // button that is not chosen.
        mRadioButtonMi = (RadioButton) view.findViewById(R.id.radio_button_unit_mi);
        mRadioButtonKm = (RadioButton) view.findViewById(R.id.radio_button_unit_km);
        mRadioButtonKg = (RadioButton) view.findViewById(R.id.radio_button_unit_kg);
        mRadioButtonLbs = (RadioButton) view.findViewById(R.id.radio_button_unit_lbs);

        // Listeners are set before initViewWithUnit: its setChecked calls fire onCheckedChanged
        // whenever they change the checked button. That paints the selected button white and the
        // other in the sub-text colour, and writes the same units back into mUnit. Registering
        // afterwards would leave the starting colours unset.
        mRadioGroupUnitDistance.setOnCheckedChangeListener(this);
        mRadioGroupUnitWeight.setOnCheckedChangeListener(this);
        initViewWithUnit();
        return view;
    }//end of onCreateView()方法

    /**********************************************************************
     * 名    称: initViewWithUnit
     * 功    能: 初始化控件
     * 参    数: null
     * 返    回: null
     **********************************************************************/
    private void initViewWithUnit() {
        //直接在数据库中获取
        mUnit = new Select().from(Unit.class).executeSingle();
        //重量单位
        WeightUnit weightUnit = mUnit.getEnumWeightUnit();
        // Any weight unit other than Kg, null included, checks pounds; for example, a stored LBS
        // value checks mRadioButtonLbs.
        if (weightUnit == WeightUnit.Kg) {
            mRadioButtonKg.setChecked(true);
        } else {
            mRadioButtonLbs.setChecked(true);
        }
        //距离单位
        DistanceUnit distanceUnit = mUnit.getEnumDistanceUnit();
        // Likewise, any distance unit other than KM selects miles.
        if (distanceUnit == DistanceUnit.KM) {
            mRadioButtonKm.setChecked(true);
        } else {
            mRadioButtonMi.setChecked(true);
        }
    }//end of initViewWithUnit()方法

    /**********************************************************************
     * 名    称: onLeftButtonClick
     * 功    能: 回退的按钮
     * 参    数: View view
     * 返    回: null
     **********************************************************************/
    @Override
    public void onLeftButtonClick(View view) {
        //直接返回
        mActivity.popFragments();
    }

    /**********************************************************************
     * 名    称: onCheckedChanged
     * 功    能: 创建监听事件
     * 参    数: RadioGroup group, int checkedId
     * 返    回: null
     **********************************************************************/
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The group id picks which unit field changes; checkedId then picks the value.
        switch (group.getId()) {
            case R.id.radio_group_unit_distance: {
                // Only the miles button means MI; any other id, including -1 when the group is
                // cleared, falls to KM.
                if (checkedId == mRadioButtonMi.getId()) {
                    mRadioButtonMi.setTextColor(getResources().getColor(R.color.color_white));
                    mRadioButtonKm.setTextColor(getResources().getColor(R.color.sub_text_color));
                    //转为英里
                    mUnit.setEnumDistanceUnit(DistanceUnit.MI);
                } else {
                    mRadioButtonMi.setTextColor(getResources().getColor(R.color.sub_text_color));
                    mRadioButtonKm.setTextColor(getResources().getColor(R.color.color_white));
                    mUnit.setEnumDistanceUnit(DistanceUnit.KM);
                }
                break;
            }
            case R.id.radio_group_unit_weight: {
                // Weight mirrors distance: only the kg id means Kg and every other id means LBS.
                // The chosen button is drawn white while the other uses the sub-text colour.
                if (checkedId == mRadioButtonKg.getId()) {
                    mRadioButtonKg.setTextColor(getResources().getColor(R.color.color_white));
                    mRadioButtonLbs.setTextColor(getResources().getColor(R.color.sub_text_color));
                    mUnit.setEnumWeightUnit(WeightUnit.Kg);
                } else {
                    mRadioButtonLbs.setTextColor(getResources().getColor(R.color.color_white));
                    mRadioButtonKg.setTextColor(getResources().getColor(R.color.sub_text_color));
                    mUnit.setEnumWeightUnit(WeightUnit.LBS);
                }
                break;
            }
            // Only the two groups registered in onCreateView call this method, so other ids are
            // ignored.
            default: {
                break;
            }
        }
    }//end of onCheckedChanged()方法

    /**********************************************************************
     * 名    称: onRightButtonClick
     * 功    能: 设置右按钮的点击事件
     * 参    数: View view
     * 返    回: null
     **********************************************************************/
    @Override
    public void onRightButtonClick(View view) {
        //修改单位
        mUnit.save();
        //返回界面
        mActivity.popFragments();
    }//end of onRightButtonClick()方法
}
