/*
 * Login screen inside BaseStackFragmentActivity that collects an email and a password, validates
 * them through Accounts, and calls AuthenticationHelper.login with a listener. On success, the
 * account is saved with its server id, and a DataManager fetches that account's Persons.
 * PersonsObserver then opens the main screen when a person comes back, or the profile screen as a
 * new user when none exists. On failure, the loading dialog is dismissed and a toast or redirect
 * is chosen by error code. The title bar's right button and the keyboard's done action start
 * login, the left button pops back, and the reset link pushes the reset flow.
 */
package com.evrebex.tracker.pedometer.user.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evrebex.android.Authentication.AuthenticationHelper;
import com.evrebex.android.Authentication.LoginAuthenticationListener;
import com.evrebex.android.Data.DataManager;
import com.evrebex.portal.data.cache.Exception.CloudDataException;
import com.evrebex.portal.data.cache.data.DataObserver;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.Constant;
import com.evrebex.tracker.pedometer.common.ErrorCode;
import com.evrebex.tracker.pedometer.common.LoadingDialog;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.common.PedometerApplication;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.common.SharedPreferencesManager;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Persons;
import com.evrebex.tracker.pedometer.main.MainActivity;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;
import com.evrebex.tracker.pedometer.user.profile.UserProfileActivity;

import java.util.List;

