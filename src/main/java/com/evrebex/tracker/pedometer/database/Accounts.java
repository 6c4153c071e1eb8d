/*
 * Models the app's account as a row of t_accounts in which only the name and the server id are
 * columns, and adds input checks for an email and password form. The constructor that takes an
 * Application reads the app key and secret from the application's meta-data and keeps the
 * Application for toasts, so the two validation methods need an instance built that way. A caller
 * validates the fields, fills the setters, then calls saveToDatabase, which reuses an existing row
 * rather than adding a new one.
 */
package com.evrebex.tracker.pedometer.database;

import android.app.Application;
import android.widget.EditText;

import com.evrebex.portal.data.NoSerialize;
import com.evrebex.portal.data.activeandroid.Model;
import com.evrebex.portal.data.activeandroid.annotation.Column;
import com.evrebex.portal.data.activeandroid.annotation.Table;
import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.portal.data.cache.data.CloudData;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.MetaDataManager;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.common.Utils;

@Table(name = "t_accounts")
public class Accounts extends Model implements CloudData<Accounts> {

    /**
     * Not a column: the one-argument constructor fills it from application meta-data, and the
     * no-argument constructor leaves it null.
     */
    @NoSerialize
    private String appKey;

    @NoSerialize
    private String appSecret;

    /**
     * Context used for the toasts that the validation methods show; it is null when the object is
     * built with the no-argument constructor.
     */
    @NoSerialize
    private Application application;

    @Column(name = "account_name")
    private String accountName;

    // Held only for the login or register request; never stored in the database.
    private String accountPassword;

    /**
     * Identifier assigned by the server; setServerId and getServerId read and write it.
     */
    @Column(name = "account_id")
    private String accountId;

    /**
     * Lets the persistence layer build instances from rows; the app key, secret and application
     * stay null.
     */
    public Accounts() {

    }

    public Accounts(Application application) {
        this.application = application;
        this.appKey = MetaDataManager.getApplicationMetaString(application, "app_key");
        this.appSecret = MetaDataManager.getApplicationMetaString(application, "app_secrect");
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String account_name) {
        this.accountName = account_name;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String app_key) {
        this.appKey = app_key;
    }

    public String getAccountPassword() {
        return accountPassword;
    }

    public void setAccountPassword(String account_password) {
        this.accountPassword = account_password;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String app_secrect) {
        this.appSecret = app_secrect;
    }

    /**
     * Runs the checks in a fixed order and reports only the first failure: empty, then email
     * format, then more than 40 characters. A well-formed 41-character address gets the too-long
     * toast, and a 40-character one passes. On any failure the field takes focus so the user can
     * correct it.
     */
    public boolean isAccountEmailValid(EditText edittextAccount) {

        boolean canSubmit = false;
        String inputStr = edittextAccount.getText().toString();

        if (Utils.isEmptyString(inputStr)) {
            edittextAccount.requestFocus();
            PromptUtil.showToast(application, R.string.toast_empty_email);
        } else if (!Utils.isEmail(inputStr)) {
            edittextAccount.requestFocus();
            PromptUtil.showToast(application, R.string.toast_email_wrong_format);
        } else if (inputStr.length() > 40) {
            edittextAccount.requestFocus();
            PromptUtil.showToast(application, R.string.toast_email_too_long);
        } else {
            canSubmit = true;
        }

        return canSubmit;
    }

    /**
     * Accepts 6 to 20 characters inclusive, so "12345" fails with the length toast and "123456"
     * passes. On failure all the text is selected, so typing replaces it.
     */
    public boolean isAccountPasswordValid(EditText editTextPwd) {

        boolean canSubmit = false;
        String inputStr = editTextPwd.getText().toString();

        if (Utils.isEmptyString(inputStr)) {
            editTextPwd.requestFocus();
            editTextPwd.selectAll();
            PromptUtil.showToast(application, R.string.toast_empty_password);
        } else if (inputStr.length() < 6 || inputStr.length() > 20) {
            editTextPwd.requestFocus();
            editTextPwd.selectAll();
            PromptUtil.showToast(application, R.string.toast_password_length_incorrect);
        } else {
            canSubmit = true;
        }

        return canSubmit;
    }

    @Override
    public Class<Accounts> getClassType() {
        return Accounts.class;
    }

    @Override
    public void setData(Accounts data) {

    }

    @Override
    public void setId(String id) {

    }

    public void setServerId(String serverId) {
        this.accountId = serverId;
    }

    public String getServerId() {
        return this.accountId;
    }

    /**
     * Reads the first stored account. If there is none, this object is inserted. Otherwise this
     * object's id, name and password are copied onto that row, and that row is saved, so a
     * repeated save updates it instead of adding another.
     */
    public void saveToDatabase() {
        Accounts accounts = new Select().from(Accounts.class).executeSingle();

        if (accounts == null) {
            this.save();
        } else {
            accounts.setServerId(accountId);
            accounts.setAccountName(accountName);
            accounts.setAccountPassword(accountPassword);
            accounts.save();
        }
    }

    /**
     * The password and the app secret are left out of the text.
     */
    @Override
    public String toString() {
        return "Accounts{" +
                "accountId='" + accountId + '\'' +
                ", accountName='" + accountName + '\'' +
                ", appKey='" + appKey + '\'' +
                '}';
    }
}
