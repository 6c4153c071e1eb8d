package com.evrebex.tracker.pedometer.reminder;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evrebex.portal.data.activeandroid.query.Select;
import com.evrebex.stub.band.StandInBand;
import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.ble.common.DataHandleCompleteListener;
import com.evrebex.tracker.pedometer.ble.datahandler.PedometerCommandFactory;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEvent;
import com.evrebex.tracker.pedometer.ble.entity.PedometerEventType;
import com.evrebex.tracker.pedometer.ble.gatewaymodule.GatewayProxy;
import com.evrebex.tracker.pedometer.database.Alarm;
import com.evrebex.tracker.pedometer.database.DatabaseHelper;
import com.evrebex.tracker.pedometer.database.Reminder;
import com.evrebex.tracker.pedometer.reminder.alarm.AddOrEditAlarmFragment;
import com.evrebex.tracker.pedometer.reminder.alarm.SettingAlarmFragment;
import com.evrebex.tracker.pedometer.reminder.reminder.ReminderRepeatFragment;
import com.evrebex.tracker.pedometer.wheel.HourMinuteWheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static com.evrebex.tracker.pedometer.reminder.BoundBand.alert;
import static com.evrebex.tracker.pedometer.reminder.BoundBand.answer;
import static com.evrebex.tracker.pedometer.reminder.BoundBand.click;
import static com.evrebex.tracker.pedometer.reminder.BoundBand.find;
import static com.evrebex.tracker.pedometer.reminder.BoundBand.idle;
import static com.evrebex.tracker.pedometer.reminder.BoundBand.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Slide menu → vibrate reminder: the alarms and the sit reminder, against the stand-in band. */
@RunWith(RobolectricTestRunner.class)
public class VibrateReminderTest {
    /**
     * The band started in setUp; only tests that call BoundBand.connect actually link to it.
     */
    private StandInBand mBand;

    @Before
    public void setUp() {
        mBand = BoundBand.storePersonWithBand();
        // the add/edit page is one per process, and earlier tests' screens never end
        ReflectionHelpers.setStaticField(AddOrEditAlarmFragment.class, "sInstance", null);
    }

    /**
     * Starts the activity, idles so its first page shows, then taps the given menu row to open
     * that screen.
     */
    private VibrateReminderActivity open(int row) {
        VibrateReminderActivity activity = Robolectric.buildActivity(VibrateReminderActivity.class).setup().get();
        idle(100);
        click(activity, row);
        return activity;
    }

    /**
     * Builds an open alarm tied to the currently bound device's name. Serial 0 is passed when the
     * alarm is only sent to the band.
     */
    private static Alarm alarm(int serial, String time) {
        Alarm alarm = new Alarm();
        alarm.setSerialNumber(serial);
        alarm.setTime(time);
        alarm.setOpen(true);
        alarm.setDeviceName(DatabaseHelper.getInstance().getBindDeviceName());
        return alarm;
    }

    private static void storedAlarm(int serial, String time) {
        alarm(serial, time).save();
    }

