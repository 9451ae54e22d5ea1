/*
 * Posts form data to the server address plus a method name and parses the reply into a
 * LoginParser. Both public calls go through callMethod, which first clears the two flags. A caller
 * must therefore read isNetError and isError after each call, before the next call on the same
 * instance. One OkHttpClient is reused for every call.
 */
package branotia.beauty.android.utilities;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;

import branotia.beauty.android.R;
import branotia.beauty.android.parsers.LoginParser;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Calls the branotia API synchronously (callers run it from AsyncTask.doInBackground). The
 * server address is the string ws_url. isNetError and isError are set on each call.
 */
public class WebMethod {
    public boolean isNetError = false;
    public boolean isError = false;
    private String mStringUrl;
    private OkHttpClient mOkHttpClient = new OkHttpClient();

    public WebMethod(Context context) {
        mStringUrl = context.getString(R.string.ws_url);
    }

    public Object callGetNotifications(String userId, String userHash, LoginParser loginParser) {
        return callMethod("getnotifications", new FormBody.Builder().add("user_id", userId)
                .add("user_hash", userHash).build(), loginParser);
    }

    public Object callReadNotifications(String userId, String userHash, String notificationId, LoginParser loginParser) {
        return callMethod("readnotifications", new FormBody.Builder().add("user_id", userId)
                .add("user_hash", userHash).add("notification_id", notificationId).build(), loginParser);
    }

    /** Returns the parsed reply, or the given parser untouched when the call fails **/
    private Object callMethod(String method, FormBody formBody, LoginParser loginParser) {
        isNetError = false;
        isError = false;
        String mStringResponse;
        try {
            // Blocks until the whole body is read; the method name is appended directly to ws_url.
            mStringResponse = mOkHttpClient.newCall(new Request.Builder().url(mStringUrl + method)
                    .post(formBody).build()).execute().body().string();
        } catch (IOException e) {
            // No connection or a failed read: the caller's parser comes back unchanged with
            // isNetError set.
            isNetError = true;
            return loginParser;
        }
        try {
            LoginParser mLoginParser = new Gson().fromJson(mStringResponse, LoginParser.class);
            // Gson returns null for an empty body, which falls through to the error path below.
            if (mLoginParser != null) {
                return mLoginParser;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for an empty or malformed reply; isNetError stays false here.
        isError = true;
        return loginParser;
    }
}
