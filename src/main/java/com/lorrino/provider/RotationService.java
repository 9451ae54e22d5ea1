/*
 * Records the screen orientation when the service starts and, on the first configuration change
 * that reports a different orientation, calls Lorrino.dismissDialogsIfNeeded and stops itself.
 * Binding is not supported.
 */
package com.lorrino.provider;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class RotationService extends Service {
    private int orientation;

    public static void startService(@NonNull Context context) {
        Intent intent = new Intent(context, RotationService.class);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read on every start command, so a later start resets the baseline that
        // onConfigurationChanged compares against.
        orientation = getResources().getConfiguration().orientation;
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig != null && orientation != newConfig.orientation) {
            Lorrino.dismissDialogsIfNeeded();
            // Stopping here means later rotations need a new startService call to be tracked
            // again.
            stopSelf();
        }
        super.onConfigurationChanged(newConfig);
    }
}
