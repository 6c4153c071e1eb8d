/*
 * Lets a user create or edit their profile: name, photo, gender, birth date, height and weight.
 * onCreateView builds the form, reads the unit setting and fills the fields from the stored person
 * or from defaults. The date, height and weight popup pickers write straight into the shared
 * mPerson and into the matching display rows. A new user continues to the goal page after a local
 * save. An existing user's changes go out as a cloud patch; its result arrives in onPatch, which
 * saves locally, sends the person to a connected device and opens MainActivity. Photo results in
 * onActivityResult are written to a temp file and uploaded, and the returned URL is set on the
 * person.
 */
package com.evrebex.tracker.pedometer.user.profile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrebex.android.Data.DataManager;
import com.evrebex.android.Data.Files.DataUploader;
import com.evrebex.android.Utils.Log;
import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.portal.data.app.cloud.domain.CloudFiles;
import com.evrebex.portal.data.cache.CloudDataManager;
import com.evrebex.portal.data.cache.Exception.CloudDataException;
import com.evrebex.portal.data.cache.data.DataObserver;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.datahandler.PedometerCommandFactory;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.common.LoadingDialog;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.common.PedometerApplication;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.database.Unit;
import com.evrebex.tracker.pedometer.database.WeightUnit;
import com.evrebex.tracker.pedometer.main.MainActivity;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;
import com.evrebex.tracker.pedometer.wheel.DatePickerWindow;
import com.evrebex.tracker.pedometer.wheel.UserInfoPickerWindow;
import com.evrebex.tracker.pedometer.wheel.UserWeightPickerWindow;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class UserEditFragment extends BaseStackFragment implements View.OnClickListener, DataObserver<Persons> {

    private static final String TAG = LogUtils.makeLogTag(UserEditFragment.class);
    public static final int TYPE_EDIT_USER = 65536;
    public static final int TYPE_NEW_USER = 65537;
    /**
     * Starts as the type passed to the constructor and decides the title bar buttons.
     * initViewWithPersonInfo then resets it from whether a stored person exists, and onBackPressed
     * reads that later value.
     */
    private int mCurrentType;

    /**
     * Same pattern as the birth date strings held by the person and the defaults below, so a
     * stored date parses back into the date picker.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The three picker root views are inflated once per view creation and reused by every new
     * popup window built on them in onClick.
     */
    private View mPickerRootView;
    private View mDatePickerRootView;
    private View mWeightPickerRootView;
    private TextView mWeightPickerTextTitle;
    private TitleBarView mTitleBarView;
    private ImageView mImageViewPersonProfile;
    private EditText mEditTextPersonName;
    private PersonInfoView mPersonInfoViewGender;
    private PersonInfoView mPersonInfoViewBirthday;
    private PersonInfoView mPersonInfoViewWeight;
    private PersonInfoView mPersonInfoViewHeight;
    private DatePickerWindow mDatePickerWindow;
    private UserInfoPickerWindow mUserInfoPickerWindow;
    private UserWeightPickerWindow mUserWeightPickerWindow;
    /**
     * First Unit row, read in onCreateView; every weight display and conversion in this fragment
     * depends on whether it is kg or lb.
     */
    private Unit mUnit;
    /**
     * Request code passed to the crop activity and matched again in onActivityResult.
     */
    private static final int REQUEST_PIC_CROP = 123;

    /**
     * Profile being built or edited. It holds either the stored database record or a new object,
     * and the picker callbacks and save paths all write into it.
     */
    private Persons mPerson;
    private InputMethodManager mInputMethodManager;

    /**
     * Its patch results come back through this fragment's DataObserver callbacks, above all
     * onPatch.
     */
    private CloudDataManager mManager;

    /**
     * For the system, which recreates a fragment through this constructor. The host then pushes
     * its first page afresh, so the host's default type and a blank person only let this view be
     * built.
     */
    public UserEditFragment() {
        this(TYPE_EDIT_USER, null);
    }

    /**
     * At construction no person has been assigned yet, so this always creates a new Persons that
     * carries the given name; onCreateView may later replace it with the stored record.
     */
    public UserEditFragment(int type, String name){

        mCurrentType = type;
        if(mPerson == null){

            mPerson = new Persons();
            mPerson.setNickName(name);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent and returned as the fragment's view.
        View view = inflater.inflate(R.layout.fragment_user_profile, null);

        mTitleBarView = (TitleBarView) view.findViewById(R.id.title_bar_person_info);

        // The picker layouts are inflated separately because they become the content of popup
        // windows rather than part of this screen.
        mPickerRootView = LayoutInflater.from(mActivity).inflate(R.layout.layout_picker_view, null);

        mDatePickerRootView = LayoutInflater.from(mActivity).inflate(R.layout.layout_date_picker, null);

        mWeightPickerRootView = LayoutInflater.from(mActivity).inflate(R.layout.layout_weight_picker_view, null);

        mWeightPickerTextTitle = (TextView) mWeightPickerRootView.findViewById(R.id.text_view_picker_title);

        mImageViewPersonProfile = (ImageView) view.findViewById(R.id.image_view_person_profile);
        mImageViewPersonProfile.setOnClickListener(this);

        mEditTextPersonName = (EditText) view.findViewById(R.id.edit_text_person_name);

        mPersonInfoViewGender = (PersonInfoView) view.findViewById(R.id.person_info_gender);
        mPersonInfoViewGender.setOnClickListener(this);

        mPersonInfoViewBirthday = (PersonInfoView) view.findViewById(R.id.person_info_birthday);
        mPersonInfoViewBirthday.setOnClickListener(this);

        mPersonInfoViewWeight = (PersonInfoView) view.findViewById(R.id.person_info_weight);
        mPersonInfoViewWeight.setOnClickListener(this);

        mPersonInfoViewHeight = (PersonInfoView) view.findViewById(R.id.person_info_height);
        mPersonInfoViewHeight.setOnClickListener(this);

        // The title bar follows the type given at construction, because initViewWithPersonInfo may
        // change mCurrentType only afterwards. Edit mode goes back or saves to the cloud. New-user
        // mode hides the back button and moves on to the goal page.
        if( mCurrentType == TYPE_EDIT_USER ){

            mTitleBarView.setOnLeftButtonClickListener(new TitleBarView.onLeftButtonClickListener() {
                @Override
                public void onLeftButtonClick(View view) {
                    dismissSoftKeyboard();
                    mActivity.popFragments();
                }
            });
            mTitleBarView.getRightButton().setText(R.string.button_done);
            mTitleBarView.setOnRightButtonClickListener(new TitleBarView.onRightButtonClickListener() {
                @Override
                public void onRightButtonClick(View view) {
                    saveAndBack();
                }
            });
        } else {
            mTitleBarView.setLeftButtonVisible(View.INVISIBLE);
            mTitleBarView.getRightButton().setText(R.string.button_next_step);
            mTitleBarView.setOnRightButtonClickListener(new TitleBarView.onRightButtonClickListener() {
                @Override
                public void onRightButtonClick(View view) {
                    gotoSetGoalFragment();
                }
            });
        }

        mInputMethodManager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // This must run before initViewWithPersonInfo, which uses mUnit to convert the stored
        // weight for display.
        mUnit = new Select().from(Unit.class).executeSingle();
        WeightUnit weightUnit = mUnit.getEnumWeightUnit();
        if(weightUnit == WeightUnit.Kg){
            mWeightPickerTextTitle.setText(R.string.title_picker_weight_kg);
            mPersonInfoViewWeight.getTextViewTitle().setText(R.string.title_picker_weight_kg);
        } else {
            mWeightPickerTextTitle.setText(R.string.title_picker_weight_lb);
            mPersonInfoViewWeight.getTextViewTitle().setText(R.string.title_picker_weight_lb);
        }

        initViewWithPersonInfo();

        // Registering for Persons lets the patch sent in saveAndBack report back through onPatch
        // or onException.
        mManager = new DataManager(mActivity.getApplicationContext());
        mManager.registerObserver(this, Persons.class);
        mManager.setCompatibleMode(true);

        return view;
    }


    /**
     * Fills the form from the stored person, or from mPerson when none is stored. Height is held
     * in tenths of a centimetre and weight in grams: 1700 shows as 170, and 60000 becomes 60.0
     * before the unit conversion and rounding to one decimal.
     */
    private void initViewWithPersonInfo() {

        Persons persons = DatabaseHelper.getInstance().getPersonFromDataBase();

        if(persons != null){
            // A stored record replaces the object built in the constructor, so saves and picker
            // edits go to that record.
            mPerson = persons;
            mCurrentType = UserEditFragment.TYPE_EDIT_USER;
            mEditTextPersonName.setText(persons.getNickName());
            ImageLoader.getInstance().displayImage(persons.getPhotoUrl(), mImageViewPersonProfile);
            mPersonInfoViewBirthday.getTextViewDetail().setText(mPerson.getBirthDate());
            mPersonInfoViewHeight.getTextViewDetail().setText(mPerson.getHeight()/10 + "");
            double weight = mUnit.getWeightValue(mPerson.getWeight()/1000.0);
            mPersonInfoViewWeight.getTextViewDetail().setText(Utils.keepDecimal(weight, 1, BigDecimal.ROUND_HALF_UP) + "");
            mPersonInfoViewGender.setGender(mPerson.getGender());
        } else {

            mCurrentType = UserEditFragment.TYPE_NEW_USER;
            // Back from the quick-goal page keeps what was entered; only a fresh person gets the defaults.
            if (mPerson.getBirthDate().equals("")) {
                initPerson(mPerson);
            }
            mEditTextPersonName.setText(mPerson.getNickName());

            mPersonInfoViewGender.setGender(mPerson.getGender());
            mPersonInfoViewBirthday.getTextViewDetail().setText(mPerson.getBirthDate());
            mPersonInfoViewHeight.getTextViewDetail().setText(mPerson.getHeight()/10 + "");
            mPersonInfoViewWeight.getTextViewDetail().setText(
                    Utils.keepDecimal(mUnit.getWeightValue(mPerson.getWeight()/1000.0), 1, BigDecimal.ROUND_HALF_UP) + "");
        }

        // Puts the cursor after the last character of the prefilled name.
        mEditTextPersonName.setSelection(mEditTextPersonName.getText().length());
    }

    /**
     * New-user path. The name must be non-empty and at most 20 characters; only name and gender
     * are read from views here, because the pickers have already written birth date, height and
     * weight into mPerson.
     */
    private void gotoSetGoalFragment(){

        dismissSoftKeyboard();
        if( Utils.isEmptyString(mEditTextPersonName.getText().toString())){
            PromptUtil.showToast(mActivity, R.string.toast_error_empty_person_name);
        } else {
            if(mEditTextPersonName.getText().length() > 20){

                PromptUtil.showToast(mActivity, R.string.toast_user_name_length_incorrect);
            } else {
                mPerson.setNickName(mEditTextPersonName.getText().toString());
                mPerson.setGender(mPersonInfoViewGender.getGender());
                // Saved locally before the goal page receives the same object.
                mPerson.save();
                mActivity.pushFragments(new GoalSetSimpleFragment(mPerson), true);
            }
        }
    }

    /**
     * Edit path. It uses the same name checks as gotoSetGoalFragment but sends the changes as a
     * patch on the person's server id instead of saving locally.
     */
    private void saveAndBack(){

        dismissSoftKeyboard();
        if( Utils.isEmptyString(mEditTextPersonName.getText().toString())){
            PromptUtil.showToast(mActivity, R.string.toast_error_empty_person_name);
        } else {
            if(mEditTextPersonName.getText().length() > 20){

                PromptUtil.showToast(mActivity, R.string.toast_user_name_length_incorrect);
            } else {
                mPerson.setNickName(mEditTextPersonName.getText().toString());
                mPerson.setGender(mPersonInfoViewGender.getGender());
                mManager.patch(Persons.class, mPerson.getServerId()).update(mPerson.getUpdateJsonObject()).execute();
                // The loading dialog stays up until onPatch or onException dismisses it.
                mActivity.showTheDialog(LoadingDialog.getInstance());
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch( v.getId() ){

            case R.id.image_view_person_profile:

                ChoosePortraitDialog choosePortraitDialog = ChoosePortraitDialog.getInstance();
                choosePortraitDialog.show(mActivity.getSupportFragmentManager(), "dialog");
                break;
            case R.id.person_info_birthday:

                // Starts the picker on the person's birth date. It falls back to 1985-01-01 when
                // none is set, and to today when the stored string does not parse.
                Date date;
                try {
                    if(mPerson == null){
                        date = mSimpleDateFormat.parse("1985-01-01");
                    } else {
                        if(mPerson.getBirthDate().equals("")){
                            date = mSimpleDateFormat.parse("1985-01-01");
                        } else {
                            date = mSimpleDateFormat.parse(mPerson.getBirthDate());
                        }
                    }
                } catch (ParseException e) {
                    date = new Date();
                }
                mDatePickerWindow = new DatePickerWindow(mActivity, date, mDatePickerRootView);
                setDatePickerWindow();
                break;

            case R.id.person_info_weight:

                // Integer and decimal parts of the displayed weight, offset by the picker minimum
                String[] weight = mPersonInfoViewWeight.getTextViewDetail().getText().toString().split("\\.");
                // The text must be digits, a dot and digits, or the split index or the parse
                // throws. In kg, "60.0" gives integerIndex 50 and decimalIndex 0 on a 10 to 300
                // wheel. In lb, "132.3" gives 110 and 3 on a 22 to 661 wheel.
                if(mUnit.getEnumWeightUnit() == WeightUnit.Kg){
                    int integerIndex = Integer.valueOf(weight[0]) - 10;
                    int decimalIndex = Integer.valueOf(weight[1]);
                    mUserWeightPickerWindow = new UserWeightPickerWindow(10, 300, integerIndex, decimalIndex, mWeightPickerRootView);

                } else {
                    int integerIndex = Integer.valueOf(weight[0]) - 22;
                    int decimalIndex = Integer.valueOf(weight[1]);
                    mUserWeightPickerWindow = new UserWeightPickerWindow(22, 661, integerIndex, decimalIndex, mWeightPickerRootView);
                }
                setUserWeightPickerWindow();
                break;

            case R.id.person_info_height:

                // The wheel runs from 60 to 250 cm, so the index is centimetres minus 60. The
                // default 110 points at 170 cm, and a stored 1755 gives 175 - 60 = 115.
                int heightIndex = 110;
                if( mPerson != null){
                     if( mPerson.getHeight() == 0){
                         heightIndex = 110;
                     } else {
                         heightIndex = (mPerson.getHeight()/10) - 60;
                     }
                } else {
                    heightIndex = 110;
                }

                mUserInfoPickerWindow =
                        new UserInfoPickerWindow(R.string.title_picker_height, UserInfoPickerWindow.PICKER_TYPE_NUMBER, 60, 250, new String[]{},
                                heightIndex, mPickerRootView);
                setUserInfoPickerWindow(R.id.person_info_height);
                break;

            default:
                break;

        }
    }

    private void setDatePickerWindow() {

        // Rejects any date after the current moment with a toast and leaves both the row and the
        // person unchanged.
        mDatePickerWindow.setOnDatePickListener(new onDatePickListener() {

            @Override
            public void onDatePickFinish(Date date, String dateString) {
                if( date.after(Calendar.getInstance().getTime())){
                    PromptUtil.showToast(mActivity, R.string.toast_time_error);
                } else {

                    mPersonInfoViewBirthday.getTextViewDetail().setText(dateString);
                    mPerson.setBirthDate(dateString);
                }
            }
        });

        mDatePickerWindow.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
        // On dismiss the listener and field are cleared, so each tap on the birthday row builds a
        // fresh window.
        mDatePickerWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                mDatePickerWindow.dismiss();
                mDatePickerWindow.setOnDatePickListener(null);
                mDatePickerWindow = null;
            }
        });
    }

    private void setUserInfoPickerWindow(final int viewId) {

        mUserInfoPickerWindow.setOnDataPickerListener(new onUserInfoPickListener() {
            @Override
            public void onDataPickFinish(int value, double decimal) {

                // Only height uses this picker. The chosen centimetres are shown as is and stored
                // times ten, so 172 becomes 1720.
                switch (viewId) {
                    case R.id.person_info_height:
                        mPersonInfoViewHeight.getTextViewDetail().setText(value + "");
                        mPerson.setHeight(value*10);
                        break;
                }
            }
        });

        mUserInfoPickerWindow.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
        mUserInfoPickerWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                mUserInfoPickerWindow.dismiss();
                mUserInfoPickerWindow.setOnDataPickerListener(null);
                mUserInfoPickerWindow = null;
            }
        });
    }

    private void setUserWeightPickerWindow() {

        // decimal is the whole picked weight. Kg is stored as grams, so 65.5 becomes 65500 after
        // the int cast truncates. Lb goes through the unit's lb conversion before the same cast.
        // Double.toString keeps the dot that the weight click handler splits on.
        mUserWeightPickerWindow.setOnDataPickerListener(new onUserInfoPickListener() {
            @Override
            public void onDataPickFinish(int value, double decimal) {

                if(mUnit.getEnumWeightUnit() == WeightUnit.Kg){
                    mPersonInfoViewWeight.getTextViewDetail().setText(decimal + "");
                    mPerson.setWeight((int) (decimal*1000));
                } else {
                    mPersonInfoViewWeight.getTextViewDetail().setText(decimal + "");
                    mPerson.setWeight((int) mUnit.convertLbTog(decimal) );
                }
            }
        });

        mUserWeightPickerWindow.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
        mUserWeightPickerWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                mUserWeightPickerWindow.dismiss();
                mUserWeightPickerWindow.setOnDataPickerListener(null);
                mUserWeightPickerWindow = null;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("onActivityResult requestCode: " + requestCode);
        // Cancelled or failed results are ignored. Every accepted branch writes to or uploads the
        // same avatar temp file.
        if (resultCode == Activity.RESULT_OK) {
            File file = Utils.getAvatarTempFile();
            switch(requestCode) {

                // camera capture
                case 121:

                    LogUtils.LOGD(TAG, "upload camera file");
                    Uri uri = Uri.fromFile(file);
                    // The camera file is first offered to a crop activity. Only when no crop
                    // activity exists is the uncropped file uploaded right away.
                    if(! performCrop(uri)){
                        uploadFile(file);
                        LogUtils.LOGD(TAG, "upload camera file");
                    }
                    break;
                // gallery pick
                case 122:
                case REQUEST_PIC_CROP:
                    // Gallery and crop results must carry a bitmap under the "data" extra. It is
                    // written to the temp file as PNG and then uploaded; any failure is printed
                    // and nothing is uploaded.
                    if(data != null && data.getExtras() != null){

                        try {
                            Bitmap cameraBitmap = (Bitmap) data.getExtras().get("data");

                            FileOutputStream out = new FileOutputStream(file);
                            try {
                                cameraBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                                out.flush();
                            } finally {
                                // Closed in finally so the stream is released even when compress
                                // or flush throws.
                                out.close();
                            }
                            uploadFile(file);

                            LogUtils.LOGD(TAG, "upload photo file");

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onBackPressed() {

        // Returns true in both branches. An editing user pops back, while a new user with no
        // profile leaves the application.
        if(mCurrentType == TYPE_EDIT_USER){
            dismissSoftKeyboard();
            mActivity.popFragments();
        } else {
            PedometerApplication.getInstance().exitSoftWare();
        }
        return true;
    }

    /**
     * Shows the loading dialog for the upload. Success shows the local file in the image view and
     * sets the returned URL on mPerson, which is persisted only by a later save or patch.
     */
    private void uploadFile(final File file) {
        DataUploader dataUploader = DataUploader.newInstance(mActivity.getApplicationContext());
        mActivity.showTheDialog(LoadingDialog.getInstance());
        dataUploader.uploadFiles(file, "avatar", new DataUploader.OnUploadFilesListener() {
            @Override
            public void onUploadFinish(String url) {

                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                mImageViewPersonProfile.setImageBitmap(bitmap);
                mPerson.setPhotoUrl(url);
                 LogUtils.LOGD(TAG, "upload finish image id " + url);
                mActivity.dismissTheDialog(LoadingDialog.getInstance());
            }

            @Override
            public void onDeleteSucceed() {

                LogUtils.LOGD(TAG, "delete finish");
            }

            @Override
            public void onGetSucceed(CloudFiles cloudFiles) {

                LogUtils.LOGD(TAG, "get finish");
            }

            @Override
            public void onError(int errorCode) {

                mActivity.dismissTheDialog(LoadingDialog.getInstance());
                PromptUtil.showToast(mActivity, R.string.toast_upload_avatar_failure);
                LogUtils.LOGD(TAG, "error upload");
            }
            @Override
            public void onException(Exception e) {

                e.printStackTrace();
                // The guard skips dialog and toast work once the activity is finishing or the
                // fragment is detached.
                if(!mActivity.isFinishing() && !isDetached()){
                    mActivity.dismissTheDialog(LoadingDialog.getInstance());
                    PromptUtil.showToast(mActivity, R.string.network_error);
                }
            }
        });
    }

    /**
     * Requests a square 128 by 128 crop with the bitmap returned inline, which the
     * REQUEST_PIC_CROP branch reads from the "data" extra. Returns false when no activity handles
     * the crop action.
     */
    private boolean performCrop(Uri uri) {
        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 128);
            intent.putExtra("outputY", 128);
            intent.putExtra("return-data", true);
            mActivity.startActivityForResult(intent, REQUEST_PIC_CROP);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        dismissSoftKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissSoftKeyboard();
    }

    private void dismissSoftKeyboard() {
        // Hiding needs a window token, which comes from the focused view; with no activity or no
        // focus there is nothing to hide.
        if( mActivity != null && mActivity.getCurrentFocus() != null){
            mInputMethodManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    /**
     * Defaults for a fresh person: male, born 1985-01-01, 1700 tenths of a centimetre (170 cm) and
     * 60000 grams (60 kg). The same object is returned.
     */
    private Persons initPerson(Persons person) {

        person.setGender(Persons.Gender.MALE);
        person.setBirthDate("1985-01-01");
        person.setHeight(1700);
        person.setWeight(60000);
        return person;
    }

    /**
     * This fragment issues only patch requests, so the get, post and delete callbacks have no
     * work.
     */
    @Override
    public void onGet(int status, List<Persons> data) {

    }

    @Override
    public void onPost(int status, Persons persons) {

    }

    @Override
    public void onDelete(int status) {

    }

    /**
     * Any status dismisses the loading dialog, but only 200 saves the person locally, sends it to
     * the device when the gateway is connected and opens MainActivity. Other statuses leave the
     * user on this form.
     */
    @Override
    public void onPatch(int status) {

        mActivity.dismissTheDialog(LoadingDialog.getInstance());
        if (status == 200) {
            mPerson.save();

            if(GatewayProxy.getInstance().getCurrentState() == GatewayState.CONNECTED){
                GatewayProxy.getInstance().writeDateToDevice (PedometerCommandFactory.getInstance().produceSetPersonCommand(mPerson));
            }
            gotoMainActivity();
        }
    }

    /**
     * Network or cloud failures end the patch wait, and the form stays as it was for another try.
     */
    @Override
    public void onException(CloudDataException e) {

        mActivity.dismissTheDialog(LoadingDialog.getInstance());
        PromptUtil.showToast(mActivity, R.string.network_error);
    }

    /**
     * Starts MainActivity explicitly; the current activity is not finished here.
     */
    private void gotoMainActivity(){

        Intent intent = new Intent();
        intent.setClass(mActivity, MainActivity.class);
        mActivity.startActivity(intent);
    }
}