public class UserLoginFragment extends BaseStackFragment implements
        View.OnClickListener {

	private EditText mEditTextAccountEmail;
	private EditText mEditTextAccountPassword;
	private TextView mTextViewResetPassword;


	private AuthenticationHelper mAuthenticationHelper;
	/**
	 * The account being logged in; each attempt overwrites its name and password, and a successful
	 * one saves it to the database.
	 */
	private Accounts mAccount;

	private InputMethodManager mInputMethodManager;

    private static final String TAG = LogUtils.makeLogTag(UserLoginFragment.class);

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_user_login, null);

		mEditTextAccountEmail = (EditText) view
				.findViewById(R.id.edit_text_email);
		mEditTextAccountPassword = (EditText) view
				.findViewById(R.id.edit_text_password);
		mTextViewResetPassword = (TextView) view
				.findViewById(R.id.text_view_reset_password);

        // Prefills the email with the one stored in preferences.
        mEditTextAccountEmail.setText(SharedPreferencesManager.getInstance(mActivity).getUserEmail());

		// The resource string goes through Html.fromHtml, so any markup in it is rendered as
		// styling.
		mTextViewResetPassword
				.setText(Html.fromHtml(getResources().getString(R.string.text_view_forget_password)));
		mTextViewResetPassword.setOnClickListener(this);

		mAuthenticationHelper = AuthenticationHelper.getInstance(mActivity);

		mAccount = new Accounts(mActivity.getApplication());

		TitleBarView titleBarView = (TitleBarView) view.findViewById(R.id.title_bar_login);
		titleBarView.setOnLeftButtonClickListener(new TitleBarView.onLeftButtonClickListener() {

			@Override
			public void onLeftButtonClick(View v) {

				// Pops to the previous fragment, or leaves the activity when this fragment is the
				// only one on the stack.
				mActivity.popFragments();

			}
		});

		titleBarView.setOnRightButtonClickListener(new TitleBarView.onRightButtonClickListener() {

			@Override
			public void onRightButtonClick(View v) {

				startToLogin();

			}
		});

		/* use the keyboard's done action to login */
		mEditTextAccountPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean handled = false;
				// Only the done action triggers login; returning false for other actions leaves
				// them to the editor's default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					startToLogin();
					handled = true;
				}
				return handled;
			}
		});

		mInputMethodManager = (InputMethodManager) mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		return view;
	}

	/**
	 * start to login
	 *
	 */
	private void startToLogin() {

		getView().clearFocus();

		// The email is checked first; an invalid email ends this method without touching the
		// password.
		if (mAccount.isAccountEmailValid(mEditTextAccountEmail)) {
			// An invalid password is focused and selected so it can be retyped at once.
			if (!mAccount.isAccountPasswordValid(mEditTextAccountPassword)) {
				mEditTextAccountPassword.requestFocus();
				mEditTextAccountPassword.selectAll();

			} else {
				/* start to login */
				mAccount.setAccountName(mEditTextAccountEmail.getText().toString());
				mAccount.setAccountPassword(mEditTextAccountPassword.getText().toString());

				// The dialog stays up until the failure callback runs or PersonsObserver receives
				// a response; a successful login alone does not close it.
				mActivity.showTheDialog(LoadingDialog.getInstance());

				loginAccount(mAccount);
			}
		}
	}

	private void loginAccount(Accounts accounts) {

		// The call returns before the outcome is known; the result arrives later through
		// mAuthenticationListener.
		mAuthenticationHelper.login(accounts.getAccountName(),
				accounts.getAccountPassword(), accounts.getAppKey(),
				accounts.getAppSecret(), mAuthenticationListener);
	}

    private LoginAuthenticationListener mAuthenticationListener = new LoginAuthenticationListener() {

        @Override
        public void succeed(String accountId) {

            LogUtils.LOGD(TAG,"login success "+accountId);
            // The server id is set before saveToDatabase, so the saved row includes it.
            mAccount.setServerId(accountId);
            mAccount.saveToDatabase();

            DataManager dataManager = new DataManager(mActivity.getApplicationContext());
            dataManager.setCompatibleMode(true);
            // The observer is registered before execute, so the Persons response for this request
            // reaches it.
            dataManager.registerObserver(new PersonsObserver(mActivity.getApplicationContext()), Persons.class);

            // Requests the Persons belonging to this account id; the answer arrives in
            // PersonsObserver.onGet or onException.
            dataManager.getSubData(Accounts.class, accountId, Persons.class).execute();

            PedometerApplication.initImageLoader(mActivity.getApplicationContext());
        }
        @Override
        public void failure(int code, String errorMessage) {

            LogUtils.LOGE(TAG,"login fail error code"+code);
            // Every failure code closes the dialog first, including codes without their own case.
            mActivity.dismissTheDialog(LoadingDialog.getInstance());

            switch (code) {
                case ErrorCode.PASSWORD_ERROR:

                    mEditTextAccountPassword.requestFocus();
                    mEditTextAccountPassword.selectAll();
                    PromptUtil.showToast(mActivity,
                            R.string.toast_password_invalid);
                   break;
                case ErrorCode.USER_NOT_EXIST:

                    PromptUtil.showToast(mActivity,
                            R.string.toast_account_invalid);
                    break;
                // A code of 404 opens the entrance screen without finishing the current activity.
                case 404:

                    Intent intent = new Intent();
                    intent.setClass(mActivity, UserEntranceActivity.class);
                    startActivity(intent);
                    mActivity.overridePendingTransition(
                            R.anim.activity_in_from_right,
                            R.anim.activity_out_from_left);
                    break;
                case ErrorCode.TIME_OUT:

                    PromptUtil.showToast(mActivity,
                            R.string.toast_request_time_out);
                    break;
                // Other codes get no message; only the dialog is closed.
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.text_view_reset_password:

                // Pushes the first reset step with the email typed so far and records it on the
                // stack, so back returns to this screen.
                mActivity.pushFragments(
                        new UserResetPasswordFragmentStep1(mEditTextAccountEmail
                                .getText().toString()), true);
                break;

            default:
                break;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // The keyboard is hidden on stop and again on destroy; both calls pass through the guards
        // in dismissSoftKeyboard.
        dismissSoftKeyboard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissSoftKeyboard();
    }

    private void dismissSoftKeyboard() {
        // Returns early without an activity or a focused view, since the window token comes from
        // the focused view.
        if(mActivity == null)
            return;

        if(mActivity.getCurrentFocus() == null)
            return;

        mInputMethodManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private class PersonsObserver implements DataObserver<Persons>
    {

        private Context mContext = null;

        public PersonsObserver(Context context)
        {
            mContext = context;
        }

        @Override
        public void onGet(int statusCode, List<Persons> datas)
        {

            // The dialog is closed on every get response before the status is examined.
            mActivity.dismissTheDialog(LoadingDialog.getInstance());

            if (statusCode == 200)
            {
                // Status 200 stores the first returned person locally, then opens the main screen
                // and finishes the activity, so back cannot return to login.
                DatabaseHelper.getInstance().updateDatabasePerson(datas.get(0));
                Intent intent = new Intent(
                        mActivity.getApplicationContext(),
                        MainActivity.class);
                mActivity.startActivity(intent);
                mActivity.finish();

                mActivity.activityAnimLeftOutToRightIn();
            }
            else if (statusCode == ErrorCode.PERSON_NOT_CREATE && datas.size() == 0)
            {
                // The server reported no person for this account, so profile setup opens in
                // new-user mode; any other status leaves the user on the login screen.
                Intent intent = new Intent(
                        mActivity.getApplicationContext(),
                        UserProfileActivity.class);
                intent.putExtra(Constant.USER_TYPE, Constant.TYPE_NEW_USER);
                mActivity.startActivity(intent);
                mActivity.finish();

                mActivity.activityAnimLeftOutToRightIn();
            }
        }

        /**
         * Only a get is requested on this observer, so the post, delete and patch callbacks do
         * nothing.
         */
        @Override
        public void onPost(int statusCode, Persons data) { }

        @Override
        public void onDelete(int statusCode) { }

        @Override
        public void onPatch(int statusCode) { }

        @Override
        public void onException(CloudDataException e)
        {
            // Skips the dialog and the toast when the activity is already finishing; the toast
            // uses the stored application context.
            if (!mActivity.isFinishing())
            {
                mActivity.dismissTheDialog(LoadingDialog.getInstance());
                PromptUtil.showToast(mContext, R.string.network_error);
            }
        }

    }
}
