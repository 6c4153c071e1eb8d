/*
 * Backs the alarm list, where each row shows an alarm's time, its label (cut to eight characters)
 * with its repeat days, and an on/off toggle. When a toggle flips while the band is connected, the
 * alarm is queued, the shared listener is registered, and an edit-alarm command is sent. The
 * SET_ALARM reply then either commits the new state to mCheckedStates and the database, or reverts
 * it. mCheckedStates runs parallel to dataList by index, so addAlarm, deleteAlarm and replaceAlarm
 * change both lists together.
 */
package com.evrebex.tracker.pedometer.reminder.alarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.DataHandleCompleteListener;
import com.evrebex.tracker.pedometer.ble.common.GatewayState;
import com.evrebex.tracker.pedometer.ble.datahandler.PedometerCommandFactory;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEvent;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEventType;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.common.PromptUtil;
import com.evrebex.tracker.pedometer.database.Alarm;
import com.evrebex.tracker.pedometer.reminder.reminder.WeekRepeatItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AlarmListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private List<Alarm> dataList;
    private Context context;

    /**
     * The last on/off state confirmed for each row, at the same index as dataList. getView draws
     * from this list rather than from alarm.isOpen(), because onCheckedChanged sets isOpen before
     * the band has answered.
     */
    private ArrayList<Boolean> mCheckedStates = new ArrayList<>();
    /**
     * Alarms whose switch change was sent to the device, oldest first. The SET_ALARM reply carries
     * no alarm, and replies come in the order the changes were sent, so each answers the oldest.
     */
    private LinkedList<Alarm> mCheckChangeAlarms = new LinkedList<>();
    private int mDeletePosition;
    
    /**
     * Registered each time a toggle command is sent. It acts only on SET_ALARM events and ignores
     * every other result.
     */
    private DataHandleCompleteListener mDataHandleCompleteListener = new DataHandleCompleteListener() {

		@Override
		public void onDataHandleComplete(Object result) {
			if (result != null && result instanceof PedometerEvent) {
				PedometerEvent pedometerEvent = (PedometerEvent) result;
				if (pedometerEvent.getType() == PedometerEventType.SET_ALARM) {
					// poll yields null when nothing is queued, so a stray SET_ALARM reply also
					// removes this listener.
					Alarm alarm = mCheckChangeAlarms.poll();
					// Heard until no change waits: later SET_ALARM replies answer the add or edit page.
					if (mCheckChangeAlarms.isEmpty()) {
						GatewayProxy.getInstance().unRegisterOnDataHandleCompleteListener(this);
					}
					// The row is found again, since rows may have been deleted meanwhile. A deleted
					// alarm is gone from the device too, so nothing is committed for it.
					int position = dataList.indexOf(alarm);
					if (position < 0) {
						return;
					}
					if (pedometerEvent.isSuccess()) {
						// Vibrates the band to acknowledge the change. No redraw is needed,
						// because the toggle already shows the state now being confirmed.
						GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceMotorVibrateCommand(1));
						mCheckedStates.set(position,alarm.isOpen());
						alarm.save();
					} else {
						// Revert the switch state since the device rejected the change
						alarm.setOpen(alarm.isOpen() ? false : true);
						alarm.save();
						// isOpen held the requested state, so flipping it restores the old one;
						// the redraw then resets the toggle from mCheckedStates.
						mCheckedStates.set(position, alarm.isOpen());
						notifyDataSetChanged();
						PromptUtil.showToast(context, R.string.toast_set_alarm_fail);
					}
				} 
			}
			
		}

	};

    /**
     * Keeps the caller's list by reference, so the caller sees later adds and deletes.
     * mCheckedStates is seeded from each alarm's isOpen in list order.
     */
    public AlarmListAdapter(Context context, List<Alarm> dataList) {
        this.dataList = dataList;
        this.context = context;
        for (int i=0; i<dataList.size(); i++) {
            mCheckedStates.add(dataList.get(i).isOpen());
        }
    }

    public List<Alarm> getDataList() {
        return dataList;
    }

    /**
     * mCheckedStates is left as it is, so the new list must match it index for index.
     */
    public void setDataList(List<Alarm> dataList) {
        this.dataList = dataList;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Alarm alarm = dataList.get(position);
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_view_vibrate_item, null);
            TextView textViewTime = (TextView) convertView.findViewById(R.id.vibrate_item_time);
            TextView textViewDetail = (TextView) convertView.findViewById(R.id.vibrate_item_detail);
            ToggleButton switchIsOpen = (ToggleButton) convertView.findViewById(R.id.vibrate_item_is_open);

            holder = new ViewHolder();
            holder.switchIsOpen = switchIsOpen;
            holder.textViewTime = textViewTime;
            holder.textViewDetail = textViewDetail;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textViewTime.setText(alarm.getTime());
        String repeatDayString = getRepeatDayString(alarm);
        if (alarm.getLabel() != null && !alarm.getLabel().isEmpty()) {
        	String label ="";
        	// A label over eight characters is cut and marked: "Breakfast time" becomes
        	// "Breakfas...". The detail line then reads "Breakfas...," followed by the repeat
        	// days.
        	if (alarm.getLabel().length() > 8) {
				label = alarm.getLabel().substring(0, 8) + "...";
			} else {
				label = alarm.getLabel();
			}
            holder.textViewDetail.setText(label + "," + repeatDayString);
        }else {
        	holder.textViewDetail.setText(repeatDayString);
		}
        
        // Rewritten on every bind because recycled rows move to other positions; onCheckedChanged
        // reads this tag to find its alarm.
        holder.switchIsOpen.setTag(position);
        // The switch shows mCheckedStates, the last state confirmed by the device. The listener is
        // detached first, so showing that state sends no command to the band.
        holder.switchIsOpen.setOnCheckedChangeListener(null);
        holder.switchIsOpen.setChecked(mCheckedStates.get(position));
        holder.switchIsOpen.setOnCheckedChangeListener(this);

        return convertView;
    }

    /**
     * Swaps in the edited alarm at the same index and takes its on/off state as confirmed; the
     * caller is left to redraw.
     */
    public void replaceAlarm(Alarm alarm, int position) {
        dataList.remove(position);
        mCheckedStates.set(position, alarm.isOpen());
        dataList.add(position, alarm);
    }

    /**
     * Joins the names of the checked days, each followed by a space; for example, Monday and
     * Friday give their two names with a trailing space. When the count reaches seven, the
     * all-week string is returned instead. With no day checked, the result is an empty string.
     */
    private String getRepeatDayString(Alarm alarm) {
        List<WeekRepeatItem> weekRepeatItems = alarm.getWeekRepeatList();
        int count = 0;
        int weekTotal = 7;
        StringBuilder repeatDay = new StringBuilder();
        for (WeekRepeatItem weekRepeatItem : weekRepeatItems) {
            if (weekRepeatItem.isCheck()) {
                ++count;
                repeatDay.append(context.getString(weekRepeatItem.getRepeatItem().getResourceIdOfName()) + " ");
            } else {
                continue;
            }
        }

        return count == weekTotal ? context.getString(R.string.toast_repeat_all_week) : repeatDay.toString();
    }

    /**
     * Cached on each row view through its tag, so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        ToggleButton switchIsOpen;
        TextView textViewTime;
        TextView textViewDetail;

    }

    public void addAlarm(Alarm alarm) {
		dataList.add(alarm);
		mCheckedStates.add(alarm.isOpen());
		notifyDataSetChanged();
	}
    
    /**
     * Removes from both lists at the same index; the caller must call notifyDataSetChanged.
     */
    public void deleteAlarm(int position) {
		mCheckedStates.remove(position);
		dataList.remove(position);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int position = (Integer) buttonView.getTag(); 
		
		if (GatewayProxy.getInstance().getCurrentState()  == GatewayState.CONNECTED) {
			Alarm alarm = dataList.get(position);
			// Queued before the command goes out so the reply can find it. Setting isOpen now
			// makes the command carry the requested state, while mCheckedStates still holds the
			// old one.
			mCheckChangeAlarms.add(alarm);
			alarm.setOpen(isChecked);
			GatewayProxy.getInstance().registerOnDataHandleCompleteListener(mDataHandleCompleteListener);
			GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceEditAlarmCommand(alarm));
		} else {
			
			PromptUtil.showToast(context, R.string.toast_device_no_connect);
			// CompoundButton does not notify again from inside its own callback, so flipping back
			// here sends nothing.
			buttonView.setChecked(!isChecked);
		}
	
	}

	@Override
	public void onClick(View v) {
		// The clicked view's tag must hold a row position. The delete command names that alarm by
		// its serial number.
		int position = (Integer) v.getTag();
		if (GatewayProxy.getInstance().getCurrentState()  == GatewayState.CONNECTED) {
			mDeletePosition = position;
			GatewayProxy.getInstance().registerOnDataHandleCompleteListener(mDataHandleCompleteListener);
			GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceDeleteAlarmCommand(dataList.get(position).getSerialNumber()));
		} else {
			PromptUtil.showToast(context, R.string.toast_device_no_connect);
		}
	}

}
