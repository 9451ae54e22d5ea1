/*
 * Stateless static helpers: finding a named file in fixed system directories, checking and
 * coercing values against LorrinoDObjType kinds, saving a JPEG screenshot of an activity window,
 * logging missing manifest permissions, and querying the current thread, the app label and network
 * state. The methods share no state apart from the log tag.
 */
package com.lorrino.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.lorrino.model.LorrinoDObjType;
import com.lorrino.model.LorrinoDynamicObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Returns true as soon as a file with this name exists in any listed directory. The name is
     * appended directly to each path, so it should not start with a slash. Only existence is
     * checked, not whether the file can be run.
     */
    public static boolean findBinary(String binaryName) {
        boolean found = false;

        String[] places = {"/sbin/", "/system/bin/", "/system/xbin/",
                "/data/local/xbin/", "/data/local/bin/",
                "/system/sd/xbin/", "/system/bin/failsafe/",
                "/data/local/"};

        for (String where : places) {
            if (new File(where + binaryName).exists()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Arrays match only as boxed element arrays, so an int[] fails ARRAY_OF_INTEGER. Integer 5
     * checked against DOUBLE also fails. Null values, and kinds with no case here, return false.
     */
    public static boolean isValueMatchDObjType(@NonNull Object value, @NonNull LorrinoDObjType dObjType) {
        boolean isMatch = false;
        if (value != null) {
            switch (dObjType) {
                case BOOLEAN:
                    isMatch = value instanceof Boolean;
                    break;
                case INTEGER:
                    isMatch = value instanceof Integer;
                    break;
                case DOUBLE:
                    isMatch = value instanceof Double;
                    break;
                case STRING:
                    isMatch = value instanceof String;
                    break;
                case ARRAY_OF_BOOLEAN:
                    isMatch = value instanceof Boolean[];
                    break;
                case ARRAY_OF_INTEGER:
                    isMatch = value instanceof Integer[];
                    break;
                case ARRAY_OF_DOUBLE:
                    isMatch = value instanceof Double[];
                    break;
                case ARRAY_OF_STRING:
                    isMatch = value instanceof String[];
                    break;
                default:
                    break;
            }
        }
        return isMatch;
    }

    /**
     * True only for primitive int, double or boolean arrays. Boxed arrays such as Integer[] and
     * all scalars return false, the opposite of what isValueMatchDObjType accepts.
     */
    public static boolean isValuePrimitiveType(Object value) {
        return ((value instanceof int[])
                || (value instanceof double[])
                || (value instanceof boolean[]));
    }

    /**
     * Returns serverValue unchanged unless a case below builds a converted value. INTEGER
     * truncates a Double with intValue, so 3.9 becomes 3 and -2.7 becomes -2. A list becomes a
     * boxed array only when it is non-empty and its first element has the expected class. An empty
     * list therefore comes back as the ArrayList.
     */
    @NonNull
    public static Object convertToDOType(@NonNull LorrinoDynamicObject dObj, @NonNull Object serverValue) {
        Object value = null;
        switch (dObj.getType()) {
            case INTEGER:
                if (serverValue instanceof Double) {
                    value = ((Double) serverValue).intValue();
                }
                break;
            case ARRAY_OF_BOOLEAN:
                if (serverValue instanceof ArrayList) {
                    List list = (ArrayList<?>) serverValue;
                    // Only the first element is tested. If a later element is not a Boolean,
                    // toArray throws ArrayStoreException, which is logged and leaves value null,
                    // so serverValue is returned.
                    if (!list.isEmpty() && list.get(0) instanceof Boolean) {
                        try {
                            Boolean[] newValue = new Boolean[list.size()];
                            newValue = ((ArrayList<Boolean>) serverValue).toArray(newValue);
                            value = newValue;
                        } catch (ClassCastException | ArrayStoreException e) {
                            Log.e(TAG, "Cannot convert default value to Boolean[] for DO: " + dObj.getName());
                        }
                    }
                }
                break;
            case ARRAY_OF_INTEGER:
                if (serverValue instanceof ArrayList) {
                    List list = (ArrayList<?>) serverValue;
                    // Each Double element is truncated to int, so [1.0, 2.5] becomes {1, 2}.
                    if (!list.isEmpty() && list.get(0) instanceof Double) {
                        Integer[] newValue = new Integer[list.size()];
                        for (int i = 0; i < newValue.length; i++) {
                            newValue[i] = ((Double) list.get(i)).intValue();
                        }
                        value = newValue;
                    }
                }
                break;
            case ARRAY_OF_DOUBLE:
                if (serverValue instanceof ArrayList) {
                    List list = (ArrayList<?>) serverValue;
                    if (!list.isEmpty() && list.get(0) instanceof Double) {
                        try {
                            Double[] newValue = new Double[list.size()];
                            newValue = ((ArrayList<Double>) serverValue).toArray(newValue);
                            value = newValue;
                        } catch (ClassCastException | ArrayStoreException e) {
                            Log.e(TAG, "Cannot convert default value to Double[] for DO: " + dObj.getName());
                        }
                    }
                }
                break;
            case ARRAY_OF_STRING:
                if (serverValue instanceof ArrayList) {
                    List list = (ArrayList<?>) serverValue;
                    if (!list.isEmpty() && list.get(0) instanceof String) {
                        try {
                            String[] newValue = new String[list.size()];
                            newValue = ((ArrayList<String>) serverValue).toArray(newValue);
                            value = newValue;
                        } catch (ClassCastException | ArrayStoreException e) {
                            Log.e(TAG, "Cannot convert default value to String[] for DO: " + dObj.getName());
                        }
                    }
                }
                break;
            default:
                break;
        }

        // For STRING, BOOLEAN or DOUBLE no case runs, so the input passes through as is.
        return value != null ? value : serverValue;
    }

    /**
     * Draws the activity's decor view into a bitmap and saves it as a JPEG at quality 60. Returns
     * that file, or null when the pre-KitKat permission check fails or any step throws. It touches
     * the view hierarchy, so call it on the main thread.
     */
    @Nullable
    public static File takeScreenshot(@NonNull Activity activity) {
        // if SDK is lower than KITKAT then check WRITE_EXTERNAL_STORAGE permission
        // NOTE: it is not needed in KITKAT and higher
        File picFile = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "WRITE_EXTERNAL_STORAGE permission is not set.Please declare this permission in the application's AndroidManifest");
        } else {
            FileOutputStream fos = null;
            try {
                File picturesFolder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                String picturesFolderPath = null;
                if (picturesFolder != null) {
                    picturesFolderPath = picturesFolder.getPath();
                }
                // Internal storage is used when there is no external pictures folder or external
                // storage is not mounted.
                if (picturesFolderPath == null
                        || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    picturesFolderPath = activity.getFilesDir().getPath();
                }
                // With a fixed file name, each call overwrites the previous screenshot in the same
                // folder.
                String filename = picturesFolderPath + File.separatorChar + "image.jpg";

                fos = new FileOutputStream(filename);

                View screenShotView = activity.getWindow().getDecorView();
                // The cache must be enabled and built before getDrawingCache returns a bitmap. The
                // bitmap is copied to RGB_565 so it stays usable after the cache is disabled two
                // lines below. The copy drops alpha, which JPEG cannot store anyway.
                screenShotView.setDrawingCacheEnabled(true);
                screenShotView.buildDrawingCache(true);
                Bitmap bitmap = screenShotView.getDrawingCache()
                        .copy(Bitmap.Config.RGB_565, false);
                screenShotView.setDrawingCacheEnabled(false);

                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);

                // Assigned only after compress, so a failure at any earlier step leaves the result
                // null.
                picFile = new File(filename);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                // The stream is closed on success and failure alike, and an error from close is
                // ignored so it cannot change the result.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        }
        return picFile;
    }

    /**
     * Only logs and never throws or requests anything. Write-storage is checked only below KitKat
     * and logged at info level, because takeScreenshot needs it only there.
     */
    public static void checkPermissions(@NonNull Context context) {
        boolean definedInternetPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
        if (!definedInternetPerm) {
            Log.e(TAG, "INTERNET permission is not set. Please declare this permission in the application's AndroidManifest");
        }
        boolean definedAccessNetworkPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
        if (!definedAccessNetworkPerm) {
            Log.e(TAG, "ACCESS_NETWORK_STATE permission is not set. Please declare this permission in the application's AndroidManifest");
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            boolean definedWriteExternalPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!definedWriteExternalPerm) {
                Log.i(TAG, "WRITE_EXTERNAL_STORAGE permission is not set. This permission is optional. " + "Please declare it with android:maxSdkVersion=\"18\" in the application's AndroidManifest if you want to take screenshots");
            }
        }
    }

    /**
     * True when the caller runs on the main looper's thread, the UI thread.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Looks up the label of the app's own package. Logs and returns null if the package is not
     * found.
     */
    @Nullable
    public static String getAppName(@NonNull Context context) {
        String appName = null;
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            appName = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package name not found when trying to get app name");
        }
        return appName;
    }

    /**
     * Looks only at the active network, which must be both available and connected. If there is no
     * default network, the result is false.
     */
    public static boolean hasInternetConnection(@NonNull Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && (activeNetwork.isAvailable() && activeNetwork.isConnected());
    }
}
