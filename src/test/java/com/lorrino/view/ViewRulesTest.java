/*
 * Drives the FAQ dialog and the moment screens under Robolectric, checking their behaviour through
 * the dialogs they actually show. Each test starts from a fresh Activity and RestClient made in
 * setUp. It builds response models by parsing inline JSON with Gson, shows a dialog, and then
 * reads the latest dialog through ShadowDialog. The order in which a moment acts is checked with a
 * shared list. An Observer and an analytics block both append to that list, and each entry notes
 * whether the moment was still showing at that point.
 */
package com.lorrino.view;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lorrino.R;
import com.lorrino.TestSupport;
import com.lorrino.network.RestClient;
import com.lorrino.network.model.response.DataInfo;
import com.lorrino.network.model.response.GetExperienceResponse;
import com.lorrino.network.model.response.GetFAQResponse;
import com.lorrino.network.model.response.Moment;
import com.lorrino.provider.LorrinoBlock;
import com.lorrino.provider.callback.LorrinoResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The FAQ dialog's search filter and the order in which a moment button acts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewRulesTest {

    private Activity activity;
    private RestClient restClient;
    /**
     * Any image-loading error fails the test at once, since none of the moments built here have
     * images to load.
     */
    private final MomentUtils.OnImageLoadingErrorListener noImageErrors = new MomentUtils.OnImageLoadingErrorListener() {
        @Override
        public void onImageLoadingError() {
            throw new AssertionError("no images here");
        }
    };

    @Before
    public void setUp() throws Exception {
        // Singletons are reset first so that no state is carried over from an earlier test.
        TestSupport.resetSingletons();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        restClient = new RestClient("key", 20, 5, true, activity, false);
    }

    @Test
    public void faqSearchFiltersRowsOnTitleDescriptionAndSubtitle() throws Exception {
        // Payments is the only featured row (isFeatured 1), and the first assertion expects it
        // ahead of Shipping and Returns, so featured rows are listed first.
        GetFAQResponse faq = new Gson().fromJson("{\"title\":\"Help\",\"showSearch\":1,\"data\":["
                + "{\"code\":\"s\",\"title\":\"Shipping\",\"subTitle\":\"Where is my order\",\"description\":\"delivery times\"},"
                + "{\"code\":\"r\",\"title\":\"Returns\",\"subTitle\":\"Send it back\"},"
                + "{\"code\":\"p\",\"title\":\"Payments\",\"subTitle\":\"How to pay\",\"description\":\"card refunds\",\"isFeatured\":1}]}",
                GetFAQResponse.class);
        new FAQUtils(activity, faq, new ArrayList<GetExperienceResponse>(), restClient, null, noImageErrors).showFAQ();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listView);
        // The search box is inside the adapter's view at position 0, which is the list's single
        // header row, not a FAQ row.
        EditText search = (EditText) list.getAdapter().getView(0, null, list).findViewById(R.id.et_search);
        assertEquals(Arrays.asList("Payments", "Shipping", "Returns"), rows(list));

        // The match ignores case: "REFUND" is found only in Payments' description, "card refunds",
        // and in neither of Shipping's texts.
        search.setText("REFUND");
        assertEquals(Collections.singletonList("Payments"), rows(list));
        // "Returns" has no description, so it never matches a search.
        search.setText("s");
        assertEquals(Arrays.asList("Payments", "Shipping"), rows(list));
        // Clearing the text brings back the full list in the same featured-first order as before
        // any search.
        search.setText("");
        assertEquals(Arrays.asList("Payments", "Shipping", "Returns"), rows(list));
    }

    @Test
    public void momentButtonActsInOrderContextGoalDismissEventAnalytics() throws Exception {
        // The CTA action is a JSON object held inside a JSON string, so its quotes are escaped
        // twice.
        Moment moment = new Gson().fromJson("{\"name\":\"Order\",\"show\":true,\"subObjects\":["
                + "{\"name\":\"ElementsOrder\",\"\":[\"0.5\"]},"
                + "{\"name\":\"CTA\",\"button show\":[true],\"frame\":[\"{10, 10, 100, 40}\"],\"button text\":[\"Go\"],\"opacity\":[1],"
                + "\"action\":[\"{\\\"n\\\":\\\"next\\\",\\\"c\\\":true,\\\"em\\\":true,\\\"e\\\":\\\"tapped\\\",\\\"e3pa\\\":{\\\"ga\\\":[\\\"go_tap\\\"]}}\"]}]}",
                Moment.class);
        final List<String> steps = new ArrayList<>();
        // A one-element array lets the callbacks below reach the MomentUtils, which is only
        // assigned after they are created.
        final MomentUtils[] mu = new MomentUtils[1];
        Map<String, LorrinoBlock> analytics = Collections.<String, LorrinoBlock>singletonMap("ga", new LorrinoBlock() {
            @Override
            public void perform(String eventName) {
                // The suffix records whether the moment was still on screen when this step ran.
                steps.add("analytics " + eventName + (mu[0].isMomentShowing() ? "" : " after dismiss"));
            }
        });
        mu[0] = new MomentUtils(activity, moment, restClient, null, null, Collections.<String, Object>singletonMap("screen", "cart"),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                }, analytics, true, new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                    }
                }, noImageErrors);
        mu[0].addObserver(new Observer() {
            @Override
            public void update(Observable o, Object data) {
                LorrinoResponse r = (LorrinoResponse) data;
                // Each notification adds its response type and additional data, so the context map
                // and the moment name show up in the expected list.
                steps.add(r.getType() + " " + r.getAdditionalData() + (mu[0].isMomentShowing() ? "" : " after dismiss"));
            }
        });
        mu[0].showMoment("Order", null);
        // The button is clicked only once the moment reports it is showing.
        TestSupport.waitFor("the moment", () -> mu[0].isMomentShowing());

        TestSupport.viewWithText(ShadowDialog.getLatestDialog(), "Go").performClick();

        // The context and the goal arrive while the moment is still showing. The dialog is then
        // dismissed before the event and the analytics block run, as the "after dismiss" suffixes
        // show.
        assertEquals(Arrays.asList("RETURN_CONTEXT {screen=cart}", "CALL_GOAL_REACHED Order",
                "EVENT tapped after dismiss", "analytics go_tap after dismiss"), steps);
    }

    @Test
    public void faqItemWithANamelessExperienceLeavesTheOthersOpenable() throws Exception {
        GetFAQResponse faq = new Gson().fromJson("{\"title\":\"Help\",\"data\":[{\"code\":\"a\",\"title\":\"A\"},{\"code\":\"b\",\"title\":\"B\"}]}",
                GetFAQResponse.class);
        // The first experience has only a code and no "n" value. The second has a name and a CTA
        // screen, which is the one expected to open.
        List<GetExperienceResponse> experiences = Arrays.asList(new Gson().fromJson("{\"c\":\"a\"}", GetExperienceResponse.class),
                new Gson().fromJson("{\"c\":\"b\",\"n\":\"Booking\",\"values\":[{\"name\":\"ElementsOrder\",\"\":[\"0.5\"]},"
                        + "{\"name\":\"CTA\",\"button show\":[true],\"frame\":[\"{10, 10, 100, 40}\"],\"button text\":[\"Go\"],\"opacity\":[1]}]}",
                        GetExperienceResponse.class));
        new FAQUtils(activity, faq, experiences, restClient, null, noImageErrors).showFAQ();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Positions are offset by the header count so that these clicks hit row A and then row B.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        TestSupport.waitFor("the experience", () -> TestSupport.visibleTexts(ShadowDialog.getLatestDialog()).contains("Go"));
    }

    @Test
    public void momentWithoutScreensFailsAndShowsNothing() throws Exception {
        // Two ways a moment can lack screens: subObjects is null, or it holds only an
        // ElementsOrder entry. Each must run the failure callback once and leave nothing showing.
        for (String json : Arrays.asList("{\"name\":\"Empty\",\"show\":true,\"subObjects\":null}",
                "{\"name\":\"Empty\",\"show\":true,\"subObjects\":[{\"name\":\"ElementsOrder\"}]}")) {
            final List<String> failed = new ArrayList<>();
            MomentUtils mu = new MomentUtils(activity, new Gson().fromJson(json, Moment.class), restClient, null, null, null,
                    null, null, true, null, noImageErrors);
            mu.showMoment("Empty", new Runnable() {
                @Override
                public void run() {
                    failed.add("failed");
                }
            });
            // Pending work is let to finish before the callback and the showing state are checked.
            TestSupport.settle();
            assertEquals(Collections.singletonList("failed"), failed);
            assertFalse(mu.isMomentShowing());
        }
    }

    private static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<>();
        // Counting starts after the header so that only the DataInfo rows are read, in their
        // displayed order.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            titles.add(((DataInfo) list.getItemAtPosition(i)).title);
        }
        // Exactly one header is required, because the index offsets used in these tests assume it.
        assertTrue(list.getHeaderViewsCount() == 1);
        return titles;
    }
}
