/*
 * Shows a full-screen dialog for choosing one day's opening and closing times and hands the pair
 * back through InterfaceTimePicker. The constructor builds and shows the dialog at once. The Start
 * and End labels flip isStart, which decides whether picker changes write mStringStartTime or
 * mStringEndTime, and setTime loads the chosen string into the picker. Times are kept as "HH:mm"
 * strings, with "00:00" meaning unset: it unchecks the working box and hides the value label, and
 * OK sends it for both times when the box is unchecked. setMinuteInterval reaches internal
 * framework ids and fields by reflection to narrow and restyle the spinners.
 */
package branotia.beauty.android.utilities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import branotia.beauty.android.R;

@SuppressLint({"ValidFragment", "SimpleDateFormat"})
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ScheduleTimePickerFragment {
    TextView mTextView;
    // Minute step. The minute spinner holds indices 0..3, so a stored minute is the index times
    // 15, and it is read back as the minute divided by 15. It becomes 1 when the spinner cannot
    // be narrowed.
    int TIME_PICKER_INTERVAL = 15;
    // True while the Start label is selected, so picker changes go to the start time; false sends
    // them to the end time.
    boolean isStart = true;
    // Start and end times as "HH:mm" strings, where "00:00" stands for no time set; setTime relies
    // on the hour at positions 0-1 and the minute at 3-4.
    String mStringStartTime = "";
    String mStringEndTime = "";
    // Day number used both to pick the lbl_day_ label and as the key passed back to onTimeSet.
    int mDay = 0;
    InterfaceTimePicker mInterfaceTimePicker;
    Activity mActivity;
    TextView mTextViewStartValue, mTextViewEndValue;
    private Dialog mDialogTime;

    @SuppressLint("ValidFragment")
    public ScheduleTimePickerFragment(int day, String startTime, String endTime, InterfaceTimePicker interfaceTimePicker, Activity activity) {
        super();
        mDay = day;
        mStringStartTime = startTime;
        mStringEndTime = endTime;
        mInterfaceTimePicker = interfaceTimePicker;
        mActivity = activity;

        // Building and showing the dialog happen here, so creating an instance opens it; mActivity
        // and the two times must be assigned before this call.
        showTimePickerDialog();
    }

    public String getTimeInFormate(Calendar calendar) {
        Date mDate = calendar.getTime();
        // Formats with the HH:mm pattern in an English locale, so 9:30 in the evening gives
        // "21:30" and seconds are dropped.
        SimpleDateFormat sdf = new SimpleDateFormat(StaticData.DATE_FORMAT_9, new Locale("en"));
        return sdf.format(mDate);
    }

    public void showTimePickerDialog() {
        mDialogTime = new Dialog(mActivity);
        mDialogTime.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background plus a full-size layout leaves all visible framing to
        // dialog_timepicker.
        mDialogTime.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialogTime.setContentView(R.layout.dialog_timepicker);
        mDialogTime.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final TimePicker mTimePicker = mDialogTime.findViewById(R.id.dialog_timepicker_picker);
        final TextView mTextViewDay = mDialogTime.findViewById(R.id.dialog_timepicker_textview_day);

        // Resolves the day label by name, e.g. day 3 reads lbl_day_3; a name that does not exist
        // yields id 0, and getString then throws Resources.NotFoundException.
        int dayRes = mActivity.getResources().getIdentifier("lbl_day_" + mDay, "string", mActivity.getPackageName());
        String dayValue = mActivity.getString(R.string.lbl_time_of) + " " + mActivity.getString(dayRes);
        mTextViewDay.setText(dayValue);

        final TextView mTextViewStart = mDialogTime.findViewById(R.id.dialog_timepicker_textview_start);
        final TextView mTextViewEnd = mDialogTime.findViewById(R.id.dialog_timepicker_textview_end);
        mTextViewStartValue = mDialogTime.findViewById(R.id.dialog_timepicker_textview_start_value);
        mTextViewEndValue = mDialogTime.findViewById(R.id.dialog_timepicker_textview_end_value);
        final CheckBox mCheckBox = mDialogTime.findViewById(R.id.dialog_timepicker_cb_working);

        // The box starts checked only when both times are set; a single unset time leaves it
        // unchecked.
        if (!mStringStartTime.equalsIgnoreCase("00:00") && !mStringEndTime.equalsIgnoreCase("00:00")) {
            mCheckBox.setChecked(true);
        } else {
            mCheckBox.setChecked(false);
        }
        setTimeValue();

        mTextViewStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isStart = true;
                mTextViewStart.setTextColor(ContextCompat.getColor(mActivity, R.color.myPrimaryColor));
                mTextViewEnd.setTextColor(ContextCompat.getColor(mActivity, R.color.dialog_bg));

                mTextViewStartValue.setTextColor(ContextCompat.getColor(mActivity, R.color.myPrimaryColor));
                mTextViewEndValue.setTextColor(ContextCompat.getColor(mActivity, R.color.dialog_bg));

                // Loads the stored time for the side just selected; when that time is "00:00" the
                // picker keeps whatever it showed.
                setTime(mStringStartTime, mTimePicker);
            }
        });

        mTextViewEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isStart = false;
                mTextViewStart.setTextColor(ContextCompat.getColor(mActivity, R.color.dialog_bg));
                mTextViewEnd.setTextColor(ContextCompat.getColor(mActivity, R.color.myPrimaryColor));

                mTextViewStartValue.setTextColor(ContextCompat.getColor(mActivity, R.color.dialog_bg));
                mTextViewEndValue.setTextColor(ContextCompat.getColor(mActivity, R.color.myPrimaryColor));

                setTime(mStringEndTime, mTimePicker);
            }
        });

        mTimePicker.setIs24HourView(true);
        setTime(mStringStartTime, mTimePicker);

        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                Calendar c = Calendar.getInstance();
                // The minute value is a spinner index when the spinner is narrowed, so index 2
                // with interval 15 stores 30 minutes and gives "HH:30"; with interval 1 it is the
                // minute itself.
                c.set(c.MINUTE, view.getCurrentMinute() * TIME_PICKER_INTERVAL);
                c.set(c.HOUR_OF_DAY, view.getCurrentHour());

                if (isStart) {
                    mStringStartTime = getTimeInFormate(c);
                } else {
                    mStringEndTime = getTimeInFormate(c);
                }

                // Any change marks the day as working, so OK will send the edited times.
                mCheckBox.setChecked(true);
                setTimeValue();
            }
        });
        setMinuteInterval(mTimePicker);

        TextView mTextViewDialogSubmit = mDialogTime.findViewById(R.id.dialog_timepicker_textview_ok);
        mTextViewDialogSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecked means a closed day: both times go out as "00:00" whatever was picked.
                if(mCheckBox.isChecked()){
                    mInterfaceTimePicker.onTimeSet(mStringStartTime, mStringEndTime, mDay);
                }else{
                    mInterfaceTimePicker.onTimeSet("00:00", "00:00", mDay);
                }
                mDialogTime.dismiss();
            }
        });

        TextView mTextViewDialogCancel = mDialogTime.findViewById(R.id.dialog_timepicker_textview_cancel);
        mTextViewDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogTime.dismiss();
            }
        });

        mDialogTime.show();
    }

    public void setTimeValue() {
        if (!mStringStartTime.equalsIgnoreCase("00:00")) {
            mTextViewStartValue.setText(mStringStartTime);
            mTextViewStartValue.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the label's space, so the layout does not shift.
            mTextViewStartValue.setVisibility(View.INVISIBLE);
        }

        if (!mStringEndTime.equalsIgnoreCase("00:00")) {
            mTextViewEndValue.setText(mStringEndTime);
            mTextViewEndValue.setVisibility(View.VISIBLE);
        } else {
            mTextViewEndValue.setVisibility(View.INVISIBLE);
        }
    }

    public void setTime(String time, TimePicker timePicker) {
        Log.e("time : ", time);

        if (!time.equalsIgnoreCase("00:00")) {
            // Fixed positions: "14:45" gives hour 14 and minute 45 / 15 = 3, the fourth spinner
            // index; a string not in two-digit HH:mm form throws here.
            timePicker.setCurrentHour(Integer.parseInt(time.substring(0, 2)));
            timePicker.setCurrentMinute(Integer.parseInt(time.substring(3, 5)) / TIME_PICKER_INTERVAL);
        }
    }

    // Narrows the minute spinner to 15-minute steps, using internal view ids found by reflection.
    // On any failure the stock 0..59 spinner stays, and its minutes are then taken as they are.
    public void setMinuteInterval(TimePicker timePicker) {
        // This local shadows the field, so the spinner is always narrowed to 15-minute steps; only
        // the catch below changes the field.
        int TIME_PICKER_INTERVAL = 15;

        try {
            Class<?> classForid = Class.forName("com.android.internal.R$id");
            // The result is unused, but a missing field throws and sends control to the catch.
            classForid.getField("timePicker");

            //Minute
            NumberPicker mMinuteSpinner = timePicker.findViewById(classForid.getField("minute").getInt(null));
            mMinuteSpinner.setMinValue(0);
            // (60 / 15) - 1 = 3, so indices 0..3 show "00", "15", "30" and "45" from the list
            // built below.
            mMinuteSpinner.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
            List<String> displayedValues = new ArrayList<>();
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format("%02d", i));
            }
            mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[0]));
            setDividerColor(mMinuteSpinner);

            //Hour
            NumberPicker mHourSpinner = timePicker.findViewById(classForid.getField("hour").getInt(null));
            setDividerColor(mHourSpinner);
        } catch (Exception e) {
            e.printStackTrace();
            // Only the field changes here, so later onTimeChanged and setTime calls multiply and
            // divide by 1.
            this.TIME_PICKER_INTERVAL = 1;
        }
    }

    private void setDividerColor(NumberPicker picker) {
        // findViewById returns null when no view has the looked-up id, so a null picker is
        // skipped.
        if (picker == null) {
            return;
        }

        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                // Replaces the private mSelectionDivider drawable with a white one; this repeats
                // once per child, and each failure is only logged.
                Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);
                ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(mActivity, R.color.white));
                dividerField.set(picker, colorDrawable);
                picker.invalidate();
            } catch (Exception e) {
                Log.w("setDividerColor", e);
            }
        }
    }

    private void setNumberPickerTextColor(View spinner, int color) {
        // Looks up the framework's numberpicker_input id by name from system resources to reach
        // the spinner's text field.
        int mNumberPickerInputId = Resources.getSystem().getIdentifier("numberpicker_input", "id", "android");
        TextView input = spinner.findViewById(mNumberPickerInputId);
        input.setTextColor(color);
    }
}
