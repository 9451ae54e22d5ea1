/*
 * Builds the FAQ dialog from a server FAQ response and reports what happens to observers. The
 * constructor creates the dialog with listeners declared as fields. styleDialog then converts the
 * response's color maps, sorts featured items first, installs the adapter and styles the dialog.
 * Tapping an item shows the experience whose code matches through a new MomentUtils, and this
 * object relays that MomentUtils' updates. currentMomentInProgress blocks further taps until the
 * experience's dismiss listener clears it.
 */
package com.lorrino.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lorrino.network.RestClient;
import com.lorrino.network.model.response.Cn;
import com.lorrino.network.model.response.DataInfo;
import com.lorrino.network.model.response.GetExperienceResponse;
import com.lorrino.network.model.response.GetFAQResponse;
import com.lorrino.network.model.response.KnownImages;
import com.lorrino.network.model.response.Moment;
import com.lorrino.network.model.response.ServerKnownUserImages;
import com.lorrino.provider.callback.LorrinoResponse;
import com.lorrino.provider.callback.LorrinoResponseType;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Helper class for building FAQ dialog and processing users' actions
 */
public class FAQUtils extends Observable {

    private static final String TAG = FAQUtils.class.getSimpleName();

    /** Current MomentUtils for showing full screen experience */
    @Nullable
    private MomentUtils currentMomentUtils;

    /** Current Moment for showing full screen experience */
    @Nullable
    private Moment currentMomentInProgress;

    /** FAQ dialog*/
    @NonNull
    private final FAQDialog faqDialog;

    /** FAQ response from server*/
    @NonNull
    private final GetFAQResponse getFAQResponse;

    /** Activity for dialog*/
    @NonNull
    private final Activity activity;

    /** List of experiences from server*/
    @NonNull private final List<GetExperienceResponse> experiences;

    /**
     * Handed to each MomentUtils created for an experience.
     */
    @NonNull private final RestClient restClient;

    /**
     * Passed to each MomentUtils as its image-loading error listener.
     */
    @NonNull private final MomentUtils.OnImageLoadingErrorListener imageLoadingErrorListener;

