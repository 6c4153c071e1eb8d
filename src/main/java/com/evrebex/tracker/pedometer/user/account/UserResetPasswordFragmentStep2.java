/*
 * Second step of a password reset: the user confirms the email carried over from step 1, enters
 * the emailed verify code and types a new password twice. After local checks pass, a reset request
 * goes to the server. The right title button and the Done action on the confirm field both call
 * resetPassword, and the left button pops back to step 1. On success a toast is shown, the
 * entrance activity is started and this activity is finished with transitions disabled. On failure
 * a toast chosen from the status code is shown.
 */
package com.evrebex.tracker.pedometer.user.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evrebex.android.Authentication.AuthenticationHelper;
import com.evrebex.android.Authentication.AuthenticationListener;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.ErrorCode;
import com.evrebex.tracker.pedometer.common.LoadingDialog;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

/**
 * step2: finish resetting password;
 * 
 */

public class UserResetPasswordFragmentStep2 extends BaseStackFragment implements TitleBarView.onLeftButtonClickListener,
        TitleBarView.onRightButtonClickListener {

    private TitleBarView mTitleBarViewResetPassword;
    private EditText mEditTextEmailAccount;
    private EditText mEditTextVerifyCode;
    private EditText mEditTextNewPassword;
    private EditText mEditTextConfirmPassword;
    private AuthenticationHelper mAuthenticationHelper;
    private Accounts mAccount;
    /**
     * Email passed in from step 1; only the one-argument constructor sets it.
     */
    private String mEmail = "";

    /**
     * For the system, which recreates a fragment through this constructor.
     */
    public UserResetPasswordFragmentStep2() {
    }

    public UserResetPasswordFragmentStep2(String email) {
        mEmail = email;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_password_2, null);
        mTitleBarViewResetPassword = (TitleBarView) view.findViewById(R.id.title_bar_reset_password_2);
        mTitleBarViewResetPassword.setOnLeftButtonClickListener(this);
        mTitleBarViewResetPassword.setOnRightButtonClickListener(this);
        mEditTextEmailAccount = (EditText) view.findViewById(R.id.edit_text_reset_account_email);
        mEditTextEmailAccount.setText(mEmail);
        mEditTextVerifyCode = (EditText) view.findViewById(R.id.edit_text_verify_code);
        mEditTextNewPassword = (EditText) view.findViewById(R.id.edit_text_new_password);
        mEditTextConfirmPassword = (EditText) view.findViewById(R.id.edit_text_confirm_password);
        // Done on the last field submits the form, the same as the right title button.
        mEditTextConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    resetPassword();
                    handled = true;
                }
                return handled;
            }
        });
        mAccount = new Accounts(mActivity.getApplication());
        mAuthenticationHelper = AuthenticationHelper.getInstance(mActivity.getApplicationContext());
        return view;
    }

    @Override
    public void onLeftButtonClick(View view) {
        mActivity.popFragments();
    }

    @Override
    public void onRightButtonClick(View view) {
        resetPassword();
    }

    /**
     * start to reset password request from server
     */

    private void resetPassword() {
        // If any check fails, no request is sent and no dialog appears. Once sent, the dialog is
        // dismissed in both callbacks.
        if (isInputValid()) {
            mActivity.showTheDialog(LoadingDialog.getInstance());
            // The helper takes its arguments in this order: email, new password, app key, app
            // secret, verify code.
            mAuthenticationHelper.resetPassword(mEditTextEmailAccount.getText().toString(), mEditTextNewPassword.getText().toString(),
                    mAccount.getAppKey(), mAccount.getAppSecret(), mEditTextVerifyCode.getText().toString(), mAuthenticationListener);
        }
    }

    private boolean isInputValid() {
        // Checks run in order and stop at the first failure: email and new password through
        // mAccount, then an empty verify code, an empty new password and a confirm mismatch, each
        // with its own toast. For example, if the earlier checks pass, a new password "abc123"
        // with a confirmation of "abc124" fails the last test and shows the no-match toast.
        boolean isValid = false;
        if (!mAccount.isAccountEmailValid(mEditTextEmailAccount)) {
        } else if (!mAccount.isAccountPasswordValid(mEditTextNewPassword)) {
        } else if (Utils.isEmptyString(mEditTextVerifyCode.getText().toString())) {
            PromptUtil.showToast(mActivity, R.string.toast_verify_code_empty);
        } else if (Utils.isEmptyString(mEditTextNewPassword.getText().toString())) {
            PromptUtil.showToast(mActivity, R.string.toast_empty_password);
        } else if (!mEditTextNewPassword.getText().toString().equals(mEditTextConfirmPassword.getText().toString())) {
            PromptUtil.showToast(mActivity, R.string.toast_password_no_match);
        } else
            isValid = true;
        return isValid;
    }

    private AuthenticationListener mAuthenticationListener = new AuthenticationListener() {

        @Override
        public void succeed(int status) {
            LogUtils.LOGD("reset password", "success status: " + status);
            mActivity.dismissTheDialog(LoadingDialog.getInstance());
            PromptUtil.showToast(mActivity, R.string.toast_reset_password_success);
            // The explicit intent targets the entrance activity; startActivity here is the
            // fragment's own method.
            Intent intent = new Intent();
            intent.setClass(mActivity, UserEntranceActivity.class);
            startActivity(intent);
            // Calling overridePendingTransition(0, 0) after both startActivity and finish turns
            // off the open and close animations, so the switch appears instant.
            mActivity.overridePendingTransition(0, 0);
            mActivity.finish();
            mActivity.overridePendingTransition(0, 0);
        }

        @Override
        public void failure(int status, String reason) {
            LogUtils.LOGD("reset password", "fail status: " + status + " reason: " + reason);
            mActivity.dismissTheDialog(LoadingDialog.getInstance());
            // Any status not matched below keeps the generic error toast; only the two listed
            // cases get specific messages.
            int toastId = R.string.toast_auth_code_sent_error;
            switch (status) {
            case 20010:
                // wrong auth code
                toastId = R.string.toast_autocode_error;
                break;
            case ErrorCode.TIME_OUT:
                // request timed out
                toastId = R.string.toast_request_time_out;
                break;
            default:
                break;
            }
            PromptUtil.showToast(mActivity, toastId);
        }
    };
}
