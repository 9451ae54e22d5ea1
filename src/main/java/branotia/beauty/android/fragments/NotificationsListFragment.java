/*
 * Shows one tab of the user's notifications, where the tab index from the fragment arguments
 * selects the list: 0 social, 1 appointments, 2 the third group. Two AsyncTask subclasses call the
 * activity's web method object. One refreshes silently on resume and on a refresh broadcast, and
 * the other shows a loading dialog for the first load, for marking one notification read and for
 * reading all. Both store results in shared parser fields and then call setData, which picks the
 * tab's list and rebuilds the adapter. Row taps and close icons set mIntPosition and
 * mStringNotificationId before starting a task, because the task reads them later.
 */
package branotia.beauty.android.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import branotia.beauty.android.R;
import branotia.beauty.android.activities.MyFragmentActivity;
import branotia.beauty.android.parsers.LoginParser;
import branotia.beauty.android.parsers.NotificationsDataParser;
import branotia.beauty.android.utilities.StaticData;
import branotia.beauty.android.views.ProgressDialog;

@SuppressLint("InflateParams")
public class NotificationsListFragment extends Fragment implements
		View.OnClickListener {

	/** Variable Declaration **/
	private MyFragmentActivity mActivity;
	private ListView mListView;
	private NotificationsAdapter mNotificationsAdapter;
	/**
	 * Handle of the silent refresh task, kept so onDestroy can cancel it; replaced each time a
	 * refresh starts.
	 */
	private BackProcessGetNotifications mBackProcessGetNotifications;
	/**
	 * Handle of the dialog task; it is reassigned for every operation, so onDestroy cancels only
	 * the latest one.
	 */
	private BackProcessGetNotificationsList mBackProcessGetNotificationsList;
	/**
	 * Receives the result of a single read call. Its non-null state also marks that the first load
	 * of this instance has already started.
	 */
	private LoginParser mLoginParser;
	/**
	 * Holds the latest full notification payload. It is passed into callGetNotifications and
	 * replaced by that call's return value, and setData reads the tab's list from it.
	 */
	private LoginParser mNotificationParser;
	private TextView mTextViewCloseAll;
	/**
	 * Set in the dialog task's onPreExecute, and dismissed in its onPostExecute and in onDestroy.
	 */
	private ProgressDialog mProgressDialog;

	/** Parser is to set for Dynamic data **/
	private List<NotificationsDataParser> mNotificationsDataParser;

	/** String Method Declaration **/
	private String mMethodReadNotifications = "ReadNotifications";
	/**
	 * These method names are passed as the AsyncTask parameter and compared case-insensitively to
	 * pick a branch in doInBackground and onPostExecute.
	 */
	private String mMethodReadAppointments = "ReadAppointments";
	private String mMethodReadCreditCode = "ReadCreditCode";
	/**
	 * Id of the notification being marked read. It is written by a row tap or close icon just
	 * before the read task starts.
	 */
	private String mStringNotificationId = "";
	/**
	 * Index in mNotificationsDataParser of the row being acted on. The row is removed at this
	 * index once the server confirms the read.
	 */
	private int mIntPosition = 0;
	/**
	 * Tab index from the arguments. Values 0, 1 and 2 choose a list in setData; any other value
	 * leaves the list unset.
	 */
	private int mIntPagerPosition = 0;
	private String mMethodGetNotificationsList = "GetNotificationsList";
	private String mMethodReadAll = "ReadAll";

	/** Broadcast Receiver for ACTION_REFRESH_COUNT **/
	private BroadcastReceiver mBroadcastReceiverRefreshCount = new BroadcastReceiver() {

		// An AsyncTask instance can execute only once, so each broadcast creates a fresh silent
		// task.
		@Override
		public void onReceive(Context context, Intent intent) {
			mBackProcessGetNotifications = new BackProcessGetNotifications();
			mBackProcessGetNotifications
					.execute(mMethodGetNotificationsList);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_notifications,
				container, false);
		mActivity = (MyFragmentActivity) getActivity();

		// Tapping the activity header scrolls back to the top, but only when the list has rows.
		mActivity.setOnHeaderClick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListView.getChildCount() > 0) {
					mListView.smoothScrollToPosition(0);
				}
			}
		});
		getParentFragment();
		// Bundle.getInt returns 0 when the key is absent, which selects the social tab; the
		// arguments bundle itself must be present.
		mIntPagerPosition = getArguments().getInt(
				getString(R.string.bundle_position));

		// The parsers survive when the view is recreated on the same fragment instance, so the
		// dialog-backed first load runs once per instance.
		if (mLoginParser == null) {
			mLoginParser = new LoginParser();
			mNotificationParser = new LoginParser();
			mBackProcessGetNotificationsList = new BackProcessGetNotificationsList();
			mBackProcessGetNotificationsList
					.execute(mMethodGetNotificationsList);
		}
		// Widget lookup must come before registerOnClick, which attaches listeners to the views
		// found here.
		getWidgetRefrence(rootView);
		registerOnClick();
		return rootView;
	}

	@Override
	public void onResume() {
		// Registering here and unregistering in onPause keeps the receiver active only while the
		// fragment is resumed. Unregistering a receiver that was never registered throws, so the
		// two calls must stay paired.
		mActivity.registerReceiver(mBroadcastReceiverRefreshCount,
				new IntentFilter(StaticData.ACTION_REFRESH_COUNT));
		try {
			// Every resume triggers a silent fetch. On first display it runs alongside the
			// dialog-backed first load started in onCreateView.
			mBackProcessGetNotifications = new BackProcessGetNotifications();
			mBackProcessGetNotifications
					.execute(mMethodGetNotificationsList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		mActivity.unregisterReceiver(mBroadcastReceiverRefreshCount);
		super.onPause();
	}

	/**
	 * Used to set data to Widgets
	 **/
	public void setData() {
		// Any exception is swallowed here, so the previous adapter stays on screen.
		try {
			// On the social tab, close-all is shown only when there is something to close. For
			// example, 3 items make it visible and 0 items hide it.
			if (mIntPagerPosition == 0) {
				mNotificationsDataParser = mNotificationParser
						.getNotificationdata().getSocial();
				if (mNotificationsDataParser.size() > 0) {
					mTextViewCloseAll.setVisibility(View.VISIBLE);
				} else {
					mTextViewCloseAll.setVisibility(View.GONE);
				}
			} else if (mIntPagerPosition == 1) {
				mNotificationsDataParser = mNotificationParser
						.getNotificationdata().getAppointment();
			} else if (mIntPagerPosition == 2) {
				mNotificationsDataParser = mNotificationParser
						.getNotificationdata().getBranotia();
			}
			// A new adapter is built on every call. The adapter reads the mNotificationsDataParser
			// field directly, so later removals from that list are what it shows after
			// notifyDataSetChanged.
			if (mNotificationsDataParser != null) {
				mNotificationsAdapter = new NotificationsAdapter();
				mListView.setAdapter(mNotificationsAdapter);
			}

		} catch (Exception e) {
		}
	}

	/** Declaring and Initialize all Widgets from xml **/
	private void getWidgetRefrence(View v) {
		mListView = v
				.findViewById(R.id.fragment_notifications_listview);
		mTextViewCloseAll = v
				.findViewById(R.id.fragment_notifications_textview_closeall);

		// This sets the initial visibility from the tab alone; setData may later hide close-all on
		// tab 0 when the list is empty.
		if (mIntPagerPosition == 0) {
			mTextViewCloseAll.setVisibility(View.VISIBLE);
		} else {
			mTextViewCloseAll.setVisibility(View.GONE);
		}
	}

	/** Here All widget on Click Listener are Register **/
	private void registerOnClick() {
		mTextViewCloseAll.setOnClickListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows map one to one onto mNotificationsDataParser, so the list position is used
				// directly as the index.
				String mStringNotifyType = mNotificationsDataParser
						.get(position).getNotification_type();
				if (mStringNotifyType
						.equalsIgnoreCase(StaticData.NOTIFICATION_PROFILEVISIT)) {
					// Profile-visit, share and comment rows open their screen and drop the row
					// locally, without a read call to the server.
					mActivity
							.replaceFragment(new VisitorFragment(), true);
					mNotificationsDataParser.remove(position);
					mNotificationsAdapter.notifyDataSetChanged();
				} else if (mStringNotifyType
						.equalsIgnoreCase(StaticData.NOTIFICATION_SHARE_SERVICE)
						|| mStringNotifyType
								.equalsIgnoreCase(StaticData.NOTIFICATION_SHARE_PROFILE)) {
					mActivity.replaceFragment(new SharedUserFragment(),
							true);
					mNotificationsDataParser.remove(position);
					mNotificationsAdapter.notifyDataSetChanged();
				} else if (mStringNotifyType
						.equalsIgnoreCase(StaticData.NOTIFICATION_COMMENT)) {
					Bundle mBundle = new Bundle();
					CommentsFragment mCommentsFragment = new CommentsFragment();
					mBundle.putString(
							getString(R.string.bundle_service_id),
							"");
					mCommentsFragment.setArguments(mBundle);
					mActivity.replaceFragment(mCommentsFragment, true);
					mNotificationsDataParser.remove(position);
					mNotificationsAdapter.notifyDataSetChanged();
				} else if (mStringNotifyType
						.equalsIgnoreCase(StaticData.NOTIFICATION_NEW_APPOINTMENT)
						|| mStringNotifyType
								.equalsIgnoreCase(StaticData.NOTIFICATION_CANCEL_APPOINTMENT)
						|| mStringNotifyType
								.equalsIgnoreCase(StaticData.NOTIFICATION_REMIND_APPOINTMENT)
						|| mStringNotifyType
								.equalsIgnoreCase(StaticData.NOTIFICATION_MISSED_APPOINTMENT)
						|| mStringNotifyType
								.equalsIgnoreCase(StaticData.NOTIFICATION_SHOWUP_APPOINTMENT)) {
					// Appointment rows first mark the notification read on the server. The details
					// screen opens in onPostExecute only after that call succeeds.
					mIntPosition = position;
					mStringNotificationId = mNotificationsDataParser
							.get(position).getNotification_id();
					mBackProcessGetNotificationsList = new BackProcessGetNotificationsList();
					mBackProcessGetNotificationsList
							.execute(mMethodReadAppointments);

				} else if (mStringNotifyType
						.equalsIgnoreCase(StaticData.NOTIFICATION_CREDITCODE)) {
					// Credit-code and promote-provider rows navigate but keep the row. Other
					// types, such as admin or diamond code, do nothing on tap.
					mActivity
							.replaceFragment(new CreditPaymentsFragment(), true);
				} else if (mStringNotifyType
						.equalsIgnoreCase(StaticData.NOTIFICATION_PROMOTE_PROVIDER)) {
					ProviderDetailsCategoryPagerFragment mProviderDetailsFragment = new ProviderDetailsCategoryPagerFragment();
					Bundle mBundle = new Bundle();
					// The notification's content id is used as the provider id for the details
					// pager.
					mBundle.putString(
							getString(R.string.bundle_provider_id),
							mNotificationsDataParser.get(position)
									.getNotification_contentid());
					mProviderDetailsFragment.setArguments(mBundle);
					mActivity.replaceFragment(
							mProviderDetailsFragment, true);
				}

			}

		});
	}

	@Override
	public void onClick(View v) {
		if (v == mTextViewCloseAll) {
			// Close-all runs ReadAll, which marks everything read and fetches the list again
			// within the same background run.
			mBackProcessGetNotificationsList = new BackProcessGetNotificationsList();
			mBackProcessGetNotificationsList.execute(mMethodReadAll);
		}
	}

	/**
	 * Shows the icon matching the notification type
	 **/
	public void setNotificationIcon(String notify_type, ImageView mImageView) {
		// The icon is always made visible. Unknown types fall back to the admin icon, and the
		// remind, show-up and missed types share the reminder icon.
		mImageView.setVisibility(View.VISIBLE);
		if (notify_type
				.equalsIgnoreCase(StaticData.NOTIFICATION_NEW_APPOINTMENT)) {
			mImageView.setImageResource(R.drawable.icon_notification_new_appointments);
		} else if (notify_type
				.equalsIgnoreCase(StaticData.NOTIFICATION_CANCEL_APPOINTMENT)) {
			mImageView.setImageResource(R.drawable.icon_notification_cancel_appointments);
		} else if (notify_type
				.equalsIgnoreCase(StaticData.NOTIFICATION_REMIND_APPOINTMENT)
				|| notify_type
						.equalsIgnoreCase(StaticData.NOTIFICATION_SHOWUP_APPOINTMENT)
				|| notify_type
						.equalsIgnoreCase(StaticData.NOTIFICATION_MISSED_APPOINTMENT)) {
			mImageView.setImageResource(R.drawable.icon_notification_reminder);
		} else if (notify_type
				.equalsIgnoreCase(StaticData.NOTIFICATION_PROFILEVISIT)) {
			mImageView.setImageResource(R.drawable.icon_notifications_viewer);
		} else if (notify_type
				.equalsIgnoreCase(StaticData.NOTIFICATION_SHARE_SERVICE)
				|| notify_type
						.equalsIgnoreCase(StaticData.NOTIFICATION_SHARE_PROFILE)) {
			mImageView.setImageResource(R.drawable.icon_notification_share);
		} else if (notify_type
				.equalsIgnoreCase(StaticData.NOTIFICATION_COMMENT)) {
			mImageView.setImageResource(R.drawable.icon_notification_comment);
		} else if (notify_type
				.equalsIgnoreCase(StaticData.NOTIFICATION_GLOBAL_ADMIN)
				|| notify_type
						.equalsIgnoreCase(StaticData.NOTIFICATION_AUTO_SUSPEND)) {
			mImageView.setImageResource(R.drawable.icon_notification_admin);
		} else if (notify_type
				.equalsIgnoreCase(StaticData.NOTIFICATION_DIAMONDCODE)) {
			mImageView.setImageResource(R.drawable.icon_notification_diamond_code);
		} else if (notify_type
				.equalsIgnoreCase(StaticData.NOTIFICATION_CREDITCODE)) {
			mImageView.setImageResource(R.drawable.icon_notification_credit_code);
		} else {
			mImageView.setImageResource(R.drawable.icon_notification_admin);
		}
	}

	/**
	 * Cancel the background task when the fragment is destroyed
	 **/
	@Override
	public void onDestroy() {
		// Both tasks are cancelled, and the loading dialog of the list task closed. With
		// cancel(false) a call already running finishes, but AsyncTask then skips onPostExecute.
		if (mBackProcessGetNotifications != null) {
			mBackProcessGetNotifications.cancel(false);
		}
		if (mBackProcessGetNotificationsList != null) {
			mBackProcessGetNotificationsList.cancel(false);
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	/** BackProcess to perform all web operation api **/
	public class BackProcessGetNotifications extends
			AsyncTask<String, Void, String> {
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
		 * visible to the UI thread.
		 */
		String mCurrentMethod = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			// execute must be given at least one argument, otherwise params[0] throws.
			mCurrentMethod = params[0];
			try {
				if (mCurrentMethod
						.equalsIgnoreCase(mMethodGetNotificationsList)) {
					// The returned parser replaces the shared field that setData and the count
					// update read.
					mNotificationParser = (LoginParser) mActivity
							.getWebMethod()
							.callGetNotifications(
									mActivity
											.getMyApplication()
											.getUserFiled(
													getString(R.string.sp_user_id)),
									mActivity
											.getMyApplication()
											.getUserFiled(
													getString(R.string.sp_user_hash)),
									mNotificationParser);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// No value is returned; the outcome travels through the parser fields and the web
			// method's error flags.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The error flags live on the activity's shared web method object and are checked
			// before any parser field is used.
			if (mActivity.getWebMethod().isNetError) {
				mActivity
						.getAppAlertDialog()
						.showDialog(
								"",
								getString(R.string.validation_no_internet),
								false);
			} else if (mActivity.getWebMethod().isError) {
				mActivity.getAppAlertDialog().showDialog("",
						getString(R.string.validation_failed), false);
			} else {
				try {
					if (mCurrentMethod
							.equalsIgnoreCase(mMethodGetNotificationsList)
							|| mCurrentMethod
									.equalsIgnoreCase(mMethodReadAll)) {
						// Success requires ws_status equal to "true" in any case plus a non-null
						// data block. On success the lists are rebuilt, the app-wide unread and
						// today-appointment counts are stored, and the activity refreshes its
						// badge.
						if (mNotificationParser.getWs_status()
								.equalsIgnoreCase("true")
								&& mNotificationParser
										.getNotificationdata() != null) {
							setData();
							mActivity
									.getMyApplication()
									.setNotificationCount(
											mNotificationParser.getUnreadcnt(),
											mNotificationParser
													.getTodayappointment());
							mActivity.setNotificationCount();
						} else if (mNotificationParser
								.getMessage()
								.contains(
										getString(R.string.alt_msg_exipred))) {
							mActivity.getAppAlertDialog()
									.showAlertWithSingleButton(
											"",
											mNotificationParser.getMessage(),
											mActivity
													.getString(R.string.lbl_logout),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													mActivity.logout();
												}
											});
						} else {
							// Any other failure shows the server's message under the app name.
							mActivity.getAppAlertDialog().showDialog(
									getString(R.string.app_name),
									mNotificationParser.getMessage(), true);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}

	/** BackProcess to perform all web operation api **/
	public class BackProcessGetNotificationsList extends
			AsyncTask<String, Void, String> {
		String mCurrentMethod = "";

		@Override
		protected void onPreExecute() {
			// The dialog is shown on the UI thread before the background work starts, and stays
			// until onPostExecute.
			mProgressDialog = ProgressDialog.show(mActivity, "",
					getString(R.string.dialog_loading), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			mCurrentMethod = params[0];
			// Single reads and appointment reads use the same server call, both keyed by
			// mStringNotificationId.
			if (mCurrentMethod
					.equalsIgnoreCase(mMethodReadNotifications)
					|| mCurrentMethod
							.equalsIgnoreCase(mMethodReadAppointments)) {
				mLoginParser = (LoginParser) mActivity.getWebMethod()
						.callReadNotifications(
								mActivity.getMyApplication().getUserFiled(
										mActivity.getString(R.string.sp_user_id)),
								mActivity
										.getMyApplication()
										.getUserFiled(
												mActivity.getString(R.string.sp_user_hash)),
								mStringNotificationId, mLoginParser);
			} else if (mCurrentMethod
					.equalsIgnoreCase(mMethodReadAll)) {
				// Read-all uses its own parser, so mLoginParser keeps its earlier result.
				LoginParser mLoginParserReadAll = new LoginParser();
				mLoginParserReadAll = (LoginParser) mActivity
						.getWebMethod()
						.callReadNotifications(
								mActivity.getMyApplication().getUserFiled(
										mActivity.getString(R.string.sp_user_id)),
								mActivity
										.getMyApplication()
										.getUserFiled(
												mActivity.getString(R.string.sp_user_hash)),
								"", mLoginParserReadAll);
				// The list is fetched again only when read-all succeeds; otherwise
				// mNotificationParser keeps its earlier payload.
				if (mLoginParserReadAll.getWs_status().equalsIgnoreCase(
						"true")) {
					mNotificationParser = (LoginParser) mActivity
							.getWebMethod()
							.callGetNotifications(
									mActivity
											.getMyApplication()
											.getUserFiled(
													mActivity.getString(R.string.sp_user_id)),
									mActivity
											.getMyApplication()
											.getUserFiled(
													mActivity.getString(R.string.sp_user_hash)),
									mNotificationParser);
				}
			}
			// This is a separate if rather than an else-if, but it matches only
			// GetNotificationsList.
			if (mCurrentMethod
					.equalsIgnoreCase(mMethodGetNotificationsList)) {
				mNotificationParser = (LoginParser) mActivity
						.getWebMethod()
						.callGetNotifications(
								mActivity
										.getMyApplication()
										.getUserFiled(
												mActivity.getString(R.string.sp_user_id)),
								mActivity
										.getMyApplication()
										.getUserFiled(
												mActivity.getString(R.string.sp_user_hash)),
								mNotificationParser);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is closed first so that any alert below is not covered by it.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			if (mActivity.getWebMethod().isNetError) {
				mActivity
						.getAppAlertDialog()
						.showDialog(
								"",
								getString(R.string.validation_no_internet),
								false);
			} else if (mActivity.getWebMethod().isError) {
				mActivity.getAppAlertDialog().showDialog("",
						getString(R.string.validation_failed), false);
			} else {
				try {
					if (mCurrentMethod
							.equalsIgnoreCase(mMethodReadNotifications)) {
						if (mLoginParser.getWs_status().equalsIgnoreCase(
								"true")) {
							// After a confirmed read, the row goes away at once and a silent
							// refresh then syncs the lists and counts. For example, tapping close
							// on row 2 sets mIntPosition to 2 and removes that row.
							mNotificationsDataParser.remove(mIntPosition);
							mNotificationsAdapter.notifyDataSetChanged();
							mBackProcessGetNotifications = new BackProcessGetNotifications();
							mBackProcessGetNotifications
									.execute(mMethodGetNotificationsList);

						} else if (mLoginParser.getMessage().contains(
								getString(R.string.alt_msg_exipred))) {
							mActivity.getAppAlertDialog()
									.showAlertWithSingleButton(
											"",
											mLoginParser.getMessage(),
											mActivity
													.getString(R.string.lbl_logout),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													mActivity.logout();
												}
											});
						} else {
							mActivity.getAppAlertDialog().showDialog(
									getString(R.string.app_name),
									mLoginParser.getMessage(), true);
						}

					} else if (mCurrentMethod
							.equalsIgnoreCase(mMethodReadAppointments)) {

						if (mLoginParser.getWs_status().equalsIgnoreCase(
								"true")) {
							mBackProcessGetNotifications = new BackProcessGetNotifications();
							mBackProcessGetNotifications
									.execute(mMethodGetNotificationsList);
							AppointmentDetailsFragment mAppointmentDetailsFragment = new AppointmentDetailsFragment();
							Bundle mBundle = new Bundle();
							mBundle.putString(
									getString(R.string.bundle_appointment_id),
									mNotificationsDataParser.get(mIntPosition)
											.getNotification_contentid());
							// Tells the details screen that it was opened from a notification.
							mBundle.putString(
									getString(R.string.bundle_from),
									getString(R.string.bundle_from_notification));
							mAppointmentDetailsFragment.setArguments(mBundle);
							mActivity.replaceFragment(
									mAppointmentDetailsFragment, true);
							mNotificationsDataParser.remove(mIntPosition);
							mNotificationsAdapter.notifyDataSetChanged();

						} else if (mLoginParser.getMessage().contains(
								getString(R.string.alt_msg_exipred))) {
							mActivity.getAppAlertDialog()
									.showAlertWithSingleButton(
											"",
											mLoginParser.getMessage(),
											mActivity
													.getString(R.string.lbl_logout),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													mActivity.logout();
												}
											});
						} else {
							mActivity.getAppAlertDialog().showDialog(
									getString(R.string.app_name),
									mLoginParser.getMessage(), true);
						}
					}
					// For ReadNotifications and ReadAppointments neither name matches, so this
					// block handles only results that carry a full list.
					if (mCurrentMethod
							.equalsIgnoreCase(mMethodGetNotificationsList)
							|| mCurrentMethod
									.equalsIgnoreCase(mMethodReadAll)) {
						if (mNotificationParser.getWs_status()
								.equalsIgnoreCase("true")
								&& mNotificationParser
										.getNotificationdata() != null) {
							setData();
							mActivity
									.getMyApplication()
									.setNotificationCount(
											mNotificationParser.getUnreadcnt(),
											mNotificationParser
													.getTodayappointment());
							mActivity.setNotificationCount();
						} else if (mNotificationParser
								.getMessage()
								.contains(
										getString(R.string.alt_msg_exipred))) {
							mActivity.getAppAlertDialog()
									.showAlertWithSingleButton(
											"",
											mNotificationParser.getMessage(),
											mActivity
													.getString(R.string.lbl_logout),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int id) {
													mActivity.logout();
												}
											});
						} else {
							mActivity.getAppAlertDialog().showDialog(
									getString(R.string.app_name),
									mNotificationParser.getMessage(), true);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Rows are looked up by position in the fragment's fields, not through getItem or getItemId.
	 */
	public class NotificationsAdapter extends BaseAdapter {
		ViewHolder mViewHolder;

		@Override
		public int getCount() {
			// The adapter is only created after setData has checked the list for null, so this
			// never sees a null list.
			return mNotificationsDataParser.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A row is inflated once and its child views are cached in the tag; recycled rows
			// reuse them. The null parent is why the class suppresses InflateParams.
			if (convertView == null) {
				convertView = mActivity.getLayoutInflater().inflate(
						R.layout.row_notifications, null);
				mViewHolder = new ViewHolder();

				mViewHolder.mTextViewMessage = convertView
						.findViewById(R.id.row_notifications_textview_msg);

				mViewHolder.mImageViewClose = convertView
						.findViewById(R.id.row_notifications_imageview_close);
				mViewHolder.mImageViewPic = convertView
						.findViewById(R.id.row_notifications_imageview_watermark);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			// English uses the main text. Other languages use the Arabic text when it is non-empty
			// and fall back to the main text otherwise.
			if (mActivity.getMyApplication().getCurrentLang().equals("en")) {
				mViewHolder.mTextViewMessage
						.setText(mNotificationsDataParser.get(position)
								.getNotification_text());
			} else {
				if (mNotificationsDataParser.get(position)
						.getNotification_text_ar().length() > 0) {
					mViewHolder.mTextViewMessage
							.setText(mNotificationsDataParser.get(position)
									.getNotification_text_ar());
				} else {
					mViewHolder.mTextViewMessage
							.setText(mNotificationsDataParser.get(position)
									.getNotification_text());
				}
			}
			// The listener is set again on every bind so that a recycled row acts on its current
			// position, not the one it first showed.
			mViewHolder.mImageViewClose
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Position and id are stored before the task starts, because the task
							// and its onPostExecute read them.
							mIntPosition = position;
							mStringNotificationId = mNotificationsDataParser
									.get(position).getNotification_id();
							mBackProcessGetNotificationsList = new BackProcessGetNotificationsList();
							mBackProcessGetNotificationsList
									.execute(mMethodReadNotifications);
						}
					});
			setNotificationIcon(mNotificationsDataParser.get(position)
					.getNotification_type(), mViewHolder.mImageViewPic);
			return convertView;
		}

	}

	/**
	 * Cached child views of one row, stored as the row view's tag.
	 */
	public class ViewHolder {
		TextView mTextViewMessage;
		ImageView mImageViewClose;
		ImageView mImageViewPic;
	}

}
