/*
 * First step of a password reset: takes an email, optionally prefilled from the constructor
 * argument, and asks the server to send a reset auth code to it. On success it pushes the second
 * step, passing the email as currently typed. The right title button validates the email and
 * refocuses the field when it is invalid. The keyboard Done action sends the request only for a
 * valid email. A loading dialog is shown before the request and dismissed in both listener
 * callbacks, which then show a toast; the soft keyboard is hidden in onStop and onDestroy.
 */
package com.evrebex.tracker.pedometer.user.account;

import android.content.Context;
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
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.ErrorCode;
import com.evrebex.tracker.pedometer.common.LoadingDialog;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

/**
 * step1: reset password;
 * 
 */

public class UserResetPasswordFragmentStep1 extends BaseStackFragment implements TitleBarView.onLeftButtonClickListener,
        TitleBarView.onRightButtonClickListener {
    private EditText mEditTextResetEmail;
    private AuthenticationHelper mAuthenticationHelper;
    private InputMethodManager mInputMethodManager;
    private TitleBarView mTitleBarView;
    /**
     * Prefill for the email field; only the one-argument constructor sets it.
     */
    private String mEmailAccount;
    private Accounts mAccount;
    /**
     * For the system, which recreates a fragment through this constructor.
     */
    public UserResetPasswordFragmentStep1() {
    }

    public UserResetPasswordFragmentStep1(String account) {
        mEmailAccount = account;
    }

    private void gotoResetStep2Fragment() {
        // Reads the field again rather than mEmailAccount, so any edits the user made to the
        // prefilled email carry into step 2.
        mActivity.pushFragments(new UserResetPasswordFragmentStep2(mEditTextResetEmail.getText().toString()), true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_password_1, null);
        mTitleBarView = (TitleBarView) view.findViewById(R.id.title_bar_reset_password_1);
        mTitleBarView.setOnLeftButtonClickListener(this);
        mTitleBarView.setOnRightButtonClickListener(this);
        mEditTextResetEmail = (EditText) view.findViewById(R.id.edit_text_account_reset_email);
        mEditTextResetEmail.setText(mEmailAccount);
        mEditTextResetEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done is reported as handled even when the email is invalid. Unlike the title
                    // button, this path does not refocus or select the field.
                    if (mAccount.isAccountEmailValid(mEditTextResetEmail))
                        gotoResetPasswordFragment();
                    handled = true;
                }
                return handled;
            }
        });
        mAuthenticationHelper = AuthenticationHelper.getInstance(mActivity.getApplicationContext());
        mAccount = new Accounts(mActivity.getApplication());
        mInputMethodManager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        return view;
    }

    @Override
    public void onLeftButtonClick(View view) {
        mActivity.popFragments();
    }

    @Override
    public void onRightButtonClick(View view) {
        // Clearing focus first lets the invalid case put focus back on the email field with its
        // text selected.
        getView().clearFocus();
        if (!mAccount.isAccountEmailValid(mEditTextResetEmail)) {
            mEditTextResetEmail.requestFocus();
            mEditTextResetEmail.selectAll();
        } else {
            gotoResetPasswordFragment();
        }
    }

    /**
     * start to get reset password auth code request from server
     */

    private void gotoResetPasswordFragment() {
        mActivity.showTheDialog(LoadingDialog.getInstance());
        // Sends the current field text with the app key and secret taken from mAccount; the result
        // arrives in mAuthenticationListener.
        mAuthenticationHelper.getRestPasswordAuthCode(mEditTextResetEmail.getText().toString(), mAccount.getAppKey(), mAccount.getAppSecret(),
                mAuthenticationListener);
    }

    /**
     * On failure the toast starts as the generic send-error message and is replaced for the
     * user-not-exist and timeout codes, so every failure shows exactly one toast.
     */
    private AuthenticationListener mAuthenticationListener = new AuthenticationListener() {

        @Override
        public void succeed(int status) {
            // The dialog is dismissed before step 2 is pushed so it does not stay over the next
            // screen.
            mActivity.dismissTheDialog(LoadingDialog.getInstance());
            PromptUtil.showToast(mActivity, R.string.toast_auth_code_has_sent);
            gotoResetStep2Fragment();
        }

        @Override
        public void failure(int status, String reason) {
            mActivity.dismissTheDialog(LoadingDialog.getInstance());
            int toastId = R.string.toast_auth_code_sent_error;
            switch (status) {
            case ErrorCode.USER_NOT_EXIST:
                // account invalid
                toastId = R.string.toast_account_invalid;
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
        // Needs both an activity and a focused view to get a window token to hide the keyboard
        // from.
        if (mActivity != null && mActivity.getCurrentFocus() != null) {
            mInputMethodManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
