/*
 * Collects a display name, email and password, validates them, and then registers an account with
 * the authentication server. On success it logs straight in with the same credentials. The title
 * bar's right button and the keyboard Done action on the password field both enter
 * startToRegister, and the left button pops this fragment off the stack. Registration and login
 * are chained through two listener fields: the register listener saves the shared mAccount and
 * starts the login, and the login listener records the server id, saves again and opens the
 * profile screen. The loading dialog shown before registering stays up across both requests and is
 * dismissed by whichever callback ends the chain.
 */
package com.evrebex.tracker.pedometer.user.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evrebex.android.Authentication.AuthenticationHelper;
import com.evrebex.android.Authentication.AuthenticationListener;
import com.evrebex.android.Authentication.LoginAuthenticationListener;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.Constant;
import com.evrebex.tracker.pedometer.common.ErrorCode;
import com.evrebex.tracker.pedometer.common.LoadingDialog;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.common.PedometerApplication;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;
import com.evrebex.tracker.pedometer.user.profile.UserProfileActivity;

/**
 * Register account fragment
 * 
 */

public class UserRegisterFragment extends BaseStackFragment implements TitleBarView.onRightButtonClickListener {
    private static final String TAG = LogUtils.makeLogTag(UserRegisterFragment.class);
    private InputMethodManager mInputMethodManager;
    private EditText mEditTextEmail;
    private EditText mEditTextPassword;
    private EditText mEditTextUserName;
    private TitleBarView mTitleBarViewRegisterAccount;
    private AuthenticationHelper mAuthenticationHelper;
    /**
     * One Accounts object serves the whole flow: it carries the entered email and password into
     * both the register and login requests, and it is the record saved to the database.
     */
    private Accounts mAccount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_register, null);
        mEditTextEmail = (EditText) view.findViewById(R.id.edit_text_email);
        mEditTextPassword = (EditText) view.findViewById(R.id.edit_text_password);
        mEditTextUserName = (EditText) view.findViewById(R.id.edit_text_name);
        mTitleBarViewRegisterAccount = (TitleBarView) view.findViewById(R.id.title_bar_register_account);
        mTitleBarViewRegisterAccount.setOnRightButtonClickListener(this);
        mTitleBarViewRegisterAccount.setOnLeftButtonClickListener(new TitleBarView.onLeftButtonClickListener() {
            public void onLeftButtonClick(View view) {
                mActivity.popFragments();
            }
        });
        // The helper and mAccount are only assigned here, so startToRegister depends on
        // onCreateView having run first.
        mAuthenticationHelper = AuthenticationHelper.getInstance(mActivity);
        mAccount = new Accounts(mActivity.getApplication());
        mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action starts registration; any other editor action returns false
                // and is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    startToRegister();
                    handled = true;
                }
                return handled;
            }
        });
        // Kept for dismissSoftKeyboard, which runs from onStop and onDestroy.
        mInputMethodManager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return view;
    }

    /**
     * start to register an account
     */

    private void startToRegister() {
        // Focus is cleared first so that a failing check can move focus to its own field.
        getView().clearFocus();
        // The checks run in the order name, email, password and stop at the first failure, so only
        // one field is reported per attempt.
        if (!isUserNameValid(mEditTextUserName)) {
            mEditTextUserName.requestFocus();
            mEditTextUserName.selectAll();
        } else if (!mAccount.isAccountEmailValid(mEditTextEmail)) {
        } else if (!mAccount.isAccountPasswordValid(mEditTextPassword)) {
            mEditTextPassword.requestFocus();
            mEditTextPassword.selectAll();
        } else {
            mActivity.showTheDialog(LoadingDialog.getInstance());
            // The email becomes the account name sent to the server. The display name is not
            // stored on mAccount; it only reaches the profile screen through the intent after
            // login.
            mAccount.setAccountName(mEditTextEmail.getText().toString());
            mAccount.setAccountPassword(mEditTextPassword.getText().toString());
            registerAccount(mAccount);
        }
    }

    /**
     * start to login the account request from server
     */

    private void loginAccount(Accounts account) {
        mAuthenticationHelper.login(account.getAccountName(), account.getAccountPassword(), account.getAppKey(), account.getAppSecret(),
                mLoginAuthenticationListener);
    }

    /**
     * start to register an account request from server
     */

    private void registerAccount(Accounts account) {
        mAuthenticationHelper.register(account.getAccountName(), account.getAccountPassword(), account.getAppKey(), account.getAppSecret(),
                mAuthenticationListener);
    }

    /**
     * check whether the entered user name is valid
     * 
     * @return true: user name effective; false otherwise
     */

    public boolean isUserNameValid(EditText editTextName) {
        // An empty name or one longer than 20 characters fails. In either case the field is
        // focused, its text is selected and a toast explains why. For example, a 20-character name
        // passes and a 21-character name is rejected.
        boolean isValid = false;
        String name = editTextName.getText().toString();
        if (Utils.isEmptyString(name)) {
            editTextName.requestFocus();
            editTextName.selectAll();
            PromptUtil.showToast(getActivity(), R.string.toast_error_empty_person_name);
        } else if (name.length() > 20) {
            // use string length(number of characters), if use string byte
            // length, it is incorrect.
            editTextName.requestFocus();
            editTextName.selectAll();
            PromptUtil.showToast(getActivity(), R.string.toast_user_name_length_incorrect);
        } else
            isValid = true;
        return isValid;
    }

    /**
     * Runs only after a successful registration. On success, the id returned by the server is
     * stored on mAccount and the account is saved again before the profile screen opens in
     * new-user mode. On failure it only logs and dismisses the loading dialog, with no toast.
     */
    private LoginAuthenticationListener mLoginAuthenticationListener = new LoginAuthenticationListener() {
        @Override
        public void succeed(String accountId) {
            LogUtils.LOGD(TAG, "login success " + accountId);
            mAccount.setServerId(accountId);
            mAccount.saveToDatabase();
            mActivity.dismissTheDialog(LoadingDialog.getInstance());
            Intent intent = new Intent(mActivity, UserProfileActivity.class);
            intent.putExtra(Constant.USER_TYPE, Constant.TYPE_NEW_USER);
            // The name is read from the field when login completes, not when registration started.
            intent.putExtra(Constant.USER_NAME, mEditTextUserName.getText().toString());
            mActivity.startActivity(intent);
            mActivity.activityAnimLeftOutToRightIn();
            PedometerApplication.initImageLoader(mActivity.getApplicationContext());
        }

        @Override
        public void failure(int error, String reason) {
            LogUtils.LOGE(TAG, "login fail error code" + error);
            mActivity.dismissTheDialog(LoadingDialog.getInstance());
        }
    };

    /**
     * On success it saves mAccount and starts the login without dismissing the dialog, so the
     * dialog stays up until the login callback. On failure it dismisses the dialog. Only the
     * existing-account and timeout codes get a toast; other codes show nothing.
     */
    private AuthenticationListener mAuthenticationListener = new AuthenticationListener() {

        @Override
        public void succeed(int reserved) {
            LogUtils.LOGD(TAG, "register success " + reserved);
            PromptUtil.showToast(mActivity, R.string.toast_user_success);
            mAccount.saveToDatabase();
            loginAccount(mAccount);
        }

        @Override
        public void failure(int error, String reason) {
            LogUtils.LOGE(TAG, "register fail ,error code" + error);
            mActivity.dismissTheDialog(LoadingDialog.getInstance());
            switch (error) {
            case ErrorCode.USER_HAS_EXIST:
                // account already exists
                PromptUtil.showToast(mActivity, R.string.toast_account_repeat);
                break;
            case ErrorCode.TIME_OUT:
                // request timed out
                PromptUtil.showToast(mActivity, R.string.toast_request_time_out);
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onRightButtonClick(View view) {
        startToRegister();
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
        if (mActivity != null && mActivity.getCurrentFocus() != null) {
            // Needs both an activity and a focused view to get a window token. HIDE_NOT_ALWAYS
            // leaves the keyboard up if it was shown with SHOW_FORCED.
            mInputMethodManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
