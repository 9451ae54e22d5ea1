/*
 * Opens the schedule time picker dialog, which its constructor shows at once, and reaches it as
 * Robolectric's latest dialog. A recording callback turns each onTimeSet(start, end, day) into one
 * string, so tests compare the list of results. Tests pick times on the platform TimePicker and
 * click the dialog's labels, checkbox and buttons.
 */
package branotia.beauty.android.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import branotia.beauty.android.R;

/**
 * The schedule time picker, opened by its public constructor.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTimePickerFragmentTest {
    private final List<String> mTimesSet = new ArrayList<>();
    /**
     * Only the three-argument callback is recorded; the other overload is ignored.
     */
    private final InterfaceTimePicker mCallback = new InterfaceTimePicker() {
        @Override
        public void onTimeSet(String startTime, String endTime, int day) {
            mTimesSet.add(startTime + "-" + endTime + " day " + day);
        }

        @Override
        public void onTimeSet(String time, boolean isToTime) {
        }
    };
    /**
     * JUnit makes one test instance per test, so each test gets its own host activity.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void okReturnsThePickedTimesInQuarterHours() {
        Dialog dialog = open(1, "09:00", "17:00");
        assertEquals("Working time of Monday", text(dialog, R.id.dialog_timepicker_textview_day));
        TimePicker picker = dialog.findViewById(R.id.dialog_timepicker_picker);
        // The minute spinner is the platform's internal NumberPicker, found by the system id
        // minute. Narrowed to four quarter-hour labels, its value is an index from 0 to 3.
        NumberPicker minutes = picker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        assertArrayEquals(new String[]{"00", "15", "30", "45"}, minutes.getDisplayedValues());
        assertEquals(3, minutes.getMaxValue());
        // Selects the end time, so the picker edits the end.
        dialog.findViewById(R.id.dialog_timepicker_textview_end).performClick();
        picker.setHour(18);
        // Index 2 of 00/15/30/45 is 30, so the end shows 18:30 while the start stays 09:00.
        picker.setMinute(2);
        assertEquals("18:30", text(dialog, R.id.dialog_timepicker_textview_end_value));
        dialog.findViewById(R.id.dialog_timepicker_textview_ok).performClick();
        assertEquals(Arrays.asList("09:00-18:30 day 1"), mTimesSet);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void minutesStayAsPickedWhereTheSpinnerCannotBeNarrowed() {
        // setMinuteInterval is pointed at a new TimePicker, so the dialog's own picker keeps its
        // full 0 to 59 minutes.
        new ScheduleTimePickerFragment(1, "09:00", "17:00", mCallback, mActivity) {
            @Override
            public void setMinuteInterval(TimePicker timePicker) {
                // A picker without the internal minute spinner, as where hidden ids are blocked.
                super.setMinuteInterval(new TimePicker(mActivity));
            }
        };
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.dialog_timepicker_picker);
        picker.setHour(18);
        // Minute 40 shows as 40, with no quarter-hour mapping, in the start value, since the start
        // is edited by default.
        picker.setMinute(40);
        assertEquals("18:40", text(dialog, R.id.dialog_timepicker_textview_start_value));
    }

    @Test
    public void untickedWorkingBoxReturnsMidnightsAndCancelCloses() {
        // Two midnight times open with the working box unticked, and OK then reports 00:00-00:00.
        Dialog dialog = open(3, "00:00", "00:00");
        assertFalse(((CheckBox) dialog.findViewById(R.id.dialog_timepicker_cb_working)).isChecked());
        dialog.findViewById(R.id.dialog_timepicker_textview_ok).performClick();

        dialog = open(2, "09:00", "17:00");
        CheckBox working = dialog.findViewById(R.id.dialog_timepicker_cb_working);
        assertTrue(working.isChecked());
        // Unticking a working day makes OK report midnights instead of 09:00-17:00.
        working.performClick();
        dialog.findViewById(R.id.dialog_timepicker_textview_ok).performClick();
        assertEquals(Arrays.asList("00:00-00:00 day 3", "00:00-00:00 day 2"), mTimesSet);

        dialog = open(4, "10:00", "12:00");
        // Cancel closes without a callback, so the count stays at the two results above.
        dialog.findViewById(R.id.dialog_timepicker_textview_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, mTimesSet.size());
    }

    private Dialog open(int day, String start, String end) {
        // The constructor shows the dialog itself, so the newest dialog is the one just opened.
        new ScheduleTimePickerFragment(day, start, end, mCallback, mActivity);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
