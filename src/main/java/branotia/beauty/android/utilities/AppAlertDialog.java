/*
 * Builds and shows each dialog on the activity given at construction, with nothing kept between
 * calls.
 */
package branotia.beauty.android.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The app's alert dialogs.
 */
public class AppAlertDialog {
    private Activity mActivity;

    public AppAlertDialog(Activity activity) {
        mActivity = activity;
    }

    /** The title is shown only when isTitle is true **/
    public void showDialog(String title, String message, boolean isTitle) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);
        if (isTitle) {
            mBuilder.setTitle(title);
        }
        // The OK button has no listener, so it only closes the dialog.
        mBuilder.setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public void showAlertWithSingleButton(String title, String message, String buttonText,
            DialogInterface.OnClickListener onClickListener) {
        // Not cancelable, so Back and outside taps leave it open; it ends only through the button,
        // which calls onClickListener.
        new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
                .setCancelable(false).setPositiveButton(buttonText, onClickListener).show();
    }
}
