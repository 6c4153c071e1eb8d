/*
 * Lists reminder options as rows of text plus a checkbox, reading each row's text resource and
 * checked flag from a list of CheckListItem. The adapter keeps the caller's list itself rather
 * than a copy, so changes made through setUniqueCheckItem, setCheckItem or by the caller alter the
 * same items that getView later draws.
 */
package com.evrebex.tracker.pedometer.reminder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evrebex.tracker.pedometer.R;

import java.util.List;

public class CheckListAdapter extends BaseAdapter {

    private Context mContext;

    private List<CheckListItem> mCheckListItemList;

    public CheckListAdapter(Context context, List<CheckListItem> checkListItemList) {
        mContext = context;
        mCheckListItemList = checkListItemList;
    }

    @Override

    public int getCount() {
        return mCheckListItemList.size();
    }

    @Override
    public CheckListItem getItem(int position) {
        return mCheckListItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        CheckListItem checkListItem = mCheckListItemList.get(position);
        // Recycled rows already carry a ViewHolder in their tag, so the findViewById lookups run
        // only when a new row is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_reminder_item, null);
            TextView textViewReminder = (TextView) convertView.findViewById(R.id.text_view_reminder_text);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.check_box_selected);

            holder = new ViewHolder();
            holder.textViewReminder = textViewReminder;
            holder.checkBox = checkBox;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textViewReminder.setText(checkListItem.getReminderTextId());
        holder.checkBox.setChecked(checkListItem.isCheck());

        return convertView;
    }

    class ViewHolder {
        TextView textViewReminder ;
        CheckBox checkBox ;
    }

    /**
     * Single-choice selection: picking an item that is already checked changes nothing, while
     * picking an unchecked one, e.g. position 2 of four items, leaves only index 2 checked and the
     * other three cleared. Views show the change the next time getView runs.
     */
    public void setUniqueCheckItem(int position) {
        CheckListItem selectItem = mCheckListItemList.get(position);
        if (selectItem.isCheck()) {
            selectItem.setCheck(true);
        } else {
            for (int i = 0; i < mCheckListItemList.size(); i++) {
                CheckListItem item = mCheckListItemList.get(i);
                if (i == position) {
                    item.setCheck(true);
                } else {
                    item.setCheck(false);
                }
            }
        }
    }

    /**
     * Multi-choice selection: flips only the item at position and leaves every other item as it
     * is.
     */
    public void setCheckItem(int position) {
        CheckListItem item = mCheckListItemList.get(position);
        if (item.isCheck()) {
            item.setCheck(false);
        } else {
            item.setCheck(true);
        }
    }



}
