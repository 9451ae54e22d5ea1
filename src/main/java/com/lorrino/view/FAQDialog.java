/*
 * Full-screen dialog that lists FAQ items in a ListView, with an optional search header that is
 * inflated separately and styled from server values. The constructor wires up the views and
 * attaches the listeners passed in by its caller. setAdapterForList and styleDialog must then be
 * called to fill the list and to decide whether the search header is added. Typing in the header's
 * field filters the adapter on each edit, and the editor and scroll listeners hide the soft
 * keyboard. The close button is the only path here that sets isCloseAction, which
 * onDetachedFromWindow reads to decide whether to log.
 */
package com.lorrino.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrino.R;
import com.lorrino.provider.Lorrino;
import com.lorrino.provider.RotationService;

import java.util.Locale;

/**
 * Lorrino dialog class for FAQ. Show list of FAQ received from server
 */
class FAQDialog extends Dialog {

    private static final String TAG = FAQDialog.class.getSimpleName();

    @Nullable
    private ListView listView;
    @Nullable
    private FrameLayout actionBar;
    @Nullable
    private ImageView icClose;
    @Nullable
    private ImageView icEmail;
    @Nullable
    private TextView txtFAQTitle;
    @Nullable
    private ProgressBar progressBar;
    @Nullable
    private LinearLayout ltSearch;
    @Nullable
    private TextView txtFAQHeaderTitle;
    @Nullable
    private TextView txtFAQHeaderDesc;
    @Nullable
    private EditText etSearch;
    /**
     * Set to true only by the close button listener. It stays false for any other dismissal or
     * detachment, and that is what onDetachedFromWindow checks before logging.
     */
    private boolean isCloseAction;

