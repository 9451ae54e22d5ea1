/*
 * Dialog that lays out a moment's views full screen, each with its own layout params, and logs a
 * debug note if its window detaches while not marked as closed. Only the map constructor builds
 * content and starts RotationService; the other two only forward to Dialog. setCloseAction is the
 * only way the flag changes.
 */
package com.lorrino.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorrino.R;
import com.lorrino.provider.Lorrino;
import com.lorrino.provider.RotationService;

import java.util.Map;

/**
 * Lorrino dialog class that shows the views of a moment
 */
class MomentDlg extends Dialog {

    private static final String TAG = MomentDlg.class.getSimpleName();

    private boolean isCloseAction;

    /**
     * MomentDlg constructor
     */
    MomentDlg(@NonNull Context context, @NonNull Map<View, FrameLayout.LayoutParams> views) {
        super(context, R.style.DialogTheme);
        // FrameLayout draws later children over earlier ones, so the map's iteration order decides
        // which view ends up on top.
        FrameLayout layout = new FrameLayout(context);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);

        for (View view : views.keySet()) {
            layout.addView(view, views.get(view));
        }

        setContentView(layout);

        RotationService.startService(context);
    }

    /**
     * Builds no content and does not start RotationService.
     */
    public MomentDlg(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected MomentDlg(@NonNull Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Marks whether the dialog is being closed on purpose
     */
    void setCloseAction(boolean isCloseAction) {
        this.isCloseAction = isCloseAction;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Logs only when debug logging is on and setCloseAction(true) has not been called.
        if (!isCloseAction && Lorrino.DEBUG_LOG) {
            Log.d(TAG, "Your dialog was detached from window due to orientation change. \nYou can see an error log" +
                    " from Android system that Activity has leaked window. \nDon't pay attention to this error - " +
                    "Lorrino SDK will close the dialog automatically and cleanup resources");
        }
    }
}
