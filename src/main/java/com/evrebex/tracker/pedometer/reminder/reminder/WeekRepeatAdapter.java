/*
 * Feeds a ListView with one row per WeekRepeatItem, each row showing the day's name and a check
 * box that mirrors the item's flag. It keeps the list reference it was given, so setCheckItem
 * changes the caller's items directly and getWeekRepeatItemList hands back that same list.
 */
package com.evrebex.tracker.pedometer.reminder.reminder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evrebex.tracker.pedometer.R;

import java.util.List;

public class WeekRepeatAdapter extends BaseAdapter {
    private Context mContext;
    private List<WeekRepeatItem> mWeekRepeatItems;

    public WeekRepeatAdapter(Context context, List<WeekRepeatItem> weekRepeatItems) {
        mContext = context;
        mWeekRepeatItems = weekRepeatItems;
    }

    @Override
    public int getCount() {
        return mWeekRepeatItems.size();
    }

    @Override
    public WeekRepeatItem getItem(int position) {
        return mWeekRepeatItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; the fragments here go by position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        WeekRepeatItem weekRepeatItem = mWeekRepeatItems.get(position);
        TextView textViewReminder;
        CheckBox checkBox;
        // Rows are inflated once and then recycled with their ViewHolder kept in the view tag,
        // which avoids repeated findViewById lookups.
        if (convertView==null) {
            convertView = LayoutInflater.from(mContext).
                    inflate(R.layout.layout_reminder_item, null);
            textViewReminder = (TextView) convertView.findViewById(R.id.text_view_reminder_text);
            checkBox = (CheckBox) convertView.findViewById(R.id.check_box_selected);
            holder = new ViewHolder();
            holder.textViewReminder = textViewReminder;
            holder.checkBox = checkBox;
            convertView.setTag(holder);
        } else{
            holder = (ViewHolder)convertView.getTag();
        }
        // Text and check state are both reset on every call, so a recycled row never keeps the
        // previous item's values.
        holder.textViewReminder.setText(weekRepeatItem.getRepeatItem().getResourceIdOfName());
        holder.checkBox.setChecked(weekRepeatItem.isCheck());
        return convertView;
    }

    /**
     * Toggle check state of specified position
     */
    public void setCheckItem(int position) {
        // Flips the flag, so a checked day becomes unchecked and the reverse; the caller must call
        // notifyDataSetChanged to redraw.
        WeekRepeatItem weekRepeatItem = mWeekRepeatItems.get(position);
        if (weekRepeatItem.isCheck()) {
            weekRepeatItem.setCheck(false);
        } else {
            weekRepeatItem.setCheck(true);
        }
    }

    public List<WeekRepeatItem> getWeekRepeatItemList() {
        return mWeekRepeatItems;
    }

    class ViewHolder {
        CheckBox checkBox;
        TextView textViewReminder;
    }
}