    private static List<Alarm> alarms() {
        // Ordered by serial, so index 0 is the lowest serial.
        return new Select().from(Alarm.class).orderBy("serial_number asc").execute();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String detail(VibrateReminderActivity activity, int row) {
        View view = find(activity, row);
        return ((TextView) view.findViewById(R.id.text_view_detail_right)).getText().toString();
    }

    /**
     * The position counts among the list's child views, not adapter items.
     */
    private static ToggleButton rowSwitch(VibrateReminderActivity activity, int position) {
        ListView list = find(activity, R.id.list_view_vibrate);
        return (ToggleButton) list.getChildAt(position).findViewById(R.id.vibrate_item_is_open);
    }

    /**
     * Calls the list's long-click listener directly with a null view and the position as id, then
     * idles so the delete dialog appears.
     */
    private static void longPress(VibrateReminderActivity activity, int position) {
        ListView list = find(activity, R.id.list_view_vibrate);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        idle(100);
    }

    @Test
    public void alarmIsAddedAndEditedWhenTheBandTakesIt() {
        BoundBand.connect(mBand);
        VibrateReminderActivity activity = open(R.id.setting_vibrating_alarm);
        // With the table empty, the no-alarm placeholder is shown.
        assertEquals(View.VISIBLE, find(activity, R.id.linear_no_vibrate).getVisibility());

        click(activity, R.id.button_add_alarm_now);
        HourMinuteWheelView wheel = find(activity, R.id.hour_minute_wheel_view);
        wheel.setCurrentHour(7);
        wheel.setCurrentMinute(30);
        click(activity, R.id.setting_text_view_repeat);
        ((ListView) find(activity, R.id.list_view_alarm_repeat)).performItemClick(null, 1, 1);
        // Back returns from the repeat page to the add page.
        activity.onBackPressed();
        idle(100);
        click(activity, R.id.setting_text_view_label);
        EditText label = find(activity, R.id.edit_text_label);
        label.setText("Walk");
        // The IME done action commits the label.
        label.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle(100);
        // The band accepts the save, so the add page closes back to the alarm list.
        click(activity, R.id.button_right);

        assertTrue(top(activity) instanceof SettingAlarmFragment);
        Alarm added = alarms().get(0);
        // The first alarm added gets serial 1.
        assertEquals(1, added.getSerialNumber());
        assertEquals("07:30", added.getTime());
        assertEquals("Walk", added.getLabel());
        assertEquals(1 << 1, added.getRepeat());

        ((ListView) find(activity, R.id.list_view_vibrate)).performItemClick(null, 0, 0);
        idle(100);
        ((HourMinuteWheelView) find(activity, R.id.hour_minute_wheel_view)).setCurrentMinute(45);
        click(activity, R.id.button_right);
        // Still one alarm: the edit replaced the existing row instead of adding another.
        assertEquals(1, alarms().size());
        assertEquals("07:45", alarms().get(0).getTime());
        ListView list = find(activity, R.id.list_view_vibrate);
        // The list's adapter shows the new time without the page being reopened.
        assertEquals("07:45", ((Alarm) list.getAdapter().getItem(0)).getTime());
    }

    @Test
    public void alarmsAreReadFromTheBandThenSwitchedAndDeletedWithOneCancel() {
        BoundBand.connect(mBand);
        // The alarm is put only on the band, through the gateway. Opening the page reads it into
        // the local table.
        GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceAddAlarmCommand(alarm(0, "06:15")));
        idle(100);
        VibrateReminderActivity activity = open(R.id.setting_vibrating_alarm);
        assertEquals(1, alarms().size());
        assertEquals("06:15", alarms().get(0).getTime());

        // The band accepts the switch, so the stored alarm turns off.
        rowSwitch(activity, 0).performClick();
        idle(100);
        assertFalse(alarms().get(0).isOpen());

        longPress(activity, 0);
        // Cancelling closes the dialog and keeps the alarm.
        answer(activity, false);
        assertNull(alert(activity));
        assertEquals(1, alarms().size());
        longPress(activity, 0);
        answer(activity, true);
        assertTrue(alarms().isEmpty());
        assertEquals(0, ((ListView) find(activity, R.id.list_view_vibrate)).getAdapter().getCount());
    }

    @Test
    public void aSwitchAnswersOnlyItsOwnRowSoLaterAddsAndEditsSave() {
        BoundBand.connect(mBand);
        // Two alarms exist only on the band, at 06:15 and 07:15.
        for (String time : new String[]{"06:15", "07:15"}) {
            GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceAddAlarmCommand(alarm(0, time)));
            idle(100);
        }
        VibrateReminderActivity activity = open(R.id.setting_vibrating_alarm);
        // Row 1 is switched off and row 0 deleted. Then a new alarm is added at 08:00 and edited
        // to 08:45.
        rowSwitch(activity, 1).performClick();
        idle(100);
        longPress(activity, 0);
        answer(activity, true);
        click(activity, R.id.button_right);
        HourMinuteWheelView wheel = find(activity, R.id.hour_minute_wheel_view);
        wheel.setCurrentHour(8);
        wheel.setCurrentMinute(0);
        click(activity, R.id.button_right);
        assertTrue(top(activity) instanceof SettingAlarmFragment);
        ((ListView) find(activity, R.id.list_view_vibrate)).performItemClick(null, 1, 1);
        idle(100);
        ((HourMinuteWheelView) find(activity, R.id.hour_minute_wheel_view)).setCurrentMinute(45);
        click(activity, R.id.button_right);

