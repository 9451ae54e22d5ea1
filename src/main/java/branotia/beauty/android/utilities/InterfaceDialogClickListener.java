/*
 * A callback with one method, onClick, that takes no arguments and returns nothing.
 */
package branotia.beauty.android.utilities;

public interface InterfaceDialogClickListener {
    public void onClick();
}
