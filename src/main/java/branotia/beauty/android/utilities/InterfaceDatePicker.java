/*
 * A callback that receives a chosen date as year, month and day numbers.
 */
package branotia.beauty.android.utilities;

public interface InterfaceDatePicker {
    public void onDateSelected(int year, int monthOfYear, int dayOfMonth);

}
