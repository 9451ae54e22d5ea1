/*
 * Turns a moment description into a full-screen dialog of swipeable screens and animates each
 * element as the user swipes between them. showMoment applies the MomentOptions sub-object and
 * then passes the ElementsOrder list to fillScreen, which builds text, button, overlay and image
 * views on one shared layer above a ViewPager of empty pages. The pager's scroll callbacks show
 * the two visible screens, hide the rest, and interpolate each element's frame and alpha between
 * its original frame and its animation frames. Image loads are tracked in imagesToLoad, and the
 * dialog opens either at the end of showMoment or from the image callback that empties that list,
 * but only once ready is set and cancelled is still false. Button handlers report context, goals,
 * events and launch requests through java.util.Observable, and pass named events to
 * caller-supplied analytics blocks.
 */
package com.lorrino.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lorrino.model.LorrinoAction;
import com.lorrino.network.RestClient;
import com.lorrino.network.model.response.Action;
import com.lorrino.network.model.response.Animation;
import com.lorrino.network.model.response.Moment;
import com.lorrino.network.model.response.MomentOptions;
import com.lorrino.network.model.response.ServerKnownUserImages;
import com.lorrino.network.model.response.SubObject;
import com.lorrino.provider.Lorrino;
import com.lorrino.provider.LorrinoBlock;
import com.lorrino.provider.callback.LorrinoResponse;
import com.lorrino.provider.callback.LorrinoResponseType;
import com.lorrino.utils.Utils;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a moment as swipeable screens shown in a dialog, and reports button clicks, goals, events
 * and launch requests to observers as LorrinoResponse objects.
 */
public class MomentUtils extends Observable {