        assertTrue(top(activity) instanceof SettingAlarmFragment);
        List<String> saved = new ArrayList<>();
        for (Alarm alarm : alarms()) {
            saved.add(alarm.getSerialNumber() + " " + alarm.getTime() + " " + alarm.isOpen());
        }
        // The new alarm takes the freed serial 1, while 07:15 keeps serial 2 and its off state.
        assertEquals("[1 08:45 true, 2 07:15 false]", saved.toString());
        List<String> onBand = new ArrayList<>();
        // Collects each GET_ALARM event from the band's reply. It is registered only around the
        // get command and removed after it.
        DataHandleCompleteListener listener = data -> {
            if (((PedometerEvent) data).getType() == PedometerEventType.GET_ALARM) {
                Alarm alarm = (Alarm) ((PedometerEvent) data).getContent();
                onBand.add(alarm.getSerialNumber() + " " + alarm.getTime() + " " + alarm.isOpen());
            }
        };
        GatewayProxy.getInstance().registerOnDataHandleCompleteListener(listener);
        GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceGetAlarmCommand());
        idle(200);
        GatewayProxy.getInstance().unRegisterOnDataHandleCompleteListener(listener);
        // Sorting puts the band's list in serial order to match the table; both serials are single
        // digits, so string order equals number order.
        Collections.sort(onBand);
        assertEquals(saved, onBand);
    }

    @Test
    public void twoSwitchesBeforeTheRepliesAreEachSaved() {
        BoundBand.connect(mBand);
        for (String time : new String[]{"06:15", "07:15"}) {
            GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceAddAlarmCommand(alarm(0, time)));
            idle(100);
        }
        VibrateReminderActivity activity = open(R.id.setting_vibrating_alarm);
        // Both switches are clicked before any idle, so both replies arrive afterwards and each
        // must still update its own row.
        rowSwitch(activity, 1).performClick();
        rowSwitch(activity, 0).performClick();
        idle(100);
        assertFalse(alarms().get(0).isOpen());
        assertFalse(alarms().get(1).isOpen());
    }

    @Test
    public void pagesPausedBeforeTheBandRepliesStillHearIt() {
        BoundBand.connect(mBand);
        GatewayProxy.getInstance().writeDateToDevice(PedometerCommandFactory.getInstance().produceAddAlarmCommand(alarm(0, "06:15")));
        idle(100);
        // The controller is kept so the activity can be paused and resumed while a band reply is
        // pending.
        ActivityController<VibrateReminderActivity> controller = Robolectric.buildActivity(VibrateReminderActivity.class).setup();
        VibrateReminderActivity activity = controller.get();
        idle(100);
        click(activity, R.id.setting_vibrating_alarm);
        longPress(activity, 0);
        // The confirm button is clicked directly, not through answer(), so no idle runs before the
        // pause. The band's reply is only handled after resume.
        alert(activity).getView().findViewById(R.id.button_alert_right).performClick();
        controller.pause().resume();
        idle(100);
        assertTrue(alarms().isEmpty());
        assertNull(alert(activity));

        activity.onBackPressed();
        idle(100);
        click(activity, R.id.setting_sit_alarm);
        ((ToggleButton) find(activity, R.id.toggle_reminder_enable)).performClick();
        // The reminder toggle is changed, then the page is paused and resumed before the save is
        // tapped.
        controller.pause().resume();
        click(activity, R.id.button_right);
        assertTrue(top(activity) instanceof VibrateReminderFragment);
        assertTrue(new Select().from(Reminder.class).<Reminder>executeSingle().isOpen());
    }

    @Test
    public void alarmChangesTheBandRefusesAreNotSaved() {
        BoundBand.connect(mBand);
        // This alarm, serial 5, is stored only locally, so the band refuses both switching and
        // deleting it. The table must stay unchanged.
        storedAlarm(5, "08:00");
        VibrateReminderActivity activity = open(R.id.setting_vibrating_alarm);

        rowSwitch(activity, 0).performClick();
        idle(100);
        assertEquals(string(R.string.toast_set_alarm_fail), toast());
        assertTrue(alarms().get(0).isOpen());
        longPress(activity, 0);
        answer(activity, true);
        assertEquals(string(R.string.toast_set_alarm_fail), toast());
        assertEquals(1, alarms().size());
    }

    @Test
    public void withoutTheBandAlarmsAndReminderAreNotChanged() {
        // Eight stored alarms, 08:01 to 08:08, with no band connected.
        for (int i = 1; i <= 8; i++) {
            storedAlarm(i, "08:0" + i);
        }
        VibrateReminderActivity activity = open(R.id.setting_vibrating_alarm);
        // With eight alarms, the add button is refused with the out-of-number toast and the list
        // page stays.
        click(activity, R.id.button_right);
        assertEquals(string(R.string.toast_out_of_vibrate_number), toast());
        assertTrue(top(activity) instanceof SettingAlarmFragment);

        rowSwitch(activity, 0).performClick();
        idle(100);
        assertEquals(string(R.string.toast_device_no_connect), toast());
        // The refused switch is put back, so the row still shows on.
        assertTrue(rowSwitch(activity, 0).isChecked());
        longPress(activity, 0);
        answer(activity, true);
        assertEquals(8, alarms().size());

        alarms().get(7).delete();
        activity = open(R.id.setting_vibrating_alarm);
        click(activity, R.id.button_right);
        // With seven alarms left, add opens the page; the later save fails only for lack of a
        // connection.
        assertTrue(top(activity) instanceof AddOrEditAlarmFragment);
        // The toast is reset so the next check sees only the toast from this save.
        ShadowToast.reset();
        click(activity, R.id.button_right);
        assertEquals(string(R.string.toast_device_no_connect), toast());
        assertEquals(7, alarms().size());

        activity = open(R.id.setting_sit_alarm);
        ((ToggleButton) find(activity, R.id.toggle_reminder_enable)).performClick();
        click(activity, R.id.button_right);
        assertEquals(string(R.string.toast_device_no_connect), toast());
        // The reminder toggle is not saved either: no Reminder row exists.
        assertNull(new Select().from(Reminder.class).executeSingle());
    }

    @Test
    public void sitReminderIsReadFromAndSentToTheBand() {
        BoundBand.connect(mBand);
        VibrateReminderActivity activity = open(R.id.setting_sit_alarm);
        ToggleButton enable = find(activity, R.id.toggle_reminder_enable);
        assertFalse(enable.isChecked());
        // With no reminder stored, the page shows the 09:00~18:00 range.
        assertEquals("09:00~18:00", detail(activity, R.id.setting_text_view_reminder_at));

        enable.performClick();
        assertEquals(View.VISIBLE, find(activity, R.id.linear_reminder_detail).getVisibility());
        ((ListView) find(activity, R.id.list_view_reminders_period)).performItemClick(null, 3, 3);
        click(activity, R.id.setting_text_view_reminder_on);
        ((ListView) find(activity, R.id.list_view_reminders_repeat)).performItemClick(null, 0, 0);
        activity.onBackPressed();
        idle(100);
        click(activity, R.id.setting_text_view_reminder_at);
        ((HourMinuteWheelView) find(activity, R.id.wheel_view_start)).setCurrentHour(10);
        ((HourMinuteWheelView) find(activity, R.id.wheel_view_end)).setCurrentHour(20);
        activity.onBackPressed();
        idle(100);
        click(activity, R.id.button_right);

        assertTrue(top(activity) instanceof VibrateReminderFragment);
        Reminder saved = new Select().from(Reminder.class).executeSingle();
        assertTrue(saved.isOpen());
        assertEquals(120, saved.getPeriod());
        assertEquals(0x7e, saved.getRepeat());
        assertEquals(10, saved.getStartTime().get(Calendar.HOUR_OF_DAY));
        assertEquals(20, saved.getEndTime().get(Calendar.HOUR_OF_DAY));

        // The local row is deleted and the page reopened. The enabled state and the 120 period
        // come back, which the test name attributes to reading the band.
        saved.delete();
        activity = open(R.id.setting_sit_alarm);
        assertTrue(((ToggleButton) find(activity, R.id.toggle_reminder_enable)).isChecked());
        assertEquals(120, new Select().from(Reminder.class).<Reminder>executeSingle().getPeriod());
    }

    @Test
    public void aClosedReminderShowsItsToggleOff() {
        // setOpen is never called on this reminder, and it is expected to be closed: the toggle
        // shows off and the details stay hidden.
        Reminder closed = new Reminder();
        closed.setStartTime("09:00");
        closed.setEndTime("18:00");
        closed.setPeriod(60);
        closed.setRepeat(0x7f);
        closed.save();
        VibrateReminderActivity activity = open(R.id.setting_sit_alarm);
        assertFalse(((ToggleButton) find(activity, R.id.toggle_reminder_enable)).isChecked());
        assertEquals(View.INVISIBLE, find(activity, R.id.linear_reminder_detail).getVisibility());
    }

    @Test
    public void reminderNeedsADayAndHoursInOrder() {
        VibrateReminderActivity activity = open(R.id.setting_sit_alarm);
        ((ToggleButton) find(activity, R.id.toggle_reminder_enable)).performClick();
        click(activity, R.id.setting_text_view_reminder_on);
        ListView days = find(activity, R.id.list_view_reminders_repeat);
        // Each of the seven day rows is clicked once. Leaving the page then raises an alert, and
        // confirming it keeps the repeat page open.
        for (int i = 0; i < 7; i++) {
            days.performItemClick(null, i, i);
        }
        activity.onBackPressed();
        idle(100);
        assertNotNull(alert(activity));
        answer(activity, true);
        assertTrue(top(activity) instanceof ReminderRepeatFragment);
        // Row 2 is chosen, and the summary reads Tuesday followed by a trailing space.
        days.performItemClick(null, 2, 2);
        activity.onBackPressed();
        idle(100);
        assertEquals(string(R.string.tuesday) + " ", detail(activity, R.id.setting_text_view_reminder_on));

        click(activity, R.id.setting_text_view_reminder_at);
        ((HourMinuteWheelView) find(activity, R.id.wheel_view_start)).setCurrentHour(21);
        ((HourMinuteWheelView) find(activity, R.id.wheel_view_end)).setCurrentHour(9);
        activity.onBackPressed();
        idle(100);
        assertEquals(string(R.string.toast_set_time_wrong), toast());
        assertEquals("08:00~22:00", detail(activity, R.id.setting_text_view_reminder_at));
    }
}