    /**
     * On click listener for list in dialog
     * Shows the experience whose code matches the clicked item
     */
    @NonNull private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Ignores taps while an experience is in progress; experienceDismissListener clears
            // the field when that experience's dialog closes.
            if (currentMomentInProgress == null) {
                // The search header was added with null data, so a tap on it yields null here and
                // matches nothing.
                DataInfo dataInfo = (DataInfo) adapterView.getItemAtPosition(position);

                for (GetExperienceResponse response : experiences) {
                    // Codes are compared ignoring case. The loop does not stop at the first match.
                    // An experience without a name can't be shown, so it is passed over.
                    if (dataInfo != null && dataInfo.code != null && dataInfo.code.equalsIgnoreCase(response.c) && response.n != null) {
                        // The spinner stays up until expShowListener hides it when the experience
                        // dialog appears.
                        faqDialog.updateProgressBar(true);

                        // The experience's name and values become the moment's name and
                        // sub-objects, and the moment is flagged to show.
                        Moment moment = new Moment();
                        moment.name = response.n;
                        moment.show = true;
                        moment.subObjects = response.values;

                        ServerKnownUserImages images = new ServerKnownUserImages();
                        // Only the base URL is taken from the experience, and it is null when the
                        // experience has no images.
                        images.baseURL = response.images != null ? response.images.baseURL : null;
                        KnownImages knownImages = new KnownImages();
                        Cn cn = new Cn();
                        cn.url = "";
                        knownImages.cn = cn;
                        images.knownImages = knownImages;

                        // Stored before the MomentUtils is built, so the guard above rejects later
                        // taps while this experience loads.
                        currentMomentInProgress = moment;
                        currentMomentUtils = new MomentUtils(activity, currentMomentInProgress,
                                restClient, images, null, null, experienceDismissListener, null,
                                false, expShowListener, imageLoadingErrorListener);
                        // Subscribed before showMoment, so updates raised while showing reach
                        // momentUtilsObserver.
                        currentMomentUtils.addObserver(momentUtilsObserver);
                        currentMomentUtils.showMoment(response.n, null);
                    }
                }
            }
        }
    };

    /**
     * On dismiss listener for experience dialog
     * Needed for track experience closing
     */
    @NonNull private DialogInterface.OnDismissListener experienceDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Clearing both fields re-enables item taps and drops the finished MomentUtils.
            if (currentMomentInProgress != null) {
                Log.d(TAG, "FAQ experience: " + currentMomentInProgress.name + " was closed");
                currentMomentInProgress = null;
                currentMomentUtils = null;
            }
        }
    };

    /**
     * On show listener for experience dialog
     * Needed to notify view of experience show action
     */
    @NonNull private DialogInterface.OnShowListener expShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            // Hides the spinner started by the item click, then reports a SHOW_FAQ response that
            // carries the FAQ title.
            faqDialog.updateProgressBar(false);

            setChanged();
            LorrinoResponse response = new LorrinoResponse(LorrinoResponseType.SHOW_FAQ,
                    "FAQ with title " + getFAQResponse.title + " was shown", null, getFAQResponse.title);
            notifyObservers(response);
        }
    };

    /**
     * On show listener for FAQ dialog
     * Needed to notify view of FAQ show action
     */
    @NonNull private DialogInterface.OnShowListener dialogShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
            // setChanged must come before each notifyObservers, because notifying clears
            // Observable's changed flag and nothing would be sent otherwise.
            setChanged();
            LorrinoResponse response = new LorrinoResponse(LorrinoResponseType.SHOW_FAQ,
                    "FAQ with title " + getFAQResponse.title + " was shown", null, getFAQResponse.title);
            notifyObservers(response);
        }
    };

    /**
     * On click listener for email icon for support
     */
    @NonNull private View.OnClickListener icEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Does nothing without a non-empty support address. The chooser opens only if some
            // activity can handle the send intent, which avoids an ActivityNotFoundException.
            if (getFAQResponse.email != null && !getFAQResponse.email.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getFAQResponse.email});
                intent.putExtra(Intent.EXTRA_SUBJECT, "App support");
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(Intent.createChooser(intent, "Send email with"));
                }
            }
        }
    };

    /**
     * MomentUtils observer for proxying to view experience statuses
     */
    @NonNull private Observer momentUtilsObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            // Forwards only LorrinoResponse updates coming from a MomentUtils. setChanged is
            // needed because this object keeps its own changed flag.
            if (observable instanceof MomentUtils && o instanceof LorrinoResponse) {
                setChanged();
                notifyObservers(o);
            }
        }
    };

    /**
     * FAQUtils constructor
     */
    public FAQUtils(@NonNull Activity activity, @NonNull GetFAQResponse getFAQResponse,
                    @NonNull List<GetExperienceResponse> experiences, @NonNull RestClient restClient,
                    @Nullable DialogInterface.OnDismissListener dialogDismissListener,
                    @NonNull MomentUtils.OnImageLoadingErrorListener imageLoadingErrorListener) {
        // Field initializers run before this body, so the listener fields are already set when
        // they are passed to the dialog below.
        this.getFAQResponse = getFAQResponse;
        this.activity = activity;
        this.experiences = experiences;
        this.restClient = restClient;
        this.imageLoadingErrorListener = imageLoadingErrorListener;

        faqDialog = new FAQDialog(activity, listClickListener, icEmailClickListener, dialogShowListener,
                dialogDismissListener);

        // The dialog is fully styled here, before showFAQ can be called.
        styleDialog();
    }

    /**
     * Show FAQ dialog
     */
    public void showFAQ() {
        // Shows the dialog unless it is already on screen.
        if (faqDialog != null && !faqDialog.isShowing()) {
            faqDialog.show();
        }
    }

    /**
     * Build dialog with styles from the server
     */
    private void styleDialog() {
        // Fill main color
        int mainColor = 0;
        // Each color map becomes an ARGB int, with alpha multiplied by 255 and truncated: a = 0.5,
        // r = 255, g = 0, b = 0 gives argb(127, 255, 0, 0). A null map leaves the color at 0,
        // which is fully transparent.
        if (getFAQResponse.color != null) {
            mainColor = Color.argb((int)(Float.valueOf(getFAQResponse.color.get("a")) * 255),
                    Integer.valueOf(getFAQResponse.color.get("r")), Integer.valueOf(getFAQResponse.color.get("g")),
                    Integer.valueOf(getFAQResponse.color.get("b")));
        }

        // Fill secondary color
        int subColor = 0;
        if (getFAQResponse.subColor != null) {
            subColor = Color.argb((int)(Float.valueOf(getFAQResponse.subColor.get("a")) * 255),
                    Integer.valueOf(getFAQResponse.subColor.get("r")), Integer.valueOf(getFAQResponse.subColor.get("g")),
                    Integer.valueOf(getFAQResponse.subColor.get("b")));
        }

        // Fill header color
        int headColor = 0;
        if (getFAQResponse.headColor != null) {
            headColor = Color.argb((int)(Float.valueOf(getFAQResponse.headColor.get("a")) * 255),
                    Integer.valueOf(getFAQResponse.headColor.get("r")), Integer.valueOf(getFAQResponse.headColor.get("g")),
                    Integer.valueOf(getFAQResponse.headColor.get("b")));
        }

        // Sort FAQ items
        List<DataInfo> items = getFAQResponse.data;
        // Without data no adapter is installed, but the dialog is still styled below.
        if (items != null) {
            // Sorts in place with featured items first. Collections.sort is stable, so [A, B
            // featured, C] becomes [B, A, C]. For o1 featured and o2 not, false.compareTo(true) is
            // negative, so o1 goes first.
            Collections.sort(items, new Comparator<DataInfo>() {
                @Override
                public int compare(DataInfo o1, DataInfo o2) {
                    Boolean x = (o1.isFeatured == 1);
                    Boolean y = (o2.isFeatured == 1);
                    return (y.compareTo(x));
                }
            });

            // Resource 0 is passed because getView inflates its own row layout. The adapter keeps
            // this same sorted list, so its filtering also changes getFAQResponse.data.
            FAQListAdapter adapter = new FAQListAdapter(activity, 0, items, mainColor, subColor, headColor,
                    getFAQResponse.showSearch == 1);
            faqDialog.setAdapterForList(adapter);
        }

        // Update appearance of dialog
        faqDialog.styleDialog(mainColor, subColor, headColor, getFAQResponse.showEmail == 1,
                getFAQResponse.showSearch == 1, getFAQResponse.title, getFAQResponse.searchTitle,
                getFAQResponse.searchSubTitle);
    }

    /**
     * Dismiss FAQ dialog
     */
    public void dismissFAQ() {
        // Dismisses only when showing. This path leaves FAQDialog's close flag unset, so its
        // detach log can still fire when debug logging is on.
        if (faqDialog != null && faqDialog.isShowing()) {
            faqDialog.dismiss();
        }
    }

}
