package branotia.beauty.android.utilities;

/**
 * Two time callbacks: start and end times with a day, or a whole time string with the isToTime
 * flag.
 */
public interface InterfaceTimePicker {
    public void onTimeSet(String startTime, String endTime, int day);

    public void onTimeSet(String time, boolean isToTime);

}
