/*
 * Lets the user pick which weekdays a Reminder repeats on, shown as a checkable list built from
 * the reminder's week repeat list. Tapping a row toggles that item in the adapter. Leaving by the
 * title bar's left button or the back key runs goBack, which will not close the page while no day
 * is checked and shows a prompt dialog instead. Once at least one day is checked, goBack stores
 * the adapter's list on the reminder, reports the reminder to the edit listener and pops the page.
 */
package com.evrebex.tracker.pedometer.reminder.reminder;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.common.AlertDialog;
import com.evrebex.tracker.pedometer.database.Reminder;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

import java.util.List;

public class ReminderRepeatFragment extends BaseStackFragment implements TitleBarView.onLeftButtonClickListener,
        AdapterView.OnItemClickListener {
    private  ListView mListViewReminderRepeat;
    private WeekRepeatAdapter mWeekRepeatAdapter;
    private List<WeekRepeatItem> mWeekRepeatItemList;
    private TitleBarView mTitleBarRepeat;
    private AlertDialog mAlertDialog;
    private Reminder mReminder;
    private onReminderEditListener reminderEditListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reminder_repeat, null);
        mTitleBarRepeat = (TitleBarView) view.findViewById(R.id.title_bar_repeat);
        mTitleBarRepeat.setOnLeftButtonClickListener(this);
        mListViewReminderRepeat = (ListView) view.findViewById(R.id.list_view_reminders_repeat);
        // mWeekRepeatItemList is filled by setReminders, which therefore has to run before the
        // view is created; the adapter works on this same list object.
        mWeekRepeatAdapter = new WeekRepeatAdapter(mActivity, mWeekRepeatItemList);
        mListViewReminderRepeat.setAdapter(mWeekRepeatAdapter);
        mListViewReminderRepeat.setOnItemClickListener(this);
        // Create an AlertDialog to show prompt when user should choose at least one repeat day
        mAlertDialog = AlertDialog.getInstance(mActivity.getResources().getString(R.string.dialog_title_choose_repeat_item),
                mActivity.getResources().getString(R.string.dialog_content_should_choose_one));
        // Both buttons only close the dialog, so the user stays on this page and can check a day.
        mAlertDialog.setOnAlertDialogListener(new AlertDialog.OnAlertDialogClickListener() {
            @Override
            public void onLeftButtonClick(DialogFragment dialogFragment) {
                mAlertDialog.dismiss();
            }

            @Override
            public void onRightButtonClick(DialogFragment dialogFragment) {
                mAlertDialog.dismiss();
            }
        });
        return view;
    }

    @Override
    public void onLeftButtonClick(View view) {
        goBack();
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        return true;
    }

    private void goBack() {
        if (!atLeastOneItemChoose()) {
            mAlertDialog.show(getFragmentManager(), "dialog");
        } else {
                // The adapter returns the list it was built with, whose items onItemClick has
                // toggled.
                mReminder.setWeekRepeatList(mWeekRepeatAdapter.getWeekRepeatItemList());
                if (reminderEditListener!=null) {
                    reminderEditListener.onReminderEditComplete(mReminder);
                }
            mActivity.popFragments();
        }
    }

    // When user press back key or title bar left button, check if they have choose at least one item.
    private boolean atLeastOneItemChoose() {
        // ORs every item's flag together. An empty list yields false, so the dialog shows and the
        // page stays open; with every item unchecked the result is also false.
        boolean atLeastOneItemChoose = false;
        for (WeekRepeatItem weekRepeatItem : mWeekRepeatAdapter.getWeekRepeatItemList()) {
            atLeastOneItemChoose |= weekRepeatItem.isCheck();
        }
        return atLeastOneItemChoose;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the tapped day rather than selecting only that day; notifyDataSetChanged then
        // redraws the check boxes from the items.
        mWeekRepeatAdapter.setCheckItem(position);
        mWeekRepeatAdapter.notifyDataSetChanged();
    }

    public void setReminders(Reminder reminder) {
        mReminder = reminder;
        mWeekRepeatItemList = mReminder.getWeekRepeatList();
    }
    public void setReminderEditListener(onReminderEditListener reminderEditListener) {
        this.reminderEditListener=reminderEditListener;
    }
}