    /**
     * On click listener for Close button
     */
    @NonNull
    private View.OnClickListener icCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The isShowing guard keeps a repeated tap from dismissing twice. The flag is set
            // before dismiss, so it is already true when the window is detached.
            if (FAQDialog.this.isShowing()) {
                isCloseAction = true;
                FAQDialog.this.dismiss();
            }
        }
    };

    /**
     * Text watcher for Search edit text
     */
    @NonNull
    private TextWatcher etSearchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after every edit, deletions included. Clearing the field passes an empty
            // string, and the adapter then restores the full list.
            if (etSearch != null && listView != null) {
                final String text = etSearch.getText().toString().toLowerCase(Locale.getDefault());
                // The search field lives in the list header, and a ListView with header views
                // wraps its adapter in a HeaderViewListAdapter. The FAQ adapter therefore has to
                // be unwrapped before it can be filtered.
                FAQListAdapter adapter = (FAQListAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
                adapter.filter(text);
            }
        }
    };

    /**
     * On editor listener for Search edit text
     */
    @NonNull
    private TextView.OnEditorActionListener etSearchActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action is handled: it hides the keyboard, takes focus off the search
            // field and returns true to consume the event. Any other action returns false so the
            // default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                InputMethodManager inputManager = (InputMethodManager)
                        v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (etSearch != null) {
                    etSearch.clearFocus();
                }

                return true;
            }

            return false;
        }
    };

    /**
     * On scroll listener for List in FAQ
     */
    @NonNull
    private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            //hide keyboard on scroll
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && etSearch != null) {
                // Reacts only when the user starts dragging the list by touch, not to flings or
                // the idle state, so the keyboard goes away as soon as a manual scroll begins.
                InputMethodManager inputManager = (InputMethodManager) etSearch.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        }
    };

    @SuppressLint("InflateParams")
    /**
     * FAQDialog constructor
     */
    FAQDialog(@NonNull final Activity activity, @NonNull final AdapterView.OnItemClickListener listClickListener,
              @NonNull final View.OnClickListener icEmailClickListener, @NonNull final OnShowListener onShowListener,
              @Nullable final OnDismissListener onDismissListener) {
        // The theme and content layout are set before any view lookups, because findViewById on a
        // dialog finds nothing until setContentView has run.
        super(activity, R.style.DialogTheme);

        setContentView(R.layout.faq_dlg);
        // Neither an outside touch nor the back key closes the dialog, so the close icon or a
        // caller's dismiss are the ways out.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setOnShowListener(onShowListener);
        setOnDismissListener(onDismissListener);

        listView = findViewById(R.id.listView);
        // Item clicks go to the caller's listener, and setItemsCanFocus(true) lets focusable
        // children inside rows take focus.
        listView.setOnItemClickListener(listClickListener);
        listView.setItemsCanFocus(true);
        listView.setOnScrollListener(listScrollListener);

        actionBar = findViewById(R.id.lt_action_bar);

        icClose = findViewById(R.id.ic_close);
        icClose.setOnClickListener(icCloseClickListener);

        icEmail = findViewById(R.id.ic_mail);
        icEmail.setOnClickListener(icEmailClickListener);

        txtFAQTitle = findViewById(R.id.txt_faq_title);
        progressBar = findViewById(R.id.progressBar);
        // The search header is inflated without a parent, so it is not on screen yet; styleDialog
        // decides whether to add it to the list. Its child views are looked up on the header, not
        // on the dialog.
        ltSearch = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.li_header, null);
        txtFAQHeaderTitle = ltSearch.findViewById(R.id.txt_faq_header_title);
        txtFAQHeaderDesc = ltSearch.findViewById(R.id.txt_faq_header_description);
        etSearch = ltSearch.findViewById(R.id.et_search);
        etSearch.addTextChangedListener(etSearchTextWatcher);
        etSearch.clearFocus();
        etSearch.setOnEditorActionListener(etSearchActionListener);

        // Starts RotationService with the owning activity each time this dialog is built.
        RotationService.startService(activity);
    }

    /**
     * Leaves every view field null and attaches no listeners, so the null checks in the other
     * methods turn them into no-ops for a dialog built this way.
     */
    public FAQDialog(Context context) {
        super(context);
    }

    /**
     * Set main list adapter for List in dialog
     * @param faqListAdapter - {@link FAQListAdapter} that represents adapter for main list
     */
    void setAdapterForList(@NonNull FAQListAdapter faqListAdapter) {
        // If styleDialog later adds the search header, the list wraps this adapter, and the search
        // watcher relies on that wrapping.
        if (listView != null) {
            listView.setAdapter(faqListAdapter);
        }
    }

    /**
     * Set styles for dialog received from server
     * @param mainColor - int that represents main color
     * @param subColor - int that represents secondary color
     * @param headColor - int that represents header color
     * @param isShowEmail - boolean is flag for showing email icon or not
     * @param isShowSearch - boolean is flag for showing search or not
     * @param title - {@link String} title of the dialog
     * @param searchTitle - {@link String} title for searching part
     * @param searchSubTitle - {@link String} subtitle for searching part
     */
    void styleDialog(int mainColor, int subColor, int headColor, boolean isShowEmail, boolean isShowSearch, String title,
                     String searchTitle, String searchSubTitle) {
        // mainColor tints both the action bar and, further down, the progress bar.
        if (actionBar != null) {
            actionBar.setBackgroundColor(mainColor);
        }

        // The header is added only when search is enabled and its text views exist. The header
        // title takes headColor and the description takes subColor, the same colors the list rows
        // use for their title and description.
        if (isShowSearch && listView != null && txtFAQHeaderTitle != null && txtFAQHeaderDesc != null) {
            listView.addHeaderView(ltSearch, null, true);
            txtFAQHeaderTitle.setTextColor(headColor);
            txtFAQHeaderDesc.setTextColor(subColor);
            txtFAQHeaderTitle.setText(searchTitle);
            txtFAQHeaderDesc.setText(searchSubTitle);
        } else if (listView != null && listView.getHeaderViewsCount() > 0) {
            // With search off, a header left from an earlier call is removed. The count check
            // skips removal when no header was ever added.
            listView.removeHeaderView(ltSearch);
        }

        if (txtFAQTitle != null) {
            txtFAQTitle.setText(title);
        }

        if (progressBar != null) {
            // SRC_IN recolors the spinner drawable to mainColor while keeping its shape.
            progressBar.getIndeterminateDrawable().setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }

        if (icEmail != null) {
            // GONE rather than INVISIBLE, so a hidden email icon takes no space in the action bar.
            icEmail.setVisibility(isShowEmail ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Update visibility of the progress bar
     * @param isShow - boolean is flag for visibility of the progress bar
     */
    void updateProgressBar(boolean isShow) {
        if (progressBar != null) {
            progressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Logs only when debug logging is on and the detachment did not come from the close
        // button, for example when an orientation change destroys the activity while the dialog is
        // up.
        if (!isCloseAction && Lorrino.DEBUG_LOG) {
            Log.d(TAG, "Your dialog was detached from window due to orientation change. \nYou can see an error log" +
                    " from Android system that Activity has leaked window. \nDon't pay attention to this error - " +
                    "Lorrino SDK will close the dialog automatically and cleanup resources");
        }
    }
}
