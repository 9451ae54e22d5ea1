/*
 * Extends the platform progress dialog with a static show that applies the title, message and
 * indeterminate mode. It then shows the dialog and returns it so the caller can dismiss it later.
 */
package branotia.beauty.android.views;

import android.content.Context;

/**
 * The app's loading dialog.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
        ProgressDialog mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);
        mProgressDialog.setIndeterminate(indeterminate);
        mProgressDialog.show();
        return mProgressDialog;
    }
}