    /**
     * Font name that counts as the platform default, compared ignoring case, so "Roboto" or
     * "ROBOTO" also skip loading a font file from the assets in addText and addButton.
     */
    private static final String DEFAULT_FONT_NAME = "roboto";
    /**
     * Keys of the short-lived map that parseAnimation fills with scaled inbound and outbound
     * frames before copying them onto the view.
     */
    private static final String INBOUND_POS_KEY = "inboundPos";
    private static final String INBOUND_SIZE_KEY = "inboundSize";
    private static final String OUTBOUND_POS_KEY = "outboundPos";
    private static final String OUTBOUND_SIZE_KEY = "outboundSize";
    /**
     * Colour value that getColor maps to Color.TRANSPARENT instead of passing it to
     * Color.parseColor.
     */
    private static final String TRANSPARENT_COLOR = "xxxxxx";
    private static final String TAG = MomentUtils.class.getSimpleName();
    /**
     * File names in the app's "Images" asset folder. The first instance lists them and every later
     * instance shares the list, because the field is static. addImage uses a bundled file in place
     * of the network address when the names match. If listing fails the list stays empty and is
     * not read again.
     */
    @Nullable
    private static List<String> assets;
    /**
     * Set from outside through setCancelled. fillScreen checks it after each element, and the
     * dialog-showing runnables check it just before they create the dialog, so a cancel that comes
     * late in building still stops the moment from being shown.
     */
    private boolean cancelled;
    /**
     * Becomes true only after showMoment has built every screen. Image callbacks open the dialog
     * only when this is true and imagesToLoad is empty, so an image that finishes during building
     * cannot show a half-built moment.
     */
    private boolean ready;
    @NonNull
    private final Activity activity;
    @NonNull
    private final Moment moment;
    @NonNull
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    @NonNull
    private final RestClient restClient;
    @NonNull
    private final OnImageLoadingErrorListener onImageLoadingErrorListener;
    @NonNull
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // Index of the left-hand page of the current swipe, as onPageScrolled reports it.
        private int currentPage = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // ViewPager reports position as the page on the left and positionOffset from 0 to 1
            // toward the page on its right, so position and position + 1 are always the two partly
            // visible pages, whichever way the user swipes. Example: position 0 with offset 0.3
            // drives screen 0 outbound at progress 0.3 and screen 1 inbound at progress 0.3.
            currentPage = position;
            int nextScreenIndex = currentPage + 1;
            if (screens == null) {
                if(Lorrino.DEBUG_LOG)Log.d(TAG, "screens == null");
            } else {
                List<View> currentScreen = screens.get(currentPage);
                // A HashMap returns null for a missing key, which is how the last screen is
                // handled: it has no next screen, so only the current one is updated.
                List<View> nextScreen = screens.get(nextScreenIndex);
                if (currentScreen != null) {
                    showViews(currentScreen);
                    updateProgress(currentScreen, positionOffset, false);
                }
                if (nextScreen != null) {
                    showViews(nextScreen);
                    updateProgress(nextScreen, positionOffset, true);
                }
                // Every screen outside the visible pair is set GONE. All elements share one layer,
                // so without this step they would draw over the pages being swiped.
                for (Integer key : screens.keySet()) {
                    if (key != currentPage && key != nextScreenIndex) {
                        hideViews(screens.get(key));
                    }
                }
            }
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (viewPager == null) {
                if(Lorrino.DEBUG_LOG)Log.d(TAG, "viewPager == null");
            } else {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Resyncs the tracked page once a swipe settles; the dragging and settling
                        // states need no action.
                        currentPage = viewPager.getCurrentItem();
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        }
    };
    @Nullable
    private Map<Integer, List<View>> screens;
    @Nullable
    private ViewPager viewPager;
    @NonNull
    private final Map<View, FrameLayout.LayoutParams> views = new HashMap<>();
    /**
     * Supplies the base address and known-images path for images when not in offline mode. When it
     * or any of its nested fields is null, those images are not loaded and the image views stay
     * empty.
     */
    @Nullable
    private final ServerKnownUserImages serverKnownUserImages;
    /**
     * Actions the host app registered by name. setActionForButton uses them only for action names
     * that no built-in ActionType recognises.
     */
    @Nullable
    private final List<LorrinoAction> userDefinedActions;
    /**
     * Returned to observers as the payload of every button click. When it is null, clicks send no
     * context notification.
     */
    @Nullable
    private final Map<String, Object> momentContext;
    @NonNull
    private final Gson jsonMarshaller = new Gson();
    /**
     * Null until a moment has actually been shown. The checks in showMoment, dismissMoment,
     * isMomentShowing and the close handler all depend on it.
     */
    @Nullable
    private MomentDlg momentDlg;
    @NonNull
    private final DialogInterface.OnDismissListener onDismissListener;
    /**
     * Blocks the host registered by analytics target name. performThirdPartyAnalytics runs them
     * with the event names that options and actions list.
     */
    @Nullable
    private final Map<String, LorrinoBlock> thirdPartyAnalytics;
    /**
     * Switches addImage between bundled density-keyed file names and network names resolved
     * against serverKnownUserImages.
     */
    private final boolean isOfflineMode;
    @NonNull
    private final DialogInterface.OnShowListener onShowListener;
    /**
     * Paths of image loads that have not finished yet. The builder adds to this list and the
     * success callbacks remove from it. The dialog opens when it is empty after ready has been
     * set.
     */
    @NonNull
    private List<String> imagesToLoad = new ArrayList<>();

    public MomentUtils(@NonNull Activity activity, @NonNull Moment moment, @NonNull RestClient restClient, @Nullable ServerKnownUserImages serverKnownUserImages,
                       @Nullable List<LorrinoAction> userDefinedActions, @Nullable Map<String, Object> momentContext,
                       @NonNull DialogInterface.OnDismissListener onDismissListener, @Nullable Map<String, LorrinoBlock> thirdPartyAnalytics, boolean isOfflineMode,
                       @NonNull DialogInterface.OnShowListener onShowListener, @NonNull OnImageLoadingErrorListener onImageLoadingErrorListener) {
        // Only these three arguments are checked; the others are stored as given.
        if (activity == null) throw new IllegalArgumentException("activity must be not null");
        if (moment == null) throw new IllegalArgumentException("moment must be not null");
        if (restClient == null) throw new IllegalArgumentException("restClient must be not null");
        this.activity = activity;
        this.moment = moment;
        this.restClient = restClient;
        this.serverKnownUserImages = serverKnownUserImages;
        this.userDefinedActions = userDefinedActions;
        this.momentContext = momentContext;
        this.onDismissListener = onDismissListener;
        this.thirdPartyAnalytics = thirdPartyAnalytics;
        this.isOfflineMode = isOfflineMode;
        this.onShowListener = onShowListener;
        this.onImageLoadingErrorListener = onImageLoadingErrorListener;
        // Captures width, height, density and densityDpi once; every later scaling uses these
        // values.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The asset listing is static, so this block runs only for the first instance in the
        // process.
        if (assets == null) {
            assets = new ArrayList<>();
            try {
                String[] images = activity.getResources().getAssets().list("Images");
                if (images != null && images.length > 0) {
                    assets.addAll(Arrays.asList(images));
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Builds the whole moment on the calling thread and then shows it on the UI thread. Each
     * failure path posts doIfFail, when given, to the UI thread and stops: an empty name, a dialog
     * that is already showing, no sub-objects, an ElementsOrder without a list, cancellation
     * during fillScreen, a cancel set before the dialog is created, or an exception while the
     * dialog is being created. When images are still loading, the dialog is opened later by the
     * last image callback in addImage.
     */
    @SuppressLint("UseSparseArrays")
    public void showMoment(@NonNull final String name, @Nullable final Runnable doIfFail) {
        if (TextUtils.isEmpty(name)) {
            Log.e(TAG, "showMoment failed: moment name is empty");
            if (doIfFail != null) activity.runOnUiThread(doIfFail);
        } else {
            // A second call while a moment is on screen is refused; it does not replace the moment
            // that is showing.
            if (momentDlg != null && momentDlg.isShowing()) {
                Log.e(TAG, "Show moment: " + name + " failed because another moment is showing");
                if (doIfFail != null) activity.runOnUiThread(doIfFail);
            } else {
                // One match-parent params object is shared by the root, the pager and the element
                // layer, and is the value MomentDlg receives next to the root in views.
                FrameLayout.LayoutParams screenLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                screenLP.leftMargin = 0;
                screenLP.topMargin = 0;
                screenLP.gravity = Gravity.TOP;
                // A new pager is made on each call. The page listener and the button handlers read
                // the viewPager field when they run, so they always act on the most recently built
                // moment.
                viewPager = new ViewPager(activity);
                viewPager.setHorizontalFadingEdgeEnabled(false);
                viewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
                FrameLayout main = new FrameLayout(activity);
                main.setLayoutParams(screenLP);
                main.addView(viewPager);
                // Options are applied first, so the pager background and the option analytics are
                // in place before any element is built.
                if (moment.subObjects != null) {
                    processMomentOptions(viewPager, getSubObjectByName("MomentOptions", moment.subObjects));
                } else {
                    if(Lorrino.DEBUG_LOG)Log.d(TAG, "moment.subObjects == null");
                }
                List<FrameLayout> pages = new ArrayList<>();
                // One layer holds every element of every screen. It is added above the pager
                // later, and the page listener switches each screen's visibility; views are never
                // moved into the pages.
                FrameLayout allScreens = new FrameLayout(activity);
                screens = new HashMap<>();
                if (moment.subObjects != null) {
                    for (SubObject subObject : moment.subObjects) {
                        // Entries in ElementsOrder have the form "screen.type". For example, "0.3"
                        // puts an element of view type value 3 on screen 0. The number of distinct
                        // screen indices decides how many pages the pager gets.
                        if ("ElementsOrder".equals(subObject.name)) {
                            @SuppressWarnings("unchecked") ArrayList<String> additionalInfo = (ArrayList<String>) subObject.additionalInfo;
                            if (additionalInfo != null) {
                                screens = fillScreen(moment.subObjects, allScreens, additionalInfo);
                                // fillScreen returns null only when cancelled was set during
                                // building.
                                if (screens == null) {
                                    if (doIfFail != null) {
                                        activity.runOnUiThread(doIfFail);
                                    }
                                    return;
                                }
                                // Pages are empty FrameLayouts that only give the pager something
                                // to swipe through, one per screen key. Keys {0, 1, 2} give three
                                // pages.
                                for (int i = 0; i < screens.keySet().size(); i++) {
                                    pages.add(new FrameLayout(activity));
                                }
                            } else {
                                if(Lorrino.DEBUG_LOG)Log.d(TAG, "additionalInfo == null");
                                if (doIfFail != null) activity.runOnUiThread(doIfFail);
                                return;
                            }
                        }
                    }
                } else {
                    if(Lorrino.DEBUG_LOG)Log.d(TAG, "showMoment failed: moment.subObjects is null");
                    if (doIfFail != null) activity.runOnUiThread(doIfFail);
                    return;
                }
                for (FrameLayout fl : pages) {
                    viewPager.addView(fl);
                }
                // The same page list is given to the adapter; it is already attached to the pager
                // as children.
                CustomPagerAdapter adapter = new CustomPagerAdapter(pages);
                viewPager.setAdapter(adapter);
                viewPager.setLayoutParams(screenLP);
                viewPager.addOnPageChangeListener(pageChangeListener);
                CirclePageIndicator indicator = null;
                // A moment with exactly one page gets no indicator. With more pages, one is added
                // only when an "Indicator" sub-object is shown on the first screen.
                if (viewPager.getChildCount() != 1) {
                    indicator = addIndicator(moment.subObjects);
                    if (indicator != null) {
                        indicator.setViewPager(viewPager);
                        indicator.setCurrentItem(0);
                    }
                }
                // The order of addView sets the drawing order: the pager at the bottom, the
                // element layer above it, and the indicator on top.
                allScreens.setLayoutParams(screenLP);
                main.addView(allScreens);
                if (indicator != null) {
                    main.addView(indicator);
                }
                // The root layout and its params are what the dialog displays, whether it is
                // opened here or from an image callback.
                views.put(main, screenLP);
                // Only screen 0 is visible at first; onPageScrolled takes over once the user
                // starts swiping.
                for (Integer key : screens.keySet()) {
                    if (key != 0) {
                        hideViews(screens.get(key));
                    }
                }
                // Marks building as finished. From now on, an image callback that empties
                // imagesToLoad may open the dialog.
                ready = true;
                // With no image loads pending, the dialog is opened here. Otherwise the success
                // callbacks in addImage open it. Both paths check cancelled and set the dialog up
                // the same way: back and outside touches cannot close it, so the moment ends only
                // through dismissMoment.
                if (imagesToLoad.isEmpty()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (cancelled) {
                                    if (doIfFail != null) activity.runOnUiThread(doIfFail);
                                } else {
                                    momentDlg = new MomentDlg(activity, views);
                                    momentDlg.setOnShowListener(onShowListener);
                                    momentDlg.setOnDismissListener(onDismissListener);
                                    momentDlg.setCanceledOnTouchOutside(false);
                                    momentDlg.setCancelable(false);
                                    momentDlg.show();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                                if (doIfFail != null) activity.runOnUiThread(doIfFail);
                            }
                        }
                    });
                }
                // Selects the first page explicitly after all listeners are attached.
                viewPager.setCurrentItem(0);
            }
        }
    }

    /**
     * GONE takes the views out of layout as well as drawing. A null list, such as a screen index
     * with no entry, is logged and ignored.
     */
    private void hideViews(@Nullable List<View> views) {
        if (views == null) {
            if(Lorrino.DEBUG_LOG)Log.d(TAG, "views == null");
        } else {
            for (View view : views) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Counterpart of hideViews for the two screens that onPageScrolled keeps on screen.
     */
    private void showViews(@Nullable List<View> views) {
        if (views == null) {
            if(Lorrino.DEBUG_LOG)Log.d(TAG, "views == null");
        } else {
            for (View view : views) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Interpolates each animated element of one screen for the given swipe progress. When
     * isTransitionIn is set and the view has an inbound transition, it moves from the inbound
     * start frame at alpha 0 to the original frame and original alpha. Otherwise, if an outbound
     * transition exists, it moves from the original frame and alpha to the outbound end frame at
     * alpha 0. Views that are not LorrinoAnimatedView are left as they are, and a null entry ends
     * the loop for the rest of the screen.
     */
    private void updateProgress(@NonNull List<View> screen, float progress, boolean isTransitionIn) {
        for (int i = 0; i < screen.size(); i++) {
            View child = screen.get(i);
            if (child == null) {
                if(Lorrino.DEBUG_LOG)Log.d(TAG, "child == null");
                break;
            }
            if (child instanceof LorrinoAnimatedView) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
                // Frame progress and alpha progress both start from the raw swipe progress but are
                // remapped to their own windows, so an element can move and fade over different
                // parts of one swipe.
                float pF = progress;
                float pA = progress;
                float sFx;
                float eFx;
                float pFx;
                float pFy;
                float pAx;
                float sFy;
                float eFy;
                float pAy;
                float sW;
                float eW;
                float sH;
                float eH;
                float sA;
                float eA;
                float resA;
                if (isTransitionIn && ((LorrinoAnimatedView) child).getInboundTransition() != null) {
                    sFx = ((LorrinoAnimatedView) child).getAnimationLeftInboundMargin();
                    eFx = ((LorrinoAnimatedView) child).getOriginalLeftMargin();
                    if (((LorrinoAnimatedView) child).getInboundTransition().frame != null) {
                        pFx = ((LorrinoAnimatedView) child).getInboundTransition().frame.start;
                        pFy = ((LorrinoAnimatedView) child).getInboundTransition().frame.end;
                        // With no frame window, the position follows the raw progress across the
                        // whole swipe.
                        pF = normalizeProgress(pF, pFx, pFy);
                    } else {
                        if(Lorrino.DEBUG_LOG)Log.d(TAG, "animatedView.getInboundTransition().frame == null");
                    }
                    eFy = ((LorrinoAnimatedView) child).getOriginalTopMargin();
                    sFy = ((LorrinoAnimatedView) child).getAnimationTopInboundMargin();
                    sW = ((LorrinoAnimatedView) child).getInboundWidth();
                    eW = ((LorrinoAnimatedView) child).getOriginalWidth();
                    sH = ((LorrinoAnimatedView) child).getInboundHeight();
                    eH = ((LorrinoAnimatedView) child).getOriginalHeight();
                    sA = 0;
                    // The target alpha is clamped to the range 0 to 1, so an out-of-range opacity
                    // cannot overshoot during the fade.
                    eA = Math.max(0, ((LorrinoAnimatedView) child).getOriginalAlpha());
                    eA = Math.min(1, eA);
                    pAx = 0;
                    pAy = 0;
                    if (((LorrinoAnimatedView) child).getInboundTransition().alpha != null) {
                        pAx = ((LorrinoAnimatedView) child).getInboundTransition().alpha.start;
                        pAy = ((LorrinoAnimatedView) child).getInboundTransition().alpha.end;
                    } else {
                        if(Lorrino.DEBUG_LOG)Log.d(TAG, "animatedView.getInboundTransition().alpha == null");
                    }
                    // A bound of -1 means unset. The inbound default fades in over the last 40% of
                    // the swipe, from 0.6 to 1. Example: progress 0.8 normalises to 0.5, and with
                    // an original alpha of 0.8 the element shows alpha 0.4.
                    pAx = pAx == -1 ? 0.6f : pAx;
                    pAy = pAy == -1 ? 1f : pAy;
                    pA = normalizeProgress(pA, pAx, pAy);
                    resA = featureScalingProgress(pA, sA, eA);
                    child.setAlpha(resA);
                    // The same LayoutParams object is changed in place and set back, which
                    // requests a new layout pass for the moved element.
                    lp = featureScalingProgress(lp, pF, sFx, sFy, sW, sH, eFx, eFy, eW, eH);
                    child.setLayoutParams(lp);
                } else if (((LorrinoAnimatedView) child).getOutboundTransition() != null) {
                    // The outbound branch swaps the roles: the original frame is the start and the
                    // outbound animation frame is the end.
                    eFx = ((LorrinoAnimatedView) child).getAnimationLeftOutboundMargin();
                    sFx = ((LorrinoAnimatedView) child).getOriginalLeftMargin();
                    if (((LorrinoAnimatedView) child).getOutboundTransition().frame != null) {
                        pFx = ((LorrinoAnimatedView) child).getOutboundTransition().frame.start;
                        pFy = ((LorrinoAnimatedView) child).getOutboundTransition().frame.end;
                        pF = normalizeProgress(pF, pFx, pFy);
                    } else {
                        if(Lorrino.DEBUG_LOG)Log.d(TAG, "animatedView.getInboundTransition().frame == null");
                    }
                    sFy = ((LorrinoAnimatedView) child).getOriginalTopMargin();
                    eFy = ((LorrinoAnimatedView) child).getAnimationTopOutboundMargin();
                    sW = ((LorrinoAnimatedView) child).getOriginalWidth();
                    eW = ((LorrinoAnimatedView) child).getOutboundWidth();
                    sH = ((LorrinoAnimatedView) child).getOriginalHeight();
                    eH = ((LorrinoAnimatedView) child).getOutboundHeight();
                    sA = Math.max(0, ((LorrinoAnimatedView) child).getOriginalAlpha());
                    sA = Math.min(1, sA);
                    eA = 0;
                    pAx = 0;
                    pAy = 0;
                    if (((LorrinoAnimatedView) child).getOutboundTransition().alpha != null) {
                        pAx = ((LorrinoAnimatedView) child).getOutboundTransition().alpha.start;
                        pAy = ((LorrinoAnimatedView) child).getOutboundTransition().alpha.end;
                    } else {
                        if(Lorrino.DEBUG_LOG)Log.d(TAG, "animatedView.getInboundTransition().alpha == null");
                    }
                    // The outbound default fades out over the first 40% of the swipe, from 0 to
                    // 0.4. With both defaults, a leaving element is gone before an entering one
                    // begins to appear at 0.6.
                    pAx = pAx == -1 ? 0 : pAx;
                    pAy = pAy == -1 ? 0.4f : pAy;
                    pA = normalizeProgress(pA, pAx, pAy);
                    resA = featureScalingProgress(pA, sA, eA);
                    child.setAlpha(resA);
                    lp = featureScalingProgress(lp, pF, sFx, sFy, sW, sH, eFx, eFy, eW, eH);
                    child.setLayoutParams(lp);
                    child.requestLayout();
                }
            }
        }
    }

    /**
     * Detects point corresponding to the frame
     *
     * @param progress - progress of view pager swiping
     * @param s        - start of transition frame
     * @param e        - end of transition frame
     * @return point between 0 and 1, correspond to progress annotated by frame borders
     */
    private float normalizeProgress(float progress, float s, float e) {
        float p = progress;
        // A window of zero width acts as a step that jumps from 0 to 1 at its bound. At bound 1
        // only a finished swipe gives 1; at bound 0 any movement gives 1; at any other bound the
        // step is at s. For example, s = e = 0.5 gives 0 for progress 0.3 and 1 for 0.5 and above.
        if (s == e) {
            if (s == 1f) {
                p = p < 1f ? 0f : 1f;
            } else if (s == 0f) {
                p = p > 0f ? 1f : 0f;
            } else {
                p = p == s ? 1f : p < s ? 0f : 1f;
            }
        } else {
            // Outside the window the progress is clamped to 0 or 1; inside it is rescaled
            // linearly. Example with s = 0.6, e = 1 and progress 0.8: (0.8 - 0.6) * 1 / 0.4 = 0.5.
            if (p <= s) {
                p = 0;
            } else if (p >= e) {
                p = 1f;
            } else {
                p = featureScalingProgress(p, 0, 1f, s, e);
            }
        }
        return p;
    }

    /**
     * Detects percent of change of values in main frame that from min point to max point.
     * One may think that in main frame start of progress = 0 and end of progress = 100%
     *
     * @param p - progress of view pager swiping
     * @param min - start point of value (with respect to 0-100 range)
     * @param max - end point of value
     * @param originMin - start of main frame
     * @param originMax - end of main frame
     * @return percent of progress that correspond to range min-max
     */
    private float featureScalingProgress(float p, float min, float max, float originMin, float originMax) {
        // Linear map of p from the range originMin to originMax onto min to max. A p outside the
        // origin range extrapolates past min or max. Example: p = 0.25 over 0 to 1 with min 100
        // and max 300 gives 150. normalizeProgress calls this only when the two origin bounds
        // differ.
        return ((p - originMin) * (max - min) / (originMax - originMin)) + min;
    }

    /**
     * {@link #featureScalingProgress(float, float, float, float, float)}
     */
    private float featureScalingProgress(float p, float min, float max) {
        // Shorthand for progress already in the range 0 to 1. The alpha and frame interpolation in
        // updateProgress use this form.
        return featureScalingProgress(p, min, max, 0, 1f);
    }

    @NonNull
    private FrameLayout.LayoutParams featureScalingProgress(@NonNull FrameLayout.LayoutParams curLP,
                                                            float p, float minFrameX, float minFrameY,
                                                            float minFrameWidth, float minFrameHeight,
                                                            float maxFrameX, float maxFrameY,
                                                            float maxFrameWidth, float maxFrameHeight) {
        // x, y, width and height are all interpolated with the same progress and cut toward zero
        // by the int cast. Moving left from 0 to 300 at p = 0.5 gives leftMargin 150. The params
        // passed in are changed and returned, not copied.
        float scaledX = featureScalingProgress(p, minFrameX, maxFrameX);
        float scaledY = featureScalingProgress(p, minFrameY, maxFrameY);
        float scaledW = featureScalingProgress(p, minFrameWidth, maxFrameWidth);
        float scaledH = featureScalingProgress(p, minFrameHeight, maxFrameHeight);
        curLP.leftMargin = (int) scaledX;
        curLP.topMargin = (int) scaledY;
        curLP.width = (int) scaledW;
        curLP.height = (int) scaledH;
        return curLP;
    }

    /**
     * Creates the views listed in elementsOrder, in that order, and adds each one to the shared
     * layer, so later entries draw above earlier ones. Returns each screen index mapped to its
     * views, or null if cancelled is found set after an entry. An entry whose parts are not
     * numbers throws NumberFormatException out of this method. An unknown type value, or an entry
     * with no second part, adds nothing but still registers its screen key.
     */
    @Nullable
    private Map<Integer, List<View>> fillScreen(@NonNull List<SubObject> subObjects, @NonNull FrameLayout screen, @NonNull ArrayList<String> elementsOrder) {
        Map<Integer, List<View>> screensWithElements = new HashMap<>();
        for (String s : elementsOrder) {
            String[] splitted = s.split("\\.");
            Integer key = Integer.valueOf(splitted[0]);
            List<View> elements;
            // Reuses the list already collected for this screen, so one screen's elements may be
            // spread anywhere in the order list.
            if (!screensWithElements.containsKey(key)) {
                elements = new ArrayList<>();
            } else {
                elements = screensWithElements.get(key);
                if (elements == null) {
                    elements = new ArrayList<>();
                }
            }
            ViewGroup.LayoutParams screensLP = new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // Sets the same match-parent params on the shared layer on every pass; the result does
            // not change.
            screen.setLayoutParams(screensLP);
            View v = null;
            String name;
            if (splitted.length > 1 && splitted[1] != null) {
                // Each type value maps to one named sub-object. getSubObjectByName gives null when
                // the moment has no sub-object of that name, and the add methods then return a
                // blank view.
                LorrinoViewType viewType = LorrinoViewType.getViewTypeByValue(Integer.valueOf(splitted[1]));
                if (viewType != null) {
                    switch (viewType) {
                        case TEXT:
                            name = "Text";
                            v = addText(screen, getSubObjectByName(name, subObjects), key);
                            break;
                        case TEXT2:
                            name = "Text2";
                            v = addText(screen, getSubObjectByName(name, subObjects), key);
                            break;
                        case TEXT3:
                            name = "Text3";
                            v = addText(screen, getSubObjectByName(name, subObjects), key);
                            break;
                        case TEXT4:
                            name = "Text4";
                            v = addText(screen, getSubObjectByName(name, subObjects), key);
                            break;
                        case CTA:
                            name = "CTA";
                            v = addButton(screen, getSubObjectByName(name, subObjects), key);
                            break;
                        case CTA2:
                            name = "CTA2";
                            v = addButton(screen, getSubObjectByName(name, subObjects), key);
                            break;
                        case CTA3:
                            name = "CTA3";
                            v = addButton(screen, getSubObjectByName(name, subObjects), key);
                            break;
                        case CTA4:
                            name = "CTA4";
                            v = addButton(screen, getSubObjectByName(name, subObjects), key);
                            break;
                        case OVERLAY:
                            name = "Overlay";
                            v = addOverlay(screen, getSubObjectByName(name, subObjects), key);
                            break;
                        case OVERLAY2:
                            name = "Overlay2";
                            v = addOverlay(screen, getSubObjectByName(name, subObjects), key);
                            break;
                        case OVERLAY3:
                            name = "Overlay3";
                            v = addOverlay(screen, getSubObjectByName(name, subObjects), key);
                            break;
                        case BG:
                            name = "BG";
                            v = addOverlay(screen, getSubObjectByName(name, subObjects), key);
                            break;
                        case IMAGE:
                            name = "Image";
                            v = addImage(screen, getSubObjectByName(name, subObjects), key);
                            break;
                        case IMAGE2:
                            name = "Image2";
                            v = addImage(screen, getSubObjectByName(name, subObjects), key);
                            break;
                        case IMAGE3:
                            name = "Image3";
                            v = addImage(screen, getSubObjectByName(name, subObjects), key);
                            break;
                        case IMAGE4:
                            name = "Image4";
                            v = addImage(screen, getSubObjectByName(name, subObjects), key);
                            break;
                        case IMAGE5:
                            name = "Image5";
                            v = addImage(screen, getSubObjectByName(name, subObjects), key);
                            break;
                    }
                }
            }
            // Every add method returns a non-null view even when nothing is configured for this
            // screen. An element hidden on a screen is therefore still present in that screen's
            // list as an empty view.
            if (v != null) {
                screen.addView(v);
                elements.add(v);
            }
            // Cancellation is checked after each element, so at most one more element is built
            // after the flag is set, and the whole partial result is thrown away.
            if (cancelled) {
                screensWithElements = null;
                break;
            } else {
                screensWithElements.put(key, elements);
            }
        }
        return screensWithElements;
    }

    /**
     * Only stops a moment that is still being built or waiting for images. Once the dialog is
     * showing, this flag is not read again; dismissMoment closes it.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * There is no early exit, so when names repeat the last matching entry wins. Returns null when
     * nothing matches.
     */
    @Nullable
    private SubObject getSubObjectByName(@NonNull String name, @NonNull List<SubObject> subObjects) {
        SubObject subObject = null;
        for (SubObject s : subObjects) {
            if (name.equals(s.name)) {
                subObject = s;
            }
        }
        return subObject;
    }

    /**
     * Detects how many images should be loaded in first screen.
     *
     * @param elementsOrder parsed elements order list
     * @return count of images in first screen
     */
    private int getImagesCountOnFirstScreen(@NonNull List<String> elementsOrder) {
        int count = 0;
        for (String s : elementsOrder) {
            String[] splitted = s.split("\\.");
            // Unlike fillScreen, each entry here must have both parts. An entry without a dot
            // throws ArrayIndexOutOfBoundsException.
            Integer key = Integer.valueOf(splitted[0]);
            Integer value = Integer.valueOf(splitted[1]);
            if (key == 0 && value != null) {
                LorrinoViewType viewType = LorrinoViewType.getViewTypeByValue(value);
                if (viewType != null) {
                    switch (viewType) {
                        case IMAGE:
                        case IMAGE2:
                        case IMAGE3:
                        case IMAGE4:
                        case IMAGE5:
                            count++;
                            break;
                    }
                }
            }
        }
        return count;
    }

    /**
     * White is set first and stays when options are missing or not a JSON string. Any parsing or
     * background error is logged and swallowed. The analytics listed in the options fire while the
     * moment is being built, before the dialog appears, and they fire even if showing fails later.
     */
    private void processMomentOptions(@NonNull ViewPager viewPager, @Nullable SubObject subObject) {
        try {
            viewPager.setBackgroundColor(Color.WHITE);
            String additionalInfo;
            if (subObject != null) {
                Object object = subObject.additionalInfo;
                if (object != null) {
                    if (object instanceof String) {
                        additionalInfo = (String) object;
                        MomentOptions mo = jsonMarshaller.fromJson(additionalInfo, MomentOptions.class);
                        setScreenBackground(viewPager, mo);
                        if (mo.e3pa != null) {
                            performThirdPartyAnalytics(mo.e3pa);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Backslashes are removed before parsing, since the colour string may arrive with JSON
     * escapes. One colour gives a flat fill and several give a top-to-bottom gradient. When
     * nothing parses, the background is set to null, which removes the white default.
     */
    private void setScreenBackground(@NonNull ViewPager viewPager, @Nullable MomentOptions mo) {
        if (mo != null && mo.bgg != null) {
            String bgColor = mo.bgg;
            bgColor = bgColor.replaceAll("\\\\", "");
            int[] colors = parseGradientColors(bgColor);
            GradientDrawable gdDefault = null;
            if (colors != null) {
                if (colors.length == 1) {
                    gdDefault = new GradientDrawable();
                    gdDefault.setColor(colors[0]);
                } else {
                    gdDefault = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                }
            }
            viewPager.setBackgroundDrawable(gdDefault);
        }
    }

    /**
     * Builds a transparent text view for one screen from the sub-object's per-screen lists, each
     * read at screenIndex. When the element is hidden on this screen, or has no frame, the view is
     * returned empty and unpositioned. Any exception, such as a list shorter than the number of
     * screens, is logged and the partly set-up view is returned.
     */
    @NonNull
    private View addText(@NonNull FrameLayout screen, @Nullable SubObject subObject, @NonNull Integer screenIndex) {
        LorrinoTextView textView = new LorrinoTextView(activity);
        try {
            textView.setBackgroundColor(Color.TRANSPARENT);
            if (subObject != null) {
                if (subObject.show != null) {
                    if (subObject.show.get(screenIndex)) {
                        if (subObject.frame != null) {
                            int[] positionAndSize = parsePositionAndSize(subObject.frame.get(screenIndex));
                            if (positionAndSize != null) {
                                int[] calculatedSize = getCalculatedSize(positionAndSize[2], positionAndSize[3]);
                                int[] calculatedCoordinates = getCalculatedCoordinates(positionAndSize[0], positionAndSize[1]);
                                FrameLayout.LayoutParams lp;
                                // A computed width at or beyond the display width becomes
                                // MATCH_PARENT; the height stays as computed. The original width
                                // stored below keeps the computed number, and the transitions
                                // interpolate from that value.
                                if (calculatedSize[0] >= displayMetrics.widthPixels) {
                                    lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, calculatedSize[1]);
                                } else {
                                    lp = new FrameLayout.LayoutParams(calculatedSize[0], calculatedSize[1]);
                                }
                                lp.leftMargin = calculatedCoordinates[0];
                                lp.topMargin = calculatedCoordinates[1];
                                lp.gravity = Gravity.TOP;
                                if (subObject.additionalInfo != null) {
                                    if (subObject.additionalInfo instanceof List) {
                                        @SuppressWarnings("unchecked") ArrayList<String> additionalInfo = (ArrayList<String>) subObject.additionalInfo;
                                        // The text is treated as HTML, so markup such as bold tags
                                        // is rendered and entities are decoded.
                                        Spanned spanned = Html.fromHtml(additionalInfo.get(screenIndex));
                                        textView.setText(spanned);
                                    }
                                }
                                if (subObject.color != null) {
                                    @SuppressWarnings("unchecked") ArrayList<String> colors = (ArrayList<String>) subObject.color;
                                    textView.setTextColor(getColor(colors.get(screenIndex)));
                                } else {
                                    if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject.color == null");
                                }
                                if (subObject.fontSize != null) {
                                    // The font size is given in pixels after height-based scaling,
                                    // so the platform applies no further density scaling.
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledFontSize(subObject.fontSize.get(screenIndex).floatValue()));
                                } else {
                                    if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject.fontSize == null");
                                }
                                if (subObject.alignment != null) {
                                    textView.setGravity(getGravityFromAlignment(subObject.alignment.get(screenIndex)));
                                } else {
                                    if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject.alignment == null");
                                }
                                if (subObject.fontName != null && subObject.fontName.size() > 0) {
                                    String fontName = subObject.fontName.get(screenIndex);
                                    // Any name other than the default is loaded as "<name>.ttf"
                                    // from the app assets. If loading fails, an error is logged
                                    // and the default typeface stays.
                                    if (!DEFAULT_FONT_NAME.equalsIgnoreCase(fontName)) {
                                        try {
                                            Typeface tf = Typeface.createFromAsset(activity.getAssets(), fontName + ".ttf");
                                            textView.setTypeface(tf);
                                        } catch (RuntimeException e) {
                                            Log.e(TAG, "Default font will be used instead of: " + fontName + ". You can add your custom font to your app's assets folder");
                                        }
                                    } else {
                                        if(Lorrino.DEBUG_LOG)Log.d(TAG, "Default font will be used. You can add your custom font from the dashboard");
                                    }
                                }
                                // The opacity is also stored as the original alpha, because
                                // updateProgress fades between 0 and that stored value, not the
                                // view's current alpha.
                                if (subObject.opacity != null) {
                                    float alpha = subObject.opacity.get(screenIndex);
                                    textView.setAlpha(alpha);
                                    textView.setOriginalAlpha(alpha);
                                }
                                // The original frame recorded here is the fixed point of both
                                // transitions: the inbound transition ends at it and the outbound
                                // one starts from it.
                                textView.setLayoutParams(lp);
                                textView.setOriginalLeftMargin(calculatedCoordinates[0]);
                                textView.setOriginalTopMargin(calculatedCoordinates[1]);
                                textView.setOriginalWidth(calculatedSize[0]);
                                textView.setOriginalHeight(calculatedSize[1]);
                                parseAnimation(subObject, screenIndex, textView, calculatedCoordinates, calculatedSize);
                            } else {
                                if(Lorrino.DEBUG_LOG)Log.d(TAG, "positionAndSize == null");
                            }
                        } else {
                            if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject.frame == null");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return textView;
    }

    /**
     * Builds a button whose background is a GradientDrawable holding its fill colour, corner
     * radius and border, and wires its click action from the per-screen action JSON. Visibility
     * comes from buttonShow, not show. As in addText, a hidden or unframed button is returned
     * blank, and an exception is logged with the partly built button returned.
     */
    @NonNull
    private View addButton(@NonNull FrameLayout screen, @Nullable SubObject subObject, @NonNull Integer screenIndex) {
        LorrinoButton button = new LorrinoButton(activity);
        try {
            if (subObject != null) {
                if (subObject.buttonShow != null) {
                    if (subObject.buttonShow.get(screenIndex)) {
                        // This offset is zero and is added both to the left margin and to the
                        // stored original left margin, so the two always agree.
                        int coordinatesStart = 0;
                        if (subObject.frame != null) {
                            int[] positionAndSize = parsePositionAndSize(subObject.frame.get(screenIndex));
                            if (positionAndSize != null) {
                                int[] calculatedSize = getCalculatedSize(positionAndSize[2], positionAndSize[3]);
                                int[] calculatedCoordinates = getCalculatedCoordinates(positionAndSize[0], positionAndSize[1]);
                                FrameLayout.LayoutParams lp;
                                lp = new FrameLayout.LayoutParams(calculatedSize[0], calculatedSize[1]);
                                lp.leftMargin = calculatedCoordinates[0] + coordinatesStart;
                                lp.topMargin = calculatedCoordinates[1];
                                lp.gravity = Gravity.TOP;
                                if (subObject.buttonText != null) {
                                    button.setText(subObject.buttonText.get(screenIndex));
                                } else {
                                    if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject.buttonText == null");
                                }
                                // Clearing the transformation method turns off the platform's
                                // default all-caps styling for buttons, so the text shows as
                                // configured.
                                button.setTransformationMethod(null);
                                if (subObject.buttonTextColor != null) {
                                    button.setTextColor(getColor(subObject.buttonTextColor.get(screenIndex)));
                                } else {
                                    if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject.buttonTextColor == null");
                                }
                                if (subObject.buttonFontSize != null) {
                                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaledFontSize(subObject.buttonFontSize.get(screenIndex)));
                                } else {
                                    if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject.buttonFontSize == null");
                                }
                                if (subObject.buttonTextAlignment != null) {
                                    // The configured horizontal alignment is combined with
                                    // vertical centring. An unknown alignment gives TOP combined
                                    // with CENTER_VERTICAL.
                                    button.setGravity(getGravityFromAlignment(subObject.buttonTextAlignment.get(screenIndex)) | Gravity.CENTER_VERTICAL);
                                } else {
                                    if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject.buttonTextAlignment == null");
                                }

                                if (subObject.buttonFontName != null && subObject.buttonFontName.size() > 0) {
                                    String fontName = subObject.buttonFontName.get(screenIndex);
                                    if (!DEFAULT_FONT_NAME.equalsIgnoreCase(fontName)) {
                                        try {
                                            Typeface tf = Typeface.createFromAsset(activity.getAssets(), fontName + ".ttf");
                                            button.setTypeface(tf);
                                        } catch (RuntimeException e) {
                                            Log.e(TAG, "Default font will be used instead of: " + fontName + ". You can add your custom font to your app's assets folder");
                                        }
                                    } else {
                                        Log.e(TAG, "Default font will be used. You can add your custom font into your app's assets folder");
                                    }
                                }
                                GradientDrawable gdDefault = new GradientDrawable();
                                if (subObject.buttonBackgroundColor != null) {
                                    gdDefault.setColor(getColor(subObject.buttonBackgroundColor.get(screenIndex)));
                                } else {
                                    if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject.buttonBackgroundColor == null");
                                }
                                if (subObject.buttonCornerRadius != null) {
                                    // The radius is a percentage of half the shorter side;
                                    // calculateCornerRadius shows the arithmetic.
                                    gdDefault.setCornerRadius(calculateCornerRadius(subObject.buttonCornerRadius.get(screenIndex), calculatedSize[0], calculatedSize[1]));
                                } else {
                                    if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject.buttonCornerRadius == null");
                                }
                                if (subObject.buttonBorderWidth != null && subObject.buttonBorderColor != null) {
                                    // The border width is given in dp and converted to pixels with
                                    // the density: 2 at density 3.0 becomes a 6 px stroke. A
                                    // stroke is drawn only when both width and colour lists exist.
                                    gdDefault.setStroke((int) (subObject.buttonBorderWidth.get(screenIndex) * displayMetrics.density), getColor(subObject.buttonBorderColor.get(screenIndex)));
                                } else {
                                    if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject.buttonBorderWidth == null || subObject.buttonBorderColor == null");
                                }
                                button.setBackgroundDrawable(gdDefault);
                                if (subObject.opacity != null) {
                                    float alpha = subObject.opacity.get(screenIndex);
                                    button.setAlpha(alpha);
                                    button.setOriginalAlpha(alpha);
                                }
                                // The action list is indexed by screen like the other lists. An
                                // empty or unparsable action leaves the button with no click
                                // listener.
                                if (subObject.action != null) {
                                    List<String> actions = subObject.action;
                                    if (actions.size() > 0) {
                                        String actionStr = actions.get(screenIndex);
                                        Action action = parseAction(actionStr);
                                        if (action != null) {
                                            setActionForButton(action, button);
                                        }
                                    }
                                }
                                button.setLayoutParams(lp);
                                button.setOriginalLeftMargin(calculatedCoordinates[0] + coordinatesStart);
                                button.setOriginalTopMargin(calculatedCoordinates[1]);
                                button.setOriginalWidth(calculatedSize[0]);
                                button.setOriginalHeight(calculatedSize[1]);
                                parseAnimation(subObject, screenIndex, button, calculatedCoordinates, calculatedSize);
                            } else {
                                if(Lorrino.DEBUG_LOG)Log.d(TAG, "positionAndSize == null");
                            }
                        } else {
                            if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject.frame == null");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return button;
    }

    /**
     * Builds a plain rectangle, used for overlays and the background element, whose only content
     * is a drawable made from the per-screen gradient string. Corner radius and border are applied
     * only when that gradient parses. Without colours the overlay draws nothing but still takes
     * its frame and opacity and can animate.
     */
    @NonNull
    private View addOverlay(@NonNull FrameLayout screen, @Nullable SubObject subObject, @NonNull Integer screenIndex) {
        LorrinoOverlay overlay = new LorrinoOverlay(activity);
        try {
            if (subObject != null) {
                if (subObject.show != null) {
                    if (subObject.show.get(screenIndex)) {
                        int coordinatesStart = 0;
                        if (subObject.frame != null) {
                            int[] positionAndSize = parsePositionAndSize(subObject.frame.get(screenIndex));
                            if (positionAndSize != null) {
                                int[] calculatedSize = getCalculatedSize(positionAndSize[2], positionAndSize[3]);
                                int[] calculatedCoordinates = getCalculatedCoordinates(positionAndSize[0], positionAndSize[1]);
                                FrameLayout.LayoutParams lp;
                                lp = new FrameLayout.LayoutParams(calculatedSize[0], calculatedSize[1]);
                                lp.leftMargin = calculatedCoordinates[0] + coordinatesStart;
                                lp.topMargin = calculatedCoordinates[1];
                                lp.gravity = Gravity.TOP;
                                GradientDrawable gdDefault = null;
                                if (subObject.gradient != null) {
                                    int[] colors = parseGradientColors(subObject.gradient.get(screenIndex));
                                    if (colors != null) {
                                        if (colors.length == 1) {
                                            gdDefault = new GradientDrawable();
                                            gdDefault.setColor(colors[0]);
                                        } else {
                                            gdDefault = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                                        }
                                    }
                                } else {
                                    if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject.gradient == null");
                                }
                                if (gdDefault != null) {
                                    if (subObject.cornerRadius != null) {
                                        gdDefault.setCornerRadius(calculateCornerRadius(subObject.cornerRadius.get(screenIndex), calculatedSize[0], calculatedSize[1]));
                                    }
                                    if (subObject.borderWidth != null && subObject.borderColor != null) {
                                        gdDefault.setStroke((int) (subObject.borderWidth.get(screenIndex) * displayMetrics.density), getColor(subObject.borderColor.get(screenIndex)));
                                    } else {
                                        if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject.borderWidth == null || subObject.borderColor == null");
                                    }
                                    overlay.setBackgroundDrawable(gdDefault);
                                }
                                overlay.setLayoutParams(lp);
                                if (subObject.opacity != null) {
                                    float alpha = subObject.opacity.get(screenIndex);
                                    overlay.setAlpha(alpha);
                                    overlay.setOriginalAlpha(alpha);
                                }
                                overlay.setOriginalLeftMargin(calculatedCoordinates[0] + coordinatesStart);
                                overlay.setOriginalTopMargin(calculatedCoordinates[1]);
                                overlay.setOriginalWidth(calculatedSize[0]);
                                overlay.setOriginalHeight(calculatedSize[1]);
                                parseAnimation(subObject, screenIndex, overlay, calculatedCoordinates, calculatedSize);
                            } else {
                                if(Lorrino.DEBUG_LOG)Log.d(TAG, "positionAndSize == null");
                            }
                        } else {
                            if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject.frame == null");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return overlay;
    }

    /**
     * Builds an image view sized to the scaled frame and starts loading its bitmap. In offline
     * mode the per-screen entry is a map from density keys to bundled file names. Otherwise it is
     * a string of density variants, resolved against the server's known-images address or a
     * bundled file of the same name. On the main thread the load runs asynchronously and is
     * tracked until its callback; on any other thread it blocks and sets the bitmap directly.
     */
    @NonNull
    private View addImage(@NonNull FrameLayout screen, @Nullable SubObject subObject, @NonNull final Integer screenIndex) {
        final LorrinoImageView imageView = new LorrinoImageView(activity);
        try {
            if (subObject != null && subObject.show != null) {
                if (subObject.show.get(screenIndex)) {
                    int coordinatesStart = 0;
                    if (subObject.frame != null) {
                        int[] positionAndSize = parsePositionAndSize(subObject.frame.get(screenIndex));
                        if (positionAndSize != null) {
                            final int[] calculatedSize = getCalculatedSize(positionAndSize[2], positionAndSize[3]);
                            int[] calculatedCoordinates = getCalculatedCoordinates(positionAndSize[0], positionAndSize[1]);
                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                            lp.leftMargin = calculatedCoordinates[0] + coordinatesStart;
                            lp.topMargin = calculatedCoordinates[1];
                            lp.width = calculatedSize[0];
                            lp.height = calculatedSize[1];
                            lp.gravity = Gravity.TOP;
                            imageView.setLayoutParams(lp);
                            // FIT_XY stretches the bitmap to fill the frame, ignoring aspect
                            // ratio, so the picture follows the frame as transitions change its
                            // width and height.
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            if (subObject.opacity != null) {
                                float alpha = subObject.opacity.get(screenIndex);
                                imageView.setAlpha(alpha);
                                imageView.setOriginalAlpha(alpha);
                            }

                            Object object = subObject.additionalInfo;
                            @SuppressWarnings("unchecked") ArrayList<String> additionalInfo;
                            ArrayList<Map<String, String>> addInfo;
                            Map<String, String> paths;
                            String path;
                            String[] urls;
                            if (object != null) {
                                if (object instanceof List) {
                                    if (isOfflineMode) {
                                        addInfo = (ArrayList<Map<String, String>>) object;
                                        paths = addInfo.get(screenIndex);
                                        path = getImagePathForOfflineMode(paths);
                                        if (path != null) {
                                            if (Utils.isMainThread()) {
                                                final String finalPath = path;
                                                // Each path is added before its load starts and
                                                // removed on success. Only the callback that empties
                                                // the list after ready has been set opens the
                                                // dialog.
                                                imagesToLoad.add(finalPath);
                                                restClient.loadImageFromMainThreadWithCallback(finalPath, imageView, calculatedSize[0], calculatedSize[1], Picasso.Priority.HIGH, new Callback() {
                                                            @Override
                                                            public void onSuccess() {
                                                                imagesToLoad.remove(finalPath);
                                                                if (ready && imagesToLoad.isEmpty()) {
                                                                    activity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                if (!cancelled) {
                                                                                    momentDlg = new MomentDlg(activity, views);
                                                                                    momentDlg.setOnShowListener(onShowListener);
                                                                                    momentDlg.setOnDismissListener(onDismissListener);
                                                                                    momentDlg.setCanceledOnTouchOutside(false);
                                                                                    momentDlg.setCancelable(false);
                                                                                    momentDlg.show();
                                                                                }
                                                                            } catch (Exception e) {
                                                                                Log.e(TAG, e.getMessage(), e);
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }

                                                            @Override
                                                            public void onError() {
                                                                // On failure the path stays in imagesToLoad, so this
                                                                // load never opens the dialog; the error listener is
                                                                // told instead.
                                                                onImageLoadingErrorListener.onImageLoadingError();
                                                            }
                                                        }
                                                        , screenIndex
                                                );
                                            } else {
                                                // Off the main thread the load blocks, so a
                                                // successful load has already left the list by the
                                                // time showMoment checks it. A failed load stays in
                                                // the list, and showMoment then does not open the
                                                // dialog.
                                                imagesToLoad.add(path);
                                                Bitmap bitmap = restClient.loadImageFromBgThread(path, calculatedSize[0], calculatedSize[1], Picasso.Priority.HIGH);
                                                if (bitmap != null) {
                                                    imagesToLoad.remove(path);
                                                    imageView.setImageBitmap(bitmap);
                                                } else {
                                                    onImageLoadingErrorListener.onImageLoadingError();
                                                }
                                            }
                                        }
                                    } else {
                                        additionalInfo = (ArrayList<String>) object;
                                        urls = parseUrlsString(additionalInfo.get(screenIndex));
                                        if (urls != null && urls.length > 0) {
                                            if (serverKnownUserImages != null && serverKnownUserImages.baseURL != null && serverKnownUserImages.knownImages != null &&
                                                    serverKnownUserImages.knownImages.cn != null && serverKnownUserImages.knownImages.cn.url != null) {
                                                // The network address is baseURL, one slash, the
                                                // known-images path and the chosen file name, joined
                                                // with no other separator. Any separator between the
                                                // path and the file name must already be part of
                                                // cn.url.
                                                String url = serverKnownUserImages.baseURL + "/"
                                                        + serverKnownUserImages.knownImages.cn.url
                                                        + urls[0];
                                                // A bundled file with the same name as the chosen
                                                // density variant replaces the network address, and
                                                // the image is loaded from the app's own assets.
                                                if (assets != null && !assets.isEmpty()) {
                                                    int index = assets.indexOf(urls[0]);
                                                    if (index != -1) {
                                                        url = "file:///android_asset/Images/" + assets.get(index);
                                                    }
                                                }
                                                final String finalUrl = url;
                                                if (Utils.isMainThread()) {
                                                    if (screenIndex != 0) {
                                                        imagesToLoad.add(finalUrl);
                                                        restClient.loadImageFromMainThreadWithCallback(
                                                                finalUrl, imageView, calculatedSize[0],
                                                                calculatedSize[1], Picasso.Priority.HIGH, new Callback() {
                                                                    @Override
                                                                    public void onSuccess() {
                                                                        imagesToLoad.remove(finalUrl);
                                                                        if (ready && imagesToLoad.isEmpty()) {
                                                                            activity.runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    try {
                                                                                        if (!cancelled) {
                                                                                            momentDlg = new MomentDlg(activity, views);
                                                                                            momentDlg.setOnShowListener(onShowListener);
                                                                                            momentDlg.setOnDismissListener(onDismissListener);
                                                                                            momentDlg.setCanceledOnTouchOutside(false);
                                                                                            momentDlg.setCancelable(false);
                                                                                            momentDlg.show();
                                                                                        }
                                                                                    } catch (Exception e) {
                                                                                        Log.e(TAG, e.getMessage(), e);
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onError() {
                                                                        onImageLoadingErrorListener.onImageLoadingError();
                                                                    }
                                                                }, screenIndex
                                                        );
                                                    } else {
                                                        imagesToLoad.add(finalUrl);
                                                        restClient.loadImageFromMainThreadWithCallback(
                                                                finalUrl, imageView, calculatedSize[0],
                                                                calculatedSize[1], Picasso.Priority.HIGH, new Callback() {
                                                                    @Override
                                                                    public void onSuccess() {
                                                                        imagesToLoad.remove(finalUrl);
                                                                        if (ready && imagesToLoad.isEmpty()) {
                                                                            activity.runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    try {
                                                                                        if (!cancelled) {
                                                                                            momentDlg = new MomentDlg(activity, views);
                                                                                            momentDlg.setOnShowListener(onShowListener);
                                                                                            momentDlg.setOnDismissListener(onDismissListener);
                                                                                            momentDlg.setCanceledOnTouchOutside(false);
                                                                                            momentDlg.setCancelable(false);
                                                                                            momentDlg.show();
                                                                                        }
                                                                                    } catch (Exception e) {
                                                                                        Log.e(TAG, e.getMessage(), e);
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onError() {
                                                                        onImageLoadingErrorListener.onImageLoadingError();
                                                                    }
                                                                }, screenIndex
                                                        );
                                                    }
                                                } else {
                                                    imagesToLoad.add(finalUrl);
                                                    Bitmap bitmap = restClient.loadImageFromBgThread(finalUrl, calculatedSize[0], calculatedSize[1], Picasso.Priority.HIGH);
                                                    if (bitmap != null) {
                                                        imagesToLoad.remove(finalUrl);
                                                        imageView.setImageBitmap(bitmap);
                                                    } else {
                                                        onImageLoadingErrorListener.onImageLoadingError();
                                                    }
                                                }
                                            } else {
                                                if(Lorrino.DEBUG_LOG)Log.d(TAG, "serverKnownUserImages == null || serverKnownUserImages.baseURL == null || " +
                                                        "serverKnownUserImages.knownImages == null || serverKnownUserImages.knownImages.cn == null || " +
                                                        "serverKnownUserImages.knownImages.cn.url == null");
                                            }
                                        }
                                    }
                                }
                            }
                            // The original frame is recorded whether or not a bitmap source was
                            // found, so an image with no source still moves and fades as an empty
                            // frame.
                            imageView.setOriginalLeftMargin(calculatedCoordinates[0] + coordinatesStart);
                            imageView.setOriginalTopMargin(calculatedCoordinates[1]);
                            imageView.setOriginalWidth(calculatedSize[0]);
                            imageView.setOriginalHeight(calculatedSize[1]);
                            parseAnimation(subObject, screenIndex, imageView, calculatedCoordinates, calculatedSize);
                        } else {
                            if(Lorrino.DEBUG_LOG)Log.d(TAG, "positionAndSize == null");
                        }
                    } else {
                        if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject.frame == null");
                    }
                }
            } else {
                if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObject == null || subObject.show");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Any exception while building the image, bad frame data included, is also reported as
            // an image loading error, which the text, button and overlay builders do not do.
            onImageLoadingErrorListener.onImageLoadingError();
        }
        return imageView;
    }

    /**
     * Integer arithmetic runs left to right: half the shorter side, times the percentage, divided
     * by 100. Example: 200 by 80 at 50 gives 80 / 2 = 40, then 40 * 50 = 2000, then 2000 / 100 =
     * 20 px. At 100 the short ends are fully round.
     */
    private int calculateCornerRadius(int radius, int width, int height) {
        return Math.min(height, width) / 2 * radius / 100;
    }

    /**
     * Colours are six hex digits without '#'; "FF0000" gives opaque red. The sentinel gives full
     * transparency. Anything Color.parseColor rejects throws IllegalArgumentException, which the
     * calling builder catches.
     */
    private int getColor(@NonNull String color) {
        return TRANSPARENT_COLOR.equals(color) ? Color.TRANSPARENT : Color.parseColor("#" + color);
    }

    /**
     * Pulls every run of eight word characters out of a colour string and turns each into a
     * colour. Each run is read as RRGGBBAA and reordered to AARRGGBB for Color.parseColor, so
     * "FF000080" becomes "#80FF0000", red at about half opacity. Returns null for a null string,
     * for one containing "null" or "{}", or when no run is found. Several runs become gradient
     * stops in the order they are found.
     */
    @Nullable
    private int[] parseGradientColors(@Nullable String gradientColors) {
        int[] colors = null;
        if (gradientColors != null && !gradientColors.contains("null") && !gradientColors.contains("{}")) {
            // \w also matches letters outside hex and underscores. A run that is not hex makes
            // parseColor throw IllegalArgumentException, which is not caught here and goes to the
            // caller.
            Pattern p = Pattern.compile("(\\w{8})", Pattern.MULTILINE);
            Matcher m = p.matcher(gradientColors);
            List<String> clrs = null;
            while (m.find()) {
                if (clrs == null) {
                    clrs = new ArrayList<>();
                }
                clrs.add(m.group(1));
            }
            if (clrs != null) {
                try {
                    colors = new int[clrs.size()];
                    for (int i = 0; i < clrs.size(); i++) {
                        String transparency = clrs.get(i).substring(6, 8);
                        String color = transparency + clrs.get(i).substring(0, 6);
                        colors[i] = Color.parseColor("#" + color);
                    }
                } catch (IndexOutOfBoundsException e) {
                    Log.d(TAG, e.getMessage(), e);
                }
            }
        }
        return colors;
    }

    /**
     * Only LEFT, CENTER and RIGHT map to horizontal gravities. A null or unrecognised alignment
     * gives Gravity.TOP, which leaves horizontal placement at the view's default.
     */
    @SuppressLint("RtlHardcoded")
    private int getGravityFromAlignment(@Nullable String alignment) {
        if (alignment != null) {
            Alignment align = Alignment.getAlignmentByString(alignment);
            if (align != null) {
                switch (align) {
                    case LEFT:
                        return Gravity.LEFT;
                    case CENTER:
                        return Gravity.CENTER_HORIZONTAL;
                    case RIGHT:
                        return Gravity.RIGHT;
                }
            }
        }
        return Gravity.TOP;
    }

    /**
     * Parses a frame written like "{{10, 20}, {100, 40}}": braces and spaces are removed and the
     * first four comma-separated integers become x, y, width and height in reference units, here
     * [10, 20, 100, 40]. Fewer than four numbers throws ArrayIndexOutOfBoundsException, and a
     * value that is not an integer throws NumberFormatException. Extra values are ignored and null
     * input gives null.
     */
    @Nullable
    private int[] parsePositionAndSize(@Nullable String frame) {
        int[] positionAndSize = null;
        if (frame != null) {
            String[] splitted = frame.replaceAll("\\{", "").replaceAll("\\}", "")
                    .replaceAll(" ", "").split("\\,");
            positionAndSize = new int[4];
            for (int i = 0; i < 4; i++) {
                int value = Integer.valueOf(splitted[i]);
                positionAndSize[i] = getPixelsForScreen(value);
            }
        }
        return positionAndSize;
    }

    private int getPixelsForScreen(int pixels) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return pixels;
    }

    private int getStatusBarHeight() {
        final int statusBarHeight = 24;
        return (int) (statusBarHeight * displayMetrics.density);
    }

    /**
     * Scales a point from a 360 by 592 reference layout to the display, each axis on its own, so
     * the aspect ratio is not kept. On a 1080 by 1776 px display both factors are 3, and (20, 100)
     * becomes (60, 300). Fractions are cut toward zero.
     */
    @NonNull
    private int[] getCalculatedCoordinates(int x, int y) {
        final int screenWidth = 360;
        final int screenHeight = 592;
        int[] coordinates = new int[2];
        if (x != 0) {
            coordinates[0] = (int) ((displayMetrics.widthPixels / (float) screenWidth) * x);
        }
        if (y != 0) {
            coordinates[1] = (int) ((displayMetrics.heightPixels / (float) screenHeight) * y);
        }
        return coordinates;
    }

    /**
     * Uses the same per-axis scaling as getCalculatedCoordinates for width and height. A zero
     * input stays a zero-pixel size, not WRAP_CONTENT or MATCH_PARENT.
     */
    @NonNull
    private int[] getCalculatedSize(int width, int height) {
        final int screenWidth = 360;
        final int screenHeight = 592;
        int[] size = new int[2];
        if (width != 0) {
            size[0] = (int) ((displayMetrics.widthPixels / (float) screenWidth) * width);
        }
        if (height != 0) {
            size[1] = (int) ((displayMetrics.heightPixels / (float) screenHeight) * height);
        }
        return size;
    }

    /**
     * Font sizes scale with display height alone, against a 640 reference: size 16 on a display
     * 1920 px tall gives 1920 / 640 * 16 = 48 px.
     */
    private int getScaledFontSize(float fontSize) {
        return (int) (displayMetrics.heightPixels / 640.F * fontSize);
    }

    /**
     * Removes braces, brackets, quotes and spaces from a list of image names and splits it on
     * commas, expecting four density variants: low or medium, high, extra-high, and anything
     * higher. With exactly four names the result holds one name picked by densityDpi, for example
     * the third at DENSITY_XHIGH; densities not listed take the fourth. Fewer than four names give
     * an empty array, which addImage treats as no image.
     */
    @Nullable
    private String[] parseUrlsString(@Nullable String urls) {
        String[] urlsForDensity = null;
        if (TextUtils.isEmpty(urls)) {
            if(Lorrino.DEBUG_LOG)Log.d(TAG, "urls are empty");
        } else {
            String[] splitted = urls.replaceAll("\\{", "").replaceAll("\\}", "")
                    .replaceAll(" ", "").replaceAll("\\[", "")
                    .replaceAll("\\]", "").replaceAll("\"", "")
                    .split("\\,");
            if (splitted.length > 0) {
                urlsForDensity = new String[splitted.length / 4];
                for (int i = 0; i < urlsForDensity.length; i++) {
                    switch (displayMetrics.densityDpi) {
                        case DisplayMetrics.DENSITY_LOW:
                        case DisplayMetrics.DENSITY_MEDIUM:
                            urlsForDensity[i] = splitted[i];
                            break;
                        case DisplayMetrics.DENSITY_HIGH:
                        case DisplayMetrics.DENSITY_280:
                            urlsForDensity[i] = splitted[i + 1];
                            break;
                        case DisplayMetrics.DENSITY_XHIGH:
                        case DisplayMetrics.DENSITY_360:
                            urlsForDensity[i] = splitted[i + 2];
                            break;
                        case DisplayMetrics.DENSITY_400:
                        case DisplayMetrics.DENSITY_420:
                        case DisplayMetrics.DENSITY_XXHIGH:
                        case DisplayMetrics.DENSITY_560:
                        case DisplayMetrics.DENSITY_XXXHIGH:
                            urlsForDensity[i] = splitted[i + 3];
                            break;
                        default:
                            urlsForDensity[i] = splitted[i + 3];
                            break;
                    }
                }
            }
        }
        return urlsForDensity;
    }

    /**
     * Builds a bundled asset path from the density-keyed map: mdpi for low and medium, hdpi for
     * high and 280, xhdpi for extra-high and 360, and xxhdpi for every higher or unlisted density.
     * A null or empty map gives null, and addImage then skips loading.
     */
    @Nullable
    private String getImagePathForOfflineMode(@Nullable Map<String, String> imageNames) {
        String path = "file:///android_asset/Images/";
        if (imageNames == null || imageNames.isEmpty()) {
            path = null;
        } else {
            switch (displayMetrics.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                case DisplayMetrics.DENSITY_MEDIUM:
                    path += imageNames.get("mdpi");
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                case DisplayMetrics.DENSITY_280:
                    path += imageNames.get("hdpi");
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                case DisplayMetrics.DENSITY_360:
                    path += imageNames.get("xhdpi");
                    break;
                case DisplayMetrics.DENSITY_400:
                case DisplayMetrics.DENSITY_420:
                case DisplayMetrics.DENSITY_XXHIGH:
                case DisplayMetrics.DENSITY_560:
                case DisplayMetrics.DENSITY_XXXHIGH:
                    path += imageNames.get("xxhdpi");
                    break;
                default:
                    path += imageNames.get("xxhdpi");
                    break;
            }
        }
        return path;
    }

    /**
     * Parses the button's action JSON with Gson. Empty input or malformed JSON gives null, and the
     * button gets no listener.
     */
    @Nullable
    private Action parseAction(String actionStr) {
        Action action;
        if (TextUtils.isEmpty(actionStr)) {
            if(Lorrino.DEBUG_LOG)Log.d(TAG, "actionStr is empty");
            action = null;
        } else {
            action = null;
            try {
                action = jsonMarshaller.fromJson(actionStr, Action.class);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return action;
    }

    /**
     * Attaches a click handler chosen by the action's type. Built-in types go forward or back,
     * close, open a link or ask for another moment, and each then reports whichever button-click
     * context, goal, event and third-party events the action carries. A name that no built-in type
     * knows is looked up among the user-defined actions; that listener receives the moment
     * context, this instance and the action. When several share the name, the last one set wins.
     */
    private void setActionForButton(@NonNull final Action action, @NonNull Button button) {
        ActionType actionType = ActionType.getActionTypeByValue(action.n);
        if (actionType != null) {
            switch (actionType) {
                case NEXT_SCREEN:
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The viewPager field is read at click time. On the last page,
                            // ViewPager clamps the index, so the page stays put but every
                            // notification still fires.
                            if (viewPager != null) {
                                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                                if (momentContext != null) {
                                    notifyObserversAboutButtonClick(momentContext);
                                }
                                if (action.c) {
                                    notifyObserversAndCallGoalReached();
                                }
                                // With em set, the dialog is dismissed before the event and
                                // analytics steps, and those still run from this handler
                                // afterwards.
                                if (action.em) {
                                    dismissMoment();
                                }
                                if (action.e != null) {
                                    notifyObserversAboutEvent(action.e);
                                }
                                if (action.e3pa != null) {
                                    performThirdPartyAnalytics(action.e3pa);
                                }
                            }
                        }
                    });
                    break;
                case PREVIOUS_SCREEN:
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // On the first page nothing happens: no page change and no
                            // notifications.
                            if (viewPager != null && viewPager.getCurrentItem() > 0) {
                                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                                if (momentContext != null) {
                                    notifyObserversAboutButtonClick(momentContext);
                                }
                                if (action.c) {
                                    notifyObserversAndCallGoalReached();
                                }
                                if (action.em) {
                                    dismissMoment();
                                }
                                if (action.e != null) {
                                    notifyObserversAboutEvent(action.e);
                                }
                                if (action.e3pa != null) {
                                    performThirdPartyAnalytics(action.e3pa);
                                }
                            }
                        }
                    });
                    break;
                case CLOSE_ONBOARDING:
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Acts only while the dialog is showing. Notifications run first, and
                            // the dismissal always comes last, whatever em says.
                            if (momentDlg != null && momentDlg.isShowing()) {
                                if (momentContext != null) {
                                    notifyObserversAboutButtonClick(momentContext);
                                }
                                if (action.c) {
                                    notifyObserversAndCallGoalReached();
                                }
                                if (action.e != null) {
                                    notifyObserversAboutEvent(action.e);
                                }
                                if (action.e3pa != null) {
                                    performThirdPartyAnalytics(action.e3pa);
                                }
                                dismissMoment();
                            }
                        }
                    });
                    break;
                case REDIRECT_TO_APPSTORE:
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(Lorrino.DEBUG_LOG)Log.d(TAG, "redirect to: " + action.u);
                            try {
                                // The link is opened first. If no activity can handle it, the
                                // exception skips every notification and the dismissal, and only
                                // the log line remains.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action.u)));
                                if (momentContext != null) {
                                    notifyObserversAboutButtonClick(momentContext);
                                }
                                if (action.c) {
                                    notifyObserversAndCallGoalReached();
                                }
                                if (action.em) {
                                    dismissMoment();
                                }
                                if (action.e != null) {
                                    notifyObserversAboutEvent(action.e);
                                }
                                if (action.e3pa != null) {
                                    performThirdPartyAnalytics(action.e3pa);
                                }
                            } catch (ActivityNotFoundException e) {
                                Log.e(TAG, "Cannot find Google Play app on device");
                            }
                        }
                    });
                    break;
                case LAUNCH_MOMENT:
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (momentContext != null) {
                                notifyObserversAboutButtonClick(momentContext);
                            }
                            if (action.c) {
                                notifyObserversAndCallGoalReached();
                            }
                            if (action.em) {
                                dismissMoment();
                            }
                            if (action.e != null) {
                                notifyObserversAboutEvent(action.e);
                            }
                            if (action.e3pa != null) {
                                performThirdPartyAnalytics(action.e3pa);
                            }
                            // The launch request is sent last, after the optional dismissal, so
                            // observers get it after this moment has been asked to close.
                            if (action.mn != null) {
                                notifyObserversAboutLaunchMoment(action.mn);
                            }
                        }
                    });
                    break;
            }
        } else if (userDefinedActions != null && !userDefinedActions.isEmpty()) {
            for (LorrinoAction lorrinoAction : userDefinedActions) {
                // Entries that are null or have a different name are skipped, so only entries
                // whose name equals action.n are attached.
                if (lorrinoAction == null || !lorrinoAction.getName().equals(action.n)) {
                    continue;
                }
                // Context is handed over only when there is one; otherwise the listener keeps
                // whatever context it had. The listener is set up before it is attached to the
                // button.
                if (momentContext != null && lorrinoAction.getClickListener() != null)
                    lorrinoAction.getClickListener().setContext(momentContext);
                if (lorrinoAction.getClickListener() != null) {
                    lorrinoAction.getClickListener().setMomentUtils(this);
                    lorrinoAction.getClickListener().setAction(action);
                }
                button.setOnClickListener(lorrinoAction.getClickListener());
            }
        }
    }

    /**
     * Reads the screen's animation JSON and stores on the view the inbound start frame and the
     * outbound end frame, scaled like the element frame. A missing from or to uses the element's
     * own frame, so only alpha animates. The view must be an LorrinoAnimatedView; any other
     * view throws ClassCastException, which is logged.
     */
    private void parseAnimation(@NonNull SubObject subObject, @NonNull Integer screenIndex, @NonNull View view,
                                @NonNull int[] originalCoordinates, @NonNull int[] originalSize) {
        try {
            if (subObject != null) {
                int coordinatesStart = 0;
                if (subObject.animation != null) {
                    // The animation list is indexed by screen like the other per-screen lists. An
                    // empty list leaves the element without transitions, so updateProgress does
                    // not move or fade it.
                    if (!subObject.animation.isEmpty()) {
                        String animationStr = subObject.animation.get(screenIndex);
                        if (animationStr != null) {
                            // Each screen's entry is a separate JSON document. A transition object
                            // is stored on the view even when it has no frame, so its alpha window
                            // can still drive a fade.
                            Animation animation = jsonMarshaller.fromJson(animationStr, Animation.class);
                            Map<String, int[]> coordinates = new HashMap<>();
                            if (animation.inboundTransition != null) {
                                if (animation.inboundTransition.frame != null) {
                                    if (animation.inboundTransition.frame.from != null) {
                                        int[] positionAndSize = parsePositionAndSize(animation.inboundTransition.frame.from);
                                        if (positionAndSize != null) {
                                            int[] calculatedCoordinates = getCalculatedCoordinates(positionAndSize[0], positionAndSize[1]);
                                            int[] calculatedSize = getCalculatedSize(positionAndSize[2], positionAndSize[3]);
                                            coordinates.put(INBOUND_POS_KEY, calculatedCoordinates);
                                            coordinates.put(INBOUND_SIZE_KEY, calculatedSize);
                                        } else {
                                            if(Lorrino.DEBUG_LOG)Log.d(TAG, "positionAndSize == null");
                                        }
                                    } else {
                                        coordinates.put(INBOUND_POS_KEY, originalCoordinates);
                                        coordinates.put(INBOUND_SIZE_KEY, originalSize);
                                    }
                                }
                                ((LorrinoAnimatedView) view).setInboundTransition(animation.inboundTransition);
                            }
                            if (animation.outboundTransition != null) {
                                if (animation.outboundTransition.frame != null) {
                                    if (animation.outboundTransition.frame.to != null) {
                                        int[] positionAndSize = parsePositionAndSize(animation.outboundTransition.frame.to);
                                        if (positionAndSize != null) {
                                            int[] calculatedCoordinates = getCalculatedCoordinates(positionAndSize[0], positionAndSize[1]);
                                            int[] calculatedSize = getCalculatedSize(positionAndSize[2], positionAndSize[3]);
                                            coordinates.put(OUTBOUND_POS_KEY, calculatedCoordinates);
                                            coordinates.put(OUTBOUND_SIZE_KEY, calculatedSize);
                                        } else {
                                            if(Lorrino.DEBUG_LOG)Log.d(TAG, "positionAndSize == null");
                                        }
                                    } else {
                                        coordinates.put(OUTBOUND_POS_KEY, originalCoordinates);
                                        coordinates.put(OUTBOUND_SIZE_KEY, originalSize);
                                    }
                                }
                                ((LorrinoAnimatedView) view).setOutboundTransition(animation.outboundTransition);
                            }
                            // Inbound values are written only when an inbound frame was recorded,
                            // and outbound values only when an outbound frame was.
                            if (!coordinates.isEmpty()) {
                                if (coordinates.containsKey(INBOUND_POS_KEY)) {
                                    ((LorrinoAnimatedView) view).setAnimationLeftInboundMargin(coordinates.get(INBOUND_POS_KEY)[0] + coordinatesStart);
                                    ((LorrinoAnimatedView) view).setAnimationTopInboundMargin(coordinates.get(INBOUND_POS_KEY)[1]);
                                    ((LorrinoAnimatedView) view).setInboundWidth(coordinates.get(INBOUND_SIZE_KEY)[0]);
                                    ((LorrinoAnimatedView) view).setInboundHeight(coordinates.get(INBOUND_SIZE_KEY)[1]);
                                }
                                if (coordinates.containsKey(OUTBOUND_POS_KEY)) {
                                    ((LorrinoAnimatedView) view).setAnimationLeftOutboundMargin(coordinates.get(OUTBOUND_POS_KEY)[0] + coordinatesStart);
                                    ((LorrinoAnimatedView) view).setAnimationTopOutboundMargin(coordinates.get(OUTBOUND_POS_KEY)[1]);
                                    ((LorrinoAnimatedView) view).setOutboundWidth(coordinates.get(OUTBOUND_SIZE_KEY)[0]);
                                    ((LorrinoAnimatedView) view).setOutboundHeight(coordinates.get(OUTBOUND_SIZE_KEY)[1]);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Uses the first sub-object named "Indicator" whose first show entry is true and ignores any
     * later ones. It is centred horizontally, with its top at offsetY plus 600 reference units,
     * scaled by height: offsetY -40 on a 1776 px display gives 560 * 3 = 1680 px. The dot radius
     * is 5 dp, and the page and selected colours are six hex digits without '#'.
     */
    @Nullable
    private CirclePageIndicator addIndicator(@Nullable List<SubObject> subObjects) {
        CirclePageIndicator indicator = null;
        if (subObjects != null) {
            for (SubObject s : subObjects) {
                if ("Indicator".equals(s.name)
                        && s.show != null
                        && !s.show.isEmpty()
                        && s.show.get(0)) {
                    indicator = new CirclePageIndicator(activity);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    final int monentHeight = 600;
                    int[] coordinates = getCalculatedCoordinates(0, getPixelsForScreen(s.offsetY + monentHeight));
                    lp.topMargin = coordinates[1];
                    lp.gravity = Gravity.CENTER_HORIZONTAL;
                    indicator.setRadius(5.f * displayMetrics.density);
                    indicator.setPageColor(Color.parseColor("#" + s.color));
                    indicator.setFillColor(Color.parseColor("#" + s.selectedColor));
                    indicator.setStrokeColor(Color.TRANSPARENT);
                    indicator.setLayoutParams(lp);
                    break;
                }
            }
        } else {
            if(Lorrino.DEBUG_LOG)Log.d(TAG, "subObjects == null");
        }
        return indicator;
    }

    /**
     * Observable delivers nothing unless setChanged is called first, which is why every notify
     * method here calls it just before notifyObservers. The message names the moment and the
     * context map is the payload. Observers run on the thread that calls this, which is the UI
     * thread for button clicks.
     */
    public void notifyObserversAboutButtonClick(@Nullable Map<String, Object> momentContext) {
        setChanged();
        LorrinoResponse resp = new LorrinoResponse(LorrinoResponseType.RETURN_CONTEXT, "Return context from moment: " + moment.name, null, momentContext);
        notifyObservers(resp);
    }

    /**
     * The moment's name is the payload, so observers can tell which moment reached its goal.
     */
    public void notifyObserversAndCallGoalReached() {
        setChanged();
        LorrinoResponse resp = new LorrinoResponse(LorrinoResponseType.CALL_GOAL_REACHED, null,
                null, moment.name);
        notifyObservers(resp);
    }

    /**
     * Null or empty names are dropped after a debug log, and observers are not notified.
     */
    public void notifyObserversAboutEvent(@Nullable String eventName) {
        if (TextUtils.isEmpty(eventName)) {
            if(Lorrino.DEBUG_LOG)Log.d(TAG, "eventName is empty");
        } else {
            setChanged();
            LorrinoResponse resp = new LorrinoResponse(LorrinoResponseType.EVENT, null,
                    null, eventName);
            notifyObservers(resp);
        }
    }

    /**
     * For each target name in the map, every listed event is passed, in order, to the block the
     * host registered under that name. Targets with no registered block are skipped, and nothing
     * happens when either map is null or empty. Example: {"a": ["x", "y"]} runs block "a" with "x"
     * and then with "y".
     */
    public void performThirdPartyAnalytics(@Nullable Map<String, String[]> e3PA) {
        if (e3PA != null && !e3PA.isEmpty()) {
            if (thirdPartyAnalytics != null && !thirdPartyAnalytics.isEmpty()) {
                for (String key : e3PA.keySet()) {
                    String[] events = e3PA.get(key);
                    for (String eventName : events) {
                        LorrinoBlock block = thirdPartyAnalytics.get(key);
                        if (block != null) {
                            block.perform(eventName);
                        }
                    }
                }
            }
        }
    }

    /**
     * The moment name goes to observers as the payload. This instance does not show the requested
     * moment itself.
     */
    public void notifyObserversAboutLaunchMoment(@Nullable String momentName) {
        if (TextUtils.isEmpty(momentName)) {
            if(Lorrino.DEBUG_LOG)Log.d(TAG, "momentName is empty");
        } else {
            setChanged();
            LorrinoResponse resp = new LorrinoResponse(LorrinoResponseType.LAUNCH_MOMENT, null,
                    null, momentName);
            notifyObservers(resp);
        }
    }

    /**
     * Acts only while the dialog is showing, so repeated calls, such as an em action followed by a
     * close, have no further effect. The close-action flag is set on the dialog before dismiss
     * runs.
     */
    public void dismissMoment() {
        if (momentDlg != null && momentDlg.isShowing()) {
            momentDlg.setCloseAction(true);
            momentDlg.dismiss();
        }
    }

    /**
     * Same check that showMoment uses to refuse a second moment while one is on screen.
     */
    public boolean isMomentShowing() {
        return momentDlg != null && momentDlg.isShowing();
    }

    /**
     * Called from addImage when a bitmap load fails or building an image throws. It may run from
     * an image-load callback or on the thread that is building the moment.
     */
    public interface OnImageLoadingErrorListener {
        void onImageLoadingError();
    }
}
