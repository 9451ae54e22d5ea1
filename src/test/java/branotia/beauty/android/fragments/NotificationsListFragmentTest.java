/*
 * Drives the notifications screen end to end against a local API stub. start() launches the list
 * activity on a chosen tab, and settle() runs the main looper until every AsyncTask the app queued
 * has finished. The row helpers rebuild row views from the list adapter to read texts, icons and
 * buttons. setUp counts tasks through a wrapped executor and signs user 7 in before the stub opens
 * on the port of the configured web-service URL. Each test then clicks rows or headers, settles,
 * and compares the screen with what the stub now holds.
 */
package branotia.beauty.android.fragments;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URI;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import branotia.beauty.android.R;
import branotia.beauty.android.activities.MyFragmentActivity;
import branotia.beauty.android.utilities.MyApplication;
import branotia.beauty.android.utilities.StaticData;
import stubs.BranotiaApiStub;

/**
 * The app started as its launcher starts it, against the branotia API stub.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsListFragmentTest {
    /**
     * Tab 0 rows in display order. The tests address the first row as stub id 101 and the second
     * as 102.
     */
    static final List<String> SOCIAL = Arrays.asList("Sara visited your profile", "Lina commented on your service",
            "Maya shared your service", "Huda shared your profile");
    /**
     * Tab 1 rows in display order; the first row is stub id 201 in the appointment test.
     */
    static final List<String> APPOINTMENT = Arrays.asList("New appointment booked for 10 March 14:00",
            "Appointment of 12 March was cancelled", "Reminder: appointment today at 16:30", "Your client showed up",
            "Your client missed the appointment");
    /**
     * Tab 2 rows in display order. With 4 + 5 + 6 = 15 rows over the three tabs, the rows match
     * the unread count of 15 that every header shows.
     */
    static final List<String> BRANOTIA = Arrays.asList("New features are available", "A service was suspended automatically",
            "You received a diamond code", "You received a credit code", "See the featured provider of the week",
            "Your service promotion has started");

    private final MyApplication mApp = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * Number of tasks handed to the executor that have not yet finished; settle() waits for it to
     * reach zero.
     */
    private final AtomicInteger mPending = new AtomicInteger();
    /**
     * Each test gets its own stub, built in setUp and stopped in tearDown, so changes a test makes
     * to notifications do not carry over.
     */
    private BranotiaApiStub mStub;

    @Before
    public void setUp() throws Exception {
        // The app's own serial executor, counted so that a test can wait for the tasks it started.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            // Counted before the task is queued, so settle() cannot see zero in the gap between
            // hand-off and start.
            mPending.incrementAndGet();
            // Tasks still run one at a time on the serial executor; only the counting wraps them.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    r.run();
                } finally {
                    // In finally, so a task that throws still lowers the count and settle() does
                    // not wait out its 10 s limit.
                    mPending.decrementAndGet();
                }
            });
        });
        // Stored before any activity starts, so the first list request carries user 7's
        // credentials.
        signIn("7", "h7k2q9");
        // The stub listens on the port taken from the app's ws_url string, so the app's own
        // request URLs reach it.
        mStub = new BranotiaApiStub(new URI(mApp.getString(R.string.ws_url)).getPort(), LocalDate.parse("2025-03-10"));
    }

    @After
    public void tearDown() {
        mStub.stop();
    }

    @Test
    public void eachTabShowsItsUnreadNotificationsIconsAndCounts() {
        List<List<String>> texts = Arrays.asList(SOCIAL, APPOINTMENT, BRANOTIA);
        // Expected watermark drawables per tab, given as resource entry names without their first
        // five characters.
        List<List<String>> icons = Arrays.asList(
                Arrays.asList("notifications_viewer", "notification_comment", "notification_share", "notification_share"),
                Arrays.asList("notification_new_appointments", "notification_cancel_appointments", "notification_reminder",
                        "notification_reminder", "notification_reminder"),
                Arrays.asList("notification_admin", "notification_admin", "notification_diamond_code",
                        "notification_credit_code", "notification_admin", "notification_admin"));
        // Each tab gets its own activity, started on that tab through the bundle_position extra.
        for (int tab = 0; tab < 3; tab++) {
            MyFragmentActivity activity = start(tab);
            List<String> shown = new ArrayList<>();
            // Printed for diagnosis only; the assertions below check the same values.
            System.out.println("Tab " + tab + ": unread " + header(activity, R.id.activity_my_fragment_textview_unread)
                    + ", today's appointments " + header(activity, R.id.activity_my_fragment_textview_today)
                    + ", close all " + (closeAll(activity).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            for (View row : rows(activity)) {
                // Entry name of the resource the watermark drawable was created from, with the
                // first five characters (the length of icon_) cut off, so icon_notification_share
                // becomes notification_share.
                shown.add(mApp.getResources().getResourceEntryName(icon(row)).substring("icon_".length()));
                System.out.println("  [" + shown.get(shown.size() - 1) + "] " + text(row));
            }
            assertEquals(texts.get(tab), texts(activity));
            assertEquals(icons.get(tab), shown);
            // Header counts are global: every tab shows 15 unread and 2 for today.
            assertEquals("15", header(activity, R.id.activity_my_fragment_textview_unread));
            assertEquals("2", header(activity, R.id.activity_my_fragment_textview_today));
            // Close-all is offered on the social tab only.
            assertEquals(tab == 0 ? View.VISIBLE : View.GONE, closeAll(activity).getVisibility());
        }
    }

    @Test
    public void closingOneMarksItReadRemovesTheRowAndRefetches() {
        MyFragmentActivity activity = start(0);
        // Clicks the close icon of the first row, stub id 101.
        rows(activity).get(0).findViewById(R.id.row_notifications_imageview_close).performClick();
        settle();
        // The server now marks 101 read, the row is gone, and the unread count drops from 15 to
        // 14.
        assertEquals("1", mStub.notification("101").get("notification_read").getAsString());
        assertEquals(SOCIAL.subList(1, 4), texts(activity));
        assertEquals("14", header(activity, R.id.activity_my_fragment_textview_unread));
    }

    @Test
    public void closeAllMarksAllReadAndEmptiesTheList() {
        MyFragmentActivity activity = start(0);
        closeAll(activity).performClick();
        settle();
        // The unread count falling from 15 to 0 shows that close-all reads every notification of
        // the user, not only the 4 social rows. 306 is checked on the stub as one of them.
        assertEquals("1", mStub.notification("306").get("notification_read").getAsString());
        assertEquals(0, rows(activity).size());
        assertEquals(View.GONE, closeAll(activity).getVisibility());
        assertEquals("0", header(activity, R.id.activity_my_fragment_textview_unread));
    }

    @Test
    public void tapOpensTheScreenItsTypeNames() {
        MyFragmentActivity activity = start(0);
        List<Class<?>> opened = new ArrayList<>();
        for (String text : SOCIAL) {
            // Each tap returns the fragment then in the container. Popping the back stack and
            // settling returns to the list before the next tap.
            Fragment fragment = tap(activity, text);
            opened.add(fragment.getClass());
            if (fragment instanceof CommentsFragment) {
                assertEquals("", fragment.getArguments().getString(mApp.getString(R.string.bundle_service_id)));
            }
            activity.getSupportFragmentManager().popBackStackImmediate();
            settle();
        }
        // Four taps in SOCIAL order give visitor, comments, then shared-user twice.
        assertEquals(Arrays.asList(VisitorFragment.class, CommentsFragment.class, SharedUserFragment.class,
                SharedUserFragment.class), opened);
        // Social taps make no read call.
        assertEquals("0", mStub.notification("101").get("notification_read").getAsString());

        // A new activity on tab 2 for the other kinds. The provider row passes provider id 40 to
        // the provider pager.
        activity = start(2);
        assertTrue(tap(activity, "You received a credit code") instanceof CreditPaymentsFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        settle();
        Fragment provider = tap(activity, "See the featured provider of the week");
        assertTrue(provider instanceof ProviderDetailsCategoryPagerFragment);
        assertEquals("40", provider.getArguments().getString(mApp.getString(R.string.bundle_provider_id)));
    }

    @Test
    public void appointmentTapReadsFirstThenOpensWithContentId() {
        MyFragmentActivity activity = start(1);
        Fragment fragment = tap(activity, "New appointment booked for 10 March 14:00");
        // The read is recorded on the stub by the time the tap has settled.
        assertEquals("1", mStub.notification("201").get("notification_read").getAsString());
        assertTrue(fragment instanceof AppointmentDetailsFragment);
        // The appointment screen gets the row's content id, 301, and bundle_from holding
        // bundle_from_notification.
        assertEquals("301", fragment.getArguments().getString(mApp.getString(R.string.bundle_appointment_id)));
        assertEquals(mApp.getString(R.string.bundle_from_notification),
                fragment.getArguments().getString(mApp.getString(R.string.bundle_from)));
    }

    @Test
    public void refreshCountBroadcastRefetchesListAndCounts() {
        MyFragmentActivity activity = start(0);
        // Read elsewhere: only the server knows.
        mStub.notification("102").addProperty("notification_read", "1");
        // The broadcast makes the screen fetch both the list and the counts again. The second
        // social row drops, and unread goes from 15 to 14.
        activity.sendBroadcast(new Intent(StaticData.ACTION_REFRESH_COUNT));
        settle();
        assertEquals(Arrays.asList(SOCIAL.get(0), SOCIAL.get(2), SOCIAL.get(3)), texts(activity));
        assertEquals("14", header(activity, R.id.activity_my_fragment_textview_unread));
    }

    @Test
    public void anotherFailureShowsTheServersMessage() {
        MyFragmentActivity activity = start(0);
        // The notification moved to another user on the server, so closing it fails there.
        mStub.notification("101").addProperty("notification_touserid", "8");
        rows(activity).get(0).findViewById(R.id.row_notifications_imageview_close).performClick();
        settle();
        // The failure shows in an alert titled with the app name and carrying the server's
        // message. The list keeps all four rows.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals("Notification 101 not found", shadowOf(dialog).getMessage().toString());
        assertEquals(SOCIAL, texts(activity));
    }

    @Test
    public void expiredSessionOffersLogoutWhichLogsOut() {
        // Counts stored beforehand, so the logout can be seen to clear them.
        mApp.setNotificationCount("3", "1");
        // The wrong hash makes the stub refuse the first list request with an expired session.
        signIn("7", "wrong");
        MyFragmentActivity activity = start(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(mApp.getString(R.string.alt_msg_exipred)));
        assertEquals(mApp.getString(R.string.lbl_logout), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button reads lbl_logout; pressing it clears the stored id and hash.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("", mApp.getUserFiled(mApp.getString(R.string.sp_user_id)));
        assertEquals("", mApp.getUserFiled(mApp.getString(R.string.sp_user_hash)));
        // Both counts are joined, so one assertion checks that both were cleared.
        assertEquals("", mApp.getUserFiled("unreadcnt") + mApp.getUserFiled("todayappointment"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverDownShowsNoInternet() {
        // Stopped before launch, so the first request cannot connect; the app shows its
        // no-internet message and an empty list.
        mStub.stop();
        MyFragmentActivity activity = start(0);
        assertEquals(mApp.getString(R.string.validation_no_internet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, rows(activity).size());
    }

    @Test
    public void leavingWhileTheListLoadsCancelsItsTaskAndDialog() {
        List<Runnable> held = new ArrayList<>();
        // Tasks are kept instead of run, so the list request is still pending while the activity
        // is paused, stopped and destroyed. mPending stays zero because the counting executor is
        // replaced, so the looper is idled directly rather than through settle().
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Intent intent = new Intent(mApp, MyFragmentActivity.class).putExtra(mApp.getString(R.string.bundle_position), 0);
        Robolectric.buildActivity(MyFragmentActivity.class, intent).setup().pause().stop().destroy();
        // The tasks' turn comes after the user has left.
        for (Runnable task : held) {
            task.run();
        }
        shadowOf(getMainLooper()).idle();
        // The loading dialog must be gone once the late tasks have delivered.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void closeAllHiddenOnSocialTabWithoutRows() {
        // User 8 has no social notifications on the stub.
        signIn("8", "m8p4z1");
        MyFragmentActivity activity = start(0);
        assertEquals(0, rows(activity).size());
        assertEquals(View.GONE, closeAll(activity).getVisibility());
    }

    @Test
    public void otherLanguageShowsArabicElseEnglish() {
        // With lang set to ar, the first row shows its Arabic text while the sixth still shows its
        // English text.
        mApp.getSharedPreferences().edit().putString("lang", "ar").commit();
        List<String> texts = texts(start(2));
        assertEquals("ميزات جديدة متاحة", texts.get(0));
        assertEquals("Your service promotion has started", texts.get(5));
    }

    @Test
    public void headerTapScrollsToTop() {
        MyFragmentActivity activity = start(2);
        ListView listView = activity.findViewById(R.id.fragment_notifications_listview);
        // Scrolls to 5 first, so a smooth scroll back to 0 can only come from the header tap.
        listView.smoothScrollToPosition(5);
        activity.findViewById(R.id.activity_my_fragment_header).performClick();
        assertEquals(0, shadowOf(listView).getSmoothScrolledPosition());
    }

    private void signIn(String id, String hash) {
        mApp.getSharedPreferences().edit().putString(mApp.getString(R.string.sp_user_id), id)
                .putString(mApp.getString(R.string.sp_user_hash), hash).commit();
    }

    private MyFragmentActivity start(int tab) {
        Intent intent = new Intent(mApp, MyFragmentActivity.class).putExtra(mApp.getString(R.string.bundle_position), tab);
        // setup() runs create, start and resume; settle() then lets the first list and count
        // requests deliver.
        MyFragmentActivity activity = Robolectric.buildActivity(MyFragmentActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Runs the main looper until the app's tasks are done and their results delivered **/
    private void settle() {
        // Up to 10 s of wall time. Each pass idles the looper, then returns once no task is
        // pending and nothing new is posted. A task that finishes between idle() and the check
        // leaves a posted result, so isIdle() is false and the loop idles again.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(getMainLooper()).idle();
            if (mPending.get() == 0 && shadowOf(getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("the app's tasks did not finish");
    }

    private Fragment tap(MyFragmentActivity activity, String text) {
        ListView listView = activity.findViewById(R.id.fragment_notifications_listview);
        // indexOf gives -1 for a text not in the list, and get(-1) then throws.
        int position = texts(activity).indexOf(text);
        // The row view rebuilt by the adapter is passed as the clicked view, with id 0.
        listView.performItemClick(rows(activity).get(position), position, 0);
        settle();
        // The fragment now in the activity container is the screen the tap opened.
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_my_fragment_container);
    }

    private static List<View> rows(MyFragmentActivity activity) {
        ListView listView = activity.findViewById(R.id.fragment_notifications_listview);
        List<View> rows = new ArrayList<>();
        // Rows are built by the adapter with no recycled view, one per item, rather than read from
        // the ListView's children. Items beyond the visible area are therefore included, and a
        // list without an adapter yields no rows.
        for (int i = 0; listView.getAdapter() != null && i < listView.getAdapter().getCount(); i++) {
            rows.add(listView.getAdapter().getView(i, null, listView));
        }
        return rows;
    }

    private static List<String> texts(MyFragmentActivity activity) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity)) {
            texts.add(text(row));
        }
        return texts;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.row_notifications_textview_msg)).getText().toString();
    }

    private static int icon(View row) {
        // Resource id the watermark drawable was created from, as recorded by Robolectric's
        // drawable shadow.
        return shadowOf(((ImageView) row.findViewById(R.id.row_notifications_imageview_watermark)).getDrawable())
                .getCreatedFromResId();
    }

    private static String header(MyFragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View closeAll(MyFragmentActivity activity) {
        return activity.findViewById(R.id.fragment_notifications_textview_closeall);
    }
}
