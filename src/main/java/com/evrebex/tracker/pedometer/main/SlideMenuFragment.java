/*
 * Side-menu fragment that shows the current person's name, photo and total activity, and passes
 * menu clicks on to a listener. onCreateView wires the clicks, creates a DataManager, registers
 * observers for Activities and Persons, and asks the server for the account's persons and for the
 * person's newest activity. onResume shows the stored person, the totals saved at the last onPause
 * if they belong to the same person, and requests the total history again; onPause saves the shown
 * totals. The observers update the views from server replies, and SyncHistoryObserver keeps, per
 * person, the newest collect time seen.
 */
package com.evrebex.tracker.pedometer.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrebex.android.Data.DataManager;
import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.portal.data.cache.Exception.CloudDataException;
import com.evrebex.portal.data.cache.data.DataObserver;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.chart.ChartCardUtils;
import com.evrebex.tracker.pedometer.chart.HistoryRecordType;
import com.evrebex.tracker.pedometer.common.LogUtils;
import com.evrebex.tracker.pedometer.common.SharedPreferencesManager;
import com.evrebex.tracker.pedometer.common.Utils;
import com.evrebex.tracker.pedometer.database.Accounts;
import com.evrebex.tracker.pedometer.database.Activities;
import com.evrebex.tracker.pedometer.database.ActivitiesStatisticHelper;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.LocalSyncTime;
import com.evrebex.tracker.pedometer.database.Persons;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SlideMenuFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = LogUtils.makeLogTag(SlideMenuFragment.class);

    private ImageView mImageViewPersonProfile;

    private TextView mTextViewUserName;

    private ActivityInfoView mActivityInfo;

    /**
     * Must be set before the menu is clicked; onClick calls it without a null check.
     */
    private onSlideMenuItemClickListener mMenuItemClickListener;

    /**
     * Created in onCreateView, which runs before onResume, so getHistoryRecord can use it.
     */
    private DataManager dataManager;

    /**
     * The person read from the local database; read again in each onResume and updated in place by
     * PersonObserver.
     */
    private Persons mPerson;

    public SlideMenuFragment() {

    }

    public void setOnSlideMenuItemClickListener(onSlideMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sliding_menu, null);

        mImageViewPersonProfile = (ImageView) view.findViewById(R.id.image_view_person_profile);
        mTextViewUserName = (TextView) view.findViewById(R.id.textview_user_name);

        mActivityInfo = (ActivityInfoView) view.findViewById(R.id.activity_info_view_total);

        mImageViewPersonProfile.setOnClickListener(this);
        view.findViewById(R.id.relative_today_activity).setOnClickListener(this);
        view.findViewById(R.id.relative_system_setting).setOnClickListener(this);
        view.findViewById(R.id.relative_reminder).setOnClickListener(this);
        view.findViewById(R.id.image_view_close).setOnClickListener(this);

        // Compatible mode is turned on before the observers are registered and before any request
        // goes out.
        dataManager = new DataManager(getActivity());
        dataManager.setCompatibleMode(true);
        dataManager.registerObserver(new HistoryRecordObserver(), Activities.class);
        dataManager.registerObserver(new PersonObserver(), Persons.class);

        // 注册完Observer后，拉取用户数据
        // 拉取当前账号下的Persons
        Accounts accounts = new Select().from(Accounts.class).executeSingle();
        dataManager.getSubData(Accounts.class, accounts.getServerId(), Persons.class).execute();

        mPerson = DatabaseHelper.getInstance().getPersonFromDataBase();
        if (mPerson != null) {
            // Asks for only the newest activity of this person, using the getHeader paging, and
            // passes its reply to SyncHistoryObserver.
            dataManager.getSubData(Persons.class,
                    mPerson.getServerId(),
                    Activities.class)
                    .heads(getHeader())
                    .execute(new SyncHistoryObserver());
        }
        return view;
    }

    /**
     * Shows the totals saved locally right away, then requests the total history; that request
     * passes no callback of its own.
     */
    private void getHistoryRecord() {
        updateLastHistoryRecord();

        if (mPerson != null) {
            dataManager.getSubData(Persons.class, mPerson.getServerId(), Activities.class)
                    .heads(ChartCardUtils.getRequestHeader(HistoryRecordType.total))
                    .execute();
        }

    }

    /**
     * The name is replaced only when the stored nickname is non-null; the photo URL is passed to
     * ImageLoader as it is.
     */
    private void initPersonInfo() {

        mPerson = DatabaseHelper.getInstance().getPersonFromDataBase();
        if (mPerson != null) {
            if (mPerson.getNickName() != null) {
                mTextViewUserName.setText(Utils.formatString(mPerson.getNickName()));
            }

            ImageLoader.getInstance().displayImage(mPerson.getPhotoUrl(), mImageViewPersonProfile);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initPersonInfo();
        getHistoryRecord();
        // Refreshes the distance unit after the totals, since it may have changed in settings
        // while the menu was hidden.
        mActivityInfo.updateDistanceUnit();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Saves whatever totals the info view shows, so the next onResume can display them before
        // the server replies.
        saveCurrentHistoryRecord(mActivityInfo.getCurrentActivities());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_view_person_profile:
                mMenuItemClickListener.onPersonProfileClick(v);
                break;
            case R.id.image_view_close:
                mMenuItemClickListener.onCloseButtonClick(v);
                break;
            case R.id.relative_today_activity:
                mMenuItemClickListener.onTodayActivityClick(v);
                break;
            case R.id.relative_reminder:
                mMenuItemClickListener.onVibrateReminderClick(v);
                break;
            case R.id.relative_system_setting:
                mMenuItemClickListener.onSettingClick(v);
                break;
        }
    }

    public void saveCurrentHistoryRecord(Activities currentActivities) {
        // Tags the record with the current person, so updateLastHistoryRecord can reject another
        // user's totals. With no person stored there is no one to keep them for.
        Persons persons = DatabaseHelper.getInstance().getPersonFromDataBase();
        if (persons != null) {
            currentActivities.setPersonId(persons.getServerId());
            SharedPreferencesManager.getInstance(getActivity()).saveHistoryRecord(currentActivities);
        }
    }

    /**
     * Expects a saved record to exist, since its person id is read whenever a person is stored.
     */
    public void updateLastHistoryRecord() {
        Activities activities = SharedPreferencesManager.getInstance(getActivity()).getHistoryRecord();
        Persons persons = DatabaseHelper.getInstance().getPersonFromDataBase();

        /**
         * 从本地获取上次保存的数据，需要检查是否已切换用户，如果更换了用户就不能显示上一个用户的数据了，
         */
        if (persons != null && persons.getServerId().equals(activities.getPersonId())) {
            mActivityInfo.updateActivityInfo(activities.getCalories(),
                    activities.getSteps(),
                    activities.getDistance());
        }

    }

    /**
     * Only ever raises the shown totals. Example: 5000 steps shown and a local total of 4800
     * leaves the view unchanged.
     */
    public void updateHistoryRecord() {
        Activities activities = ActivitiesStatisticHelper.getInstance().getTotalActivities();
        if (activities.getSteps() > mActivityInfo.getCurrentActivities().getSteps()) {
            mActivityInfo.updateActivityInfo(activities.getCalories(),
                    activities.getSteps(),
                    activities.getDistance());
        }

    }

    /**
     * Paging parameters: sorted by collect time, newest first, starting at 0 with one item, which
     * asks for the latest record only.
     */
    public List<NameValuePair> getHeader() {
        List<NameValuePair> headers = new ArrayList<NameValuePair>();
        headers.add(new BasicNameValuePair("order", "collectTime desc"));
        headers.add(new BasicNameValuePair("start", "0"));
        headers.add(new BasicNameValuePair("size", "1"));
        return headers;
    }


    interface onSlideMenuItemClickListener {

        void onPersonProfileClick(View view);

        void onVibrateReminderClick(View view);

        void onCloseButtonClick(View view);

        void onTodayActivityClick(View view);

        void onSettingClick(View view);

    }

    private class HistoryRecordObserver implements DataObserver<Activities> {

        @Override
        public void onGet(int status, List<Activities> activitiesList) {
            // Only the first record of the reply is shown; an empty reply leaves the view as it
            // is.
            if (activitiesList.size() > 0) {

                Activities totalActivities = activitiesList.get(0);
                mActivityInfo.updateActivityInfo(totalActivities.getCalories(),
                        totalActivities.getSteps(), totalActivities.getDistance());
            }
        }

        @Override
        public void onPost(int status, Activities content) {

        }

        @Override
        public void onDelete(int status) {

        }

        @Override
        public void onPatch(int status) {

        }

        @Override
        public void onException(CloudDataException e) {

        }
    }

    private class PersonObserver implements DataObserver<Persons> {

        @Override
        public void onGet(int status, List<Persons> personList) {
            // On HTTP 200 the list is read from index 0, so it must not be empty.
            if (status == HttpURLConnection.HTTP_OK) {
                Persons syncPerson = personList.get(0);

                if (syncPerson != null && mPerson != null) {
                    // Merges the synced fields into the stored person, then shows the refreshed
                    // name and photo.
                    mPerson.updatePerson(syncPerson);
                    mTextViewUserName.setText(Utils.formatString(mPerson.getNickName()));
                    ImageLoader.getInstance().displayImage(mPerson.getPhotoUrl(), mImageViewPersonProfile);
                }

            }
        }


        @Override
        public void onPost(int status, Persons content) {

        }

        @Override
        public void onDelete(int status) {

        }

        @Override
        public void onPatch(int status) {

        }

        @Override
        public void onException(CloudDataException e) {

        }
    }

    private class SyncHistoryObserver implements DataObserver<Activities> {

        @Override
        public void onGet(int status, List<Activities> content) {
            // The first item is the newest, because the request sorts by collect time descending.
            if (status == HttpURLConnection.HTTP_OK && content != null && !content.isEmpty()) {
                // One sync-time row per person; a new row is made on first sync, and later replies
                // only move the time forward. Example: stored time 1000 and a reply of 900 leave
                // the row as it is.
                LocalSyncTime localSyncTime = new Select().from(LocalSyncTime.class).where("person_id like ?", mPerson.getServerId()).executeSingle();
                if (localSyncTime == null) {
                    LocalSyncTime localTime = new LocalSyncTime();
                    localTime.setSyncTime(content.get(0).getCollectTime());
                    localTime.setPersonId(mPerson.getServerId());
                    localTime.save();
                } else if (localSyncTime.getSyncTime() < content.get(0).getCollectTime()) {
                    localSyncTime.setSyncTime(content.get(0).getCollectTime());
                    localSyncTime.save();

                }


            }


        }

        @Override
        public void onPost(int status, Activities content) {

        }

        @Override
        public void onDelete(int status) {

        }

        @Override
        public void onPatch(int status) {

        }

        @Override
        public void onException(CloudDataException e) {

        }
    }


}
