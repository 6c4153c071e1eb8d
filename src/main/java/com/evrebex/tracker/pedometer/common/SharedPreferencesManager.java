/*
 * Singleton over the default SharedPreferences holding the user email, a Bluetooth power flag, one
 * latest-activity string per server id, and one history record stored as JSON built from an
 * Activities object. Each getter and setter fetches the default preferences afresh and each write
 * commits synchronously. The history record is written and read through matching JSON keys, so the
 * two methods must change together.
 */
package com.evrebex.tracker.pedometer.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evrebex.tracker.pedometer.database.Activities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存少量数据的键值对
 */
public class SharedPreferencesManager {
    private static SharedPreferencesManager sPreferenceManager;
    public static final String E_MAIL = "account";
    public static final String BLUETOOTH_POWER_STATE = "power";
    private static final String PERSON_ID = "person_id";
    private static final String CALORIES = "calories";
    private static final String STEPS = "steps";
    private static final String DISTANCE = "distance";
    private static final String HISTORY_RECORD = "history_record";

    private Context mContext;

    private SharedPreferencesManager(Context context) {
        mContext = context;
    }

    /**
     * The first call creates the instance with its context. That context is kept for the life of
     * the singleton, and contexts passed on later calls are ignored.
     */
    public static SharedPreferencesManager getInstance(Context context) {
        if (sPreferenceManager == null) {
            sPreferenceManager = new SharedPreferencesManager(context);
        }
        return sPreferenceManager;
    }

    public void saveUserEmail(String email) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(E_MAIL, email);
        // commit writes synchronously; its success result is ignored.
        edit.commit();
    }

    public String getUserEmail() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns an empty string when no email has been saved.
        return sharedPreferences.getString(E_MAIL, "");
    }

    public void setBluetoothPowerState(boolean power) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(BLUETOOTH_POWER_STATE, power);
        edit.commit();
    }

    public boolean getBluetoothPowerState() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPreferences.getBoolean(BLUETOOTH_POWER_STATE, false);
    }

    /**
     * One entry per server id, e.g. serverId "42" uses key "42_LAST_ACTIVITY_INFO"; saving again
     * for the same id overwrites it.
     */
    public void saveLatestActivityData(String serverId, String latestActivityData) {
        PreferenceManager
                .getDefaultSharedPreferences(mContext)
                .edit()
                .putString(serverId + "_LAST_ACTIVITY_INFO",
                        latestActivityData).commit();

    }

    public String getLatestActivityData(String serverId) {
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(serverId + "_LAST_ACTIVITY_INFO", "");
    }

    /**
     * Only person id, calories, steps and distance are kept, under one key, so each save replaces
     * the previous record. If a put throws, the fields added before it are still saved.
     */
    public void saveHistoryRecord(Activities activities) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PERSON_ID, activities.getPersonId());
            jsonObject.put(CALORIES, activities.getCalories());
            jsonObject.put(STEPS, activities.getSteps());
            jsonObject.put(DISTANCE, activities.getDistance());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        edit.putString(HISTORY_RECORD, jsonObject.toString());
        edit.commit();
    }

    public Activities getHistoryRecord() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String historyRecord = preferences.getString(HISTORY_RECORD,"");
        // An empty string means nothing was saved, giving a blank Activities.
        if("".equals(historyRecord)) {
            return new Activities();
        } else {
            Activities activities = new Activities();
            try {
                JSONObject jsonObject = new JSONObject(historyRecord);
                // If a key is missing or the text is not valid JSON, a JSONException stops the
                // reads. Fields set before the failure keep their values and the rest stay at
                // their defaults.
                activities.setPersonId(jsonObject.getString(PERSON_ID));
                activities.setSteps(jsonObject.getInt(STEPS));
                activities.setDistance(jsonObject.getInt(DISTANCE));
                activities.setCalories(jsonObject.getDouble(CALORIES));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return activities;
        }
    }
}
