package branotia.beauty.android.utilities;

/**
 * Two time callbacks: hours and minutes with a position, or a whole time string with the isToTime
 * flag.
 */
public interface InterfaceTimePicker {
    public void onTimeSet(String hours, String minutes, int postion);

    public void onTimeSet(String time, boolean isToTime);

}
