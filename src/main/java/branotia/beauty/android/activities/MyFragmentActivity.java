/*
 * Hosts the notification screens. onCreate binds the header views and fills the two counts from
 * stored preferences. It then puts a NotificationsListFragment, given the intent's tab position,
 * into the container. Fragments reach back through the public getters to share one WebMethod, one
 * AppAlertDialog and the application. They call replaceFragment, setNotificationCount and logout
 * to drive the screen. The counts live only in preferences, so new counts are stored through
 * MyApplication and then shown by calling setNotificationCount.
 */
package branotia.beauty.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import branotia.beauty.android.R;
import branotia.beauty.android.fragments.NotificationsListFragment;
import branotia.beauty.android.utilities.AppAlertDialog;
import branotia.beauty.android.utilities.MyApplication;
import branotia.beauty.android.utilities.WebMethod;

/**
 * The launcher activity: a header with the unread and today's-appointment counts, and a fragment
 * container that starts with NotificationsListFragment on the intent's bundle_position tab.
 */
public class MyFragmentActivity extends FragmentActivity {

    /** Variable Declaration **/
    private View mViewHeader;
    private TextView mTextViewUnreadCount;
    private TextView mTextViewTodayAppointment;
    private WebMethod mWebMethod;
    private AppAlertDialog mAppAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_fragment);
        mViewHeader = findViewById(R.id.activity_my_fragment_header);
        mTextViewUnreadCount = findViewById(R.id.activity_my_fragment_textview_unread);
        mTextViewTodayAppointment = findViewById(R.id.activity_my_fragment_textview_today);
        mWebMethod = new WebMethod(this);
        mAppAlertDialog = new AppAlertDialog(this);
        // Must run after the text views are found above; with nothing stored both counts show as
        // empty text.
        setNotificationCount();

        NotificationsListFragment mNotificationsListFragment = new NotificationsListFragment();
        Bundle mBundle = new Bundle();
        // The tab index is 0 when the intent has no bundle_position extra, and it is passed on
        // under the same key.
        mBundle.putInt(getString(R.string.bundle_position),
                getIntent().getIntExtra(getString(R.string.bundle_position), 0));
        mNotificationsListFragment.setArguments(mBundle);
        // Not added to the back stack, so Back from this first screen leaves the activity instead
        // of showing an empty container.
        replaceFragment(mNotificationsListFragment, false);
    }

    /**
     * With addToBackStack true, Back returns to the fragment being replaced. The commit is
     * scheduled rather than run at once.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mFragmentTransaction.replace(R.id.activity_my_fragment_container, fragment);
        if (addToBackStack) {
            mFragmentTransaction.addToBackStack(null);
        }
        mFragmentTransaction.commit();
    }

    /**
     * A new listener replaces the previous one, so the latest fragment to call this owns the
     * header click.
     */
    public void setOnHeaderClick(View.OnClickListener onClickListener) {
        mViewHeader.setOnClickListener(onClickListener);
    }

    /** Shows the stored counts in the header **/
    public void setNotificationCount() {
        mTextViewUnreadCount.setText(getMyApplication().getUserFiled("unreadcnt"));
        mTextViewTodayAppointment.setText(getMyApplication().getUserFiled("todayappointment"));
    }

    /** Clears the stored user fields and counts and closes the activity **/
    public void logout() {
        // Removes only the user id, the hash and the two counts; other keys, such as the stored
        // language, stay.
        getMyApplication().getSharedPreferences().edit().remove(getString(R.string.sp_user_id))
                .remove(getString(R.string.sp_user_hash)).remove("unreadcnt").remove("todayappointment").apply();
        finish();
    }

    public WebMethod getWebMethod() {
        return mWebMethod;
    }

    public MyApplication getMyApplication() {
        return (MyApplication) getApplication();
    }

    public AppAlertDialog getAppAlertDialog() {
        return mAppAlertDialog;
    }
}
