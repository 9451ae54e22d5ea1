/*
 * Each test resets the SDK singletons, starts a fresh stub, points the SDK at it through the
 * lorrino.baseUrl property, and builds the SDK for a plain Activity. An observer appends every
 * response in arrival order. Tests drive the SDK through setSessionParams then ready, where
 * start() waits for SESSION_RESTARTED. They then check the responses, filtered by type through the
 * helpers at the end; the requests the stub recorded under their names; and the dialogs shown,
 * read through TestSupport. Every wait polls the main looper, so a response that never comes fails
 * after 15 s, listing the types seen.
 */
package com.lorrino.provider;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrino.R;
import com.lorrino.TestSupport;
import com.lorrino.model.LorrinoAction;
import com.lorrino.model.LorrinoDObjType;
import com.lorrino.model.LorrinoSessionParams;
import com.lorrino.model.SessionParamData;
import com.lorrino.network.model.response.DataInfo;
import com.lorrino.provider.callback.DismissBlock;
import com.lorrino.provider.callback.LorrinoResponse;
import com.lorrino.provider.callback.LorrinoResponseType;
import com.lorrino.view.LorrinoImageView;
import com.lorrino.view.LorrinoOnClickListener;
import com.lorrino.view.MomentUtils;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import stubs.LorrinoStub;

import static com.lorrino.TestSupport.viewWithText;
import static com.lorrino.TestSupport.views;
import static com.lorrino.TestSupport.visibleTexts;
import static com.lorrino.TestSupport.waitFor;
import static com.lorrino.provider.callback.LorrinoResponseType.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's calls and the branches they rest on: a plain Activity hosts the SDK, the Lorrino stub
 * serves it on loopback. Unless a test says otherwise the user is a returning one on an unchanged
 * version (no experience is asked for) and OnBoarding is disabled, so only what the test calls
 * shows up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LorrinoTest {

    /**
     * The key the stub accepts; unknownApiKeyFailsTheSession shows another key is refused.
     */
    private static final String KEY = "demo-key";

    /**
     * Every response in the order the SDK notified it. relaunch() clears it, so counts restart
     * from zero.
     */
    private final List<LorrinoResponse> responses = new ArrayList<>();
    private final Observer observer = new Observer() {
        @Override
        public void update(Observable o, Object data) {
            responses.add((LorrinoResponse) data);
        }
    };
    private LorrinoStub stub;
    private Activity activity;
    private Lorrino lorrino;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        stub = new LorrinoStub(0);
        // Set before the SDK instance is built, so its requests go to the stub.
        System.setProperty("lorrino.baseUrl", stub.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // Installed version 1.0 matches the stored old version 1.0, and first launch is false, so
        // the SDK sees a returning user on an unchanged version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
        userPrefs().edit().putBoolean("FirstLaunchPrefsKey", false).putString("OldVersionPrefsKey", "1.0").commit();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        lorrino = Lorrino.getInstance(activity, KEY, observer);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void readySyncsTheSessionAndSendsTheDefinitions() throws Exception {
        // Actions are added before ready; setUpCallsAreKeptBeforeTheSessionAndRefusedAfter shows
        // that later ones are refused.
        lorrino.addActions(new LorrinoAction("bookNow", null));
        LorrinoSessionParams params = params();
        params.getData().defineCase("header", 3);
        params.getData().defineDynamicObject("discount", LorrinoDObjType.INTEGER, 10);
        params.getData().defineAppTrigger("Promo");
        params.getData().addSessionAttributes(new HashMap<String, Object>(Collections.singletonMap("plan", "gold")));
        // start() returns at SESSION_RESTARTED; the define replies may come later, so each one is
        // awaited.
        start(params);
        for (LorrinoResponseType type : Arrays.asList(CASE_DEFINE, DYNAMIC_OBJECT_DEFINE, ACTION_DEFINE, MOMENT_DEFINE)) {
            await(type, 1);
        }

        // Trigger definitions and session start are the first two responses.
        assertEquals(Arrays.asList(APP_TRIGGERS_DEFINED, SESSION_STARTED), types().subList(0, 2));
        Map<String, Boolean> shown = new HashMap<>();
        shown.put("OnBoarding", true);
        shown.put("Promo", true);
        shown.put("Winter", false);
        // A flag per trigger: OnBoarding and Promo true, Winter false.
        assertEquals(shown, first(APP_TRIGGERS_DEFINED).getAdditionalData());
        assertEquals("header", first(CASE_DEFINE).getDescription());
        assertEquals("discount", first(DYNAMIC_OBJECT_DEFINE).getDescription());
        Map<String, Object> sync = stub.received("sync").get(0);
        // The sync request carries the API key under appoveAPIKey, along with the attributes map.
        assertEquals(KEY, sync.get("appoveAPIKey"));
        assertEquals("gold", ((Map<?, ?>) sync.get("sessionAttributes")).get("plan"));
        String session = stub.getLastSession().id;
        // subSync carries the session id the stub issued for the sync.
        assertEquals(session, stub.received("subSync").get(0).get("sessionID"));
        // The 3 states are sent as the string "3".
        assertEquals("3", stub.received("defineCase").get(0).get("numOfStates"));
        // The default 10 is recorded by the stub as the Double 10.0.
        assertEquals(10.0, stub.received("defineDynamicObject").get(0).get("defaultValue"));
        assertEquals("bookNow", ((Map<?, ?>) ((List<?>) stub.received("defineActions").get(0).get("actions")).get(0)).get("name"));
        List<Object> moments = new ArrayList<>();
        for (Object m : (List<?>) stub.received("defineMoments").get(0).get("moments")) {
            moments.add(((Map<?, ?>) m).get("name"));
        }
        // The defined Promo is sent first, then OnBoarding, which the test never defined, so the
        // SDK adds it itself.
        assertEquals(Arrays.<Object>asList("Promo", "OnBoarding"), moments);
    }

    @Test
    public void onBoardingFromTheServerOnLaunch() throws Exception {
        LorrinoSessionParams params = params();
        // With on-launch enabled, the SDK shows the server's OnBoarding once the session starts.
        params.getSettings().setDisabledOnLaunch(false);
        start(params);
        Dialog dialog = awaitDialog("Welcome to Branotia");
        await(APP_TRIGGER_DISPLAYED, 1);

        assertEquals(true, first(ON_LAUNCH_DISPLAYED).getAdditionalData());
        assertEquals("OnBoarding", first(APP_TRIGGER_DISPLAYED).getDescription());
        assertEquals(Arrays.asList("Welcome to Branotia", "Next", "Skip"), visibleTexts(dialog));
        // The image view already holds a drawable by the time the dialog and the display response
        // have arrived.
        assertNotNull(views(dialog, LorrinoImageView.class).get(0).getDrawable());
        assertEquals(1, views(dialog, CirclePageIndicator.class).size());
        Map<String, Object> visit = stub.received("visitCase").get(0);
        // The visited case name joins the moment name and 1.0 with a caret; state 1 is sent as
        // "1".
        assertEquals("OnBoarding^1.0", visit.get("caseName"));
        assertEquals("1", visit.get("stateNumber"));

        // Next moves the pager to page 1, where the button reads Done; Done closes the dialog.
        viewWithText(dialog, "Next").performClick();
        assertEquals(1, views(dialog, ViewPager.class).get(0).getCurrentItem());
        viewWithText(dialog, "Done").performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void casesGiveTheServersStateAndReportVisitsAndGoals() throws Exception {
        LorrinoSessionParams params = params();
        params.getData().defineCase("header", 3);
        start(params);
        awaitDefinitions(params);
        // The state the stub chose for header in this session; both lookups must return it.
        int state = stub.getLastSession().states.get("header");

        assertEquals(state, lorrino.stateIndexForCaseWithVisit("header"));
        assertEquals(state, lorrino.stateIndexForCaseWithoutVisit("header"));
        lorrino.visitCase("header");
        lorrino.goalReached("header");
        // Two visits: one from stateIndexForCaseWithVisit and one from visitCase. The WithoutVisit
        // lookup adds none.
        await(CASE_VISIT, 2);
        await(GOAL_REACH, 1);

        assertEquals("header", first(GOAL_REACH).getDescription());
        assertEquals(2, stub.received("visitCase").size());
        // The goal carries the same state, as a string.
        assertEquals(String.valueOf(state), stub.received("goalReached").get(0).get("stateNumber"));
    }

    @Test
    public void dynamicObjectsGiveTheServersValueInTheDefinedType() throws Exception {
        LorrinoSessionParams params = params();
        params.getData().defineDynamicObject("discount", LorrinoDObjType.INTEGER, 10);
        params.getData().defineDynamicObject("slots", LorrinoDObjType.ARRAY_OF_INTEGER, new Integer[]{10});
        params.getData().defineDynamicObject("tint", LorrinoDObjType.STRING, "pink");
        start(params);
        awaitDefinitions(params);

        // discount and slots take the values the stub chose, 15 and [9, 12, 15]; tint keeps its
        // default pink.
        assertEquals(15, lorrino.valueForDynamicObject("discount"));
        // The WithoutVisit read makes no visit. slots is visited only through visitDynamicObject
        // below, which gives three visits in all.
        assertArrayEquals(new Integer[]{9, 12, 15}, (Object[]) lorrino.valueForDynamicObjectWithoutVisit("slots"));
        assertEquals("pink", lorrino.valueForDynamicObject("tint"));
        lorrino.visitDynamicObject("slots");
        await(DYNAMIC_OBJECT_VISIT, 3);

        assertEquals(new HashSet<>(Arrays.asList("discount", "tint", "slots")), new HashSet<>(descriptions(DYNAMIC_OBJECT_VISIT)));
        Map<Object, Object> sent = new HashMap<>();
        // Dynamic object visits go out as visitCase requests named after the object. tint reports
        // state 0; the other two report state 1.
        for (Map<String, Object> visit : stub.received("visitCase")) {
            sent.put(visit.get("caseName"), visit.get("stateNumber"));
        }
        Map<Object, Object> expected = new HashMap<>();
        expected.put("discount", "1");
        expected.put("tint", "0");
        expected.put("slots", "1");
        assertEquals(expected, sent);
    }

    @Test
    public void eventsAndUserInfoReachTheServer() throws Exception {
        start(params());
        // event and eventWithAttributes each yield one EVENT response; the attributes reach the
        // stub as a map under eventAttributes.
        lorrino.event("opened");
        lorrino.eventWithAttributes("booked", Collections.singletonMap("salon", "Rose"));
        lorrino.shareUserInfo(Collections.singletonMap("tier", "gold"));
        await(EVENT, 2);
        await(SHARE_USER_INFO, 1);

        assertEquals(new HashSet<>(Arrays.asList("opened", "booked")), new HashSet<>(descriptions(EVENT)));
        Map<Object, Object> events = new HashMap<>();
        for (Map<String, Object> event : stub.received("event")) {
            events.put(event.get("eventName"), event.get("eventAttributes"));
        }
        assertEquals(Collections.singletonMap("salon", "Rose"), events.get("booked"));
        assertEquals(Collections.singletonMap("tier", "gold"), stub.received("shareUserInfo").get(0).get("userInfo"));
    }

    @Test
    public void takeSnapShotUploadsTheScreen() throws Exception {
        LorrinoSessionParams params = params();
        params.getData().defineCase("header", 3);
        start(params);
        awaitDefinitions(params);
        lorrino.takeSnapShot("header");
        await(TAKE_SNAPHOT, 1);

        assertNull(first(TAKE_SNAPHOT).getError());
        // The upload is a JPEG image, its first two bytes the start marker 0xFF 0xD8. It is sent
        // with the session id, the case name, the current state as a string, and isSnapshot set to
        // YES.
        Map<String, Object> shot = stub.received("takeSnapShot").get(0);
        byte[] image = (byte[]) shot.get("image");
        assertEquals((byte) 0xFF, image[0]);
        assertEquals((byte) 0xD8, image[1]);
        assertEquals(stub.getLastSession().id, shot.get("sessionID"));
        assertEquals("header", shot.get("caseName"));
        assertEquals(String.valueOf(stub.getLastSession().states.get("header")), shot.get("stateNumber"));
        assertEquals("YES", shot.get("isSnapshot"));
    }

    @Test
    public void appTriggersShowTheirScreensAndRunTheirButtons() throws Exception {
        final List<String> calls = new ArrayList<>();
        // Records every event name the SDK reports to the third-party block.
        lorrino.setThirdPartyAnalytics("firebase", new LorrinoBlock() {
            @Override
            public void perform(String eventName) {
                calls.add("firebase " + eventName);
            }
        });
        // Records the invocation from the listener's inherited fields; it is expected to read as
        // bookNow followed by the trigger's context map.
        lorrino.addActions(new LorrinoAction("bookNow", new LorrinoOnClickListener() {
            @Override
            public void onClick(View v) {
                calls.add(action.n + " " + context);
            }
        }));
        LorrinoSessionParams params = params();
        params.getData().defineAppTrigger("Promo");
        start(params);

        // The context map given here comes back in every RETURN_CONTEXT response and in the action
        // call.
        lorrino.showAppTriggerWithContext("Promo", Collections.<String, Object>singletonMap("from", "home"));
        Dialog promo = awaitDialog("Spring offer: 20% off");
        await(APP_TRIGGER_DISPLAYED, 1);
        assertEquals("Promo", first(APP_TRIGGER_DISPLAYED).getDescription());
        assertEquals(Arrays.asList("Spring offer: 20% off", "Book now", "More", "Rate us"), visibleTexts(promo));
        ViewPager pager = views(promo, ViewPager.class).get(0);

        // Each click acts at once: the pager page is checked right after it, with no wait.
        viewWithText(promo, "Book now").performClick();
        viewWithText(promo, "More").performClick();
        assertEquals(1, pager.getCurrentItem());
        viewWithText(promo, "Back").performClick();
        assertEquals(0, pager.getCurrentItem());
        // Rate us starts an activity whose data is the store URI asserted here.
        viewWithText(promo, "Rate us").performClick();
        assertEquals(Uri.parse("market://details?id=branotia.beauty.android"), shadowOf(activity).getNextStartedActivity().getData());
        // Show me around closes Promo and brings OnBoarding up in its place.
        viewWithText(promo, "Show me around").performClick();
        assertFalse(promo.isShowing());
        Dialog onBoarding = awaitDialog("Welcome to Branotia");
        await(EVENT, 2);
        await(GOAL_REACH, 1);
        await(APP_TRIGGER_DISPLAYED, 2);

        // Call order: the shown event, then the action, then the launch event.
        assertEquals(Arrays.asList("firebase promo_shown", "bookNow {from=home}", "firebase promo_launch"), calls);
        // More, Back, Rate us and Show me around each return the context.
        assertEquals(Collections.nCopies(4, (Object) Collections.singletonMap("from", "home")), data(RETURN_CONTEXT));
        assertEquals(new HashSet<>(Arrays.asList("promo_next", "promo_launch")), new HashSet<>(descriptions(EVENT)));
        // Launching from Promo counts as Promo's goal.
        assertEquals("Promo", first(GOAL_REACH).getDescription());
        assertEquals("OnBoarding", responses(APP_TRIGGER_DISPLAYED).get(1).getDescription());

        // With true, the dialog closes at once, the dismiss block runs, and a goal is reported for
        // OnBoarding.
        lorrino.endAppTriggerWithCompletionAfterDismissBlock(true, new DismissBlock() {
            @Override
            public void perform() {
                calls.add("dismissed");
            }
        });
        assertFalse(onBoarding.isShowing());
        assertEquals("dismissed", calls.get(calls.size() - 1));
        await(GOAL_REACH, 2);
        assertEquals("OnBoarding", responses(GOAL_REACH).get(1).getDescription());
        // The launched moment was shown once.
        TestSupport.settle();
        // Settling first gives any repeated display time to arrive, so a count of 2 shows none
        // came.
        assertEquals(2, responses(APP_TRIGGER_DISPLAYED).size());

        lorrino.relaunchOnLaunch();
        // relaunchOnLaunch builds a new OnBoarding dialog rather than reshowing the closed one.
        assertTrue(awaitDialog("Welcome to Branotia") != onBoarding);
    }

    @Test
    public void momentLaunchedWhileNothingShowsIsShownOnce() throws Exception {
        // A one-element array lets the anonymous listener hand its momentUtils out.
        final MomentUtils[] promo = new MomentUtils[1];
        lorrino.addActions(new LorrinoAction("bookNow", new LorrinoOnClickListener() {
            @Override
            public void onClick(View v) {
                promo[0] = momentUtils;
                // The action closes Promo itself, so nothing is showing when the launch arrives.
                momentUtils.dismissMoment();
            }
        }));
        LorrinoSessionParams params = params();
        params.getData().defineAppTrigger("Promo");
        start(params);
        lorrino.showAppTrigger("Promo");
        viewWithText(awaitDialog("Spring offer: 20% off"), "Book now").performClick();
        TestSupport.settle();
        // The host launches a moment after Promo has closed.
        promo[0].notifyObserversAboutLaunchMoment("OnBoarding");
        Dialog onBoarding = awaitDialog("Welcome to Branotia");
        // Closed without completion; the unknown name then launches nothing.
        lorrino.endAppTriggerWithCompletion(false);
        promo[0].notifyObserversAboutLaunchMoment("Unknown");
        TestSupport.settle();
        assertFalse(onBoarding.isShowing());
        // Only Promo and OnBoarding were displayed: the closed OnBoarding is not reshown, and
        // Unknown shows nothing.
        assertEquals(Arrays.asList("Promo", "OnBoarding"), descriptions(APP_TRIGGER_DISPLAYED));
    }

    @Test
    public void showFAQListsFeaturedFirstAndOpensAnItemsExperience() throws Exception {
        // Registers an app for the email intent, so the FAQ's mail button has a target to start.
        Intent email = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(email, mailApp);

        // No session is started; the FAQ is fetched and shown on its own.
        lorrino.showFAQ("HELP");
        await(SHOW_FAQ, 1);

        assertEquals("Get FAQ success", first(GET_FAQ).getDescription());
        assertEquals(true, first(SHOW_FAQ).getAdditionalData());
        Dialog faq = ShadowDialog.getLatestDialog();
        assertEquals("Help center", ((TextView) faq.findViewById(R.id.txt_faq_title)).getText().toString());
        ListView list = (ListView) faq.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        // Starts after the header rows; each item is a DataInfo, whose title is compared in the
        // order shown.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            rows.add(((DataInfo) list.getItemAtPosition(i)).title);
        }
        assertEquals(Arrays.asList("How do I pay?", "How do I book?", "Can I cancel?"), rows);
        // Three getExperience requests, as many as there are listed items.
        assertEquals(3, stub.received("getExperience").size());

        faq.findViewById(R.id.ic_mail).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The mail button starts a chooser, and the email intent inside it carries the support
        // address.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@branotia.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The position after the header is the second item; the list's click handling works with a
        // null view.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        awaitDialog("Pick a salon, a service and a time");
        // The experience opens over the FAQ, which stays open.
        assertTrue(faq.isShowing());
    }

    @Test
    public void faqOpenedAgainOpensAnItemsExperienceOnce() throws Exception {
        lorrino.showFAQ("HELP");
        await(SHOW_FAQ, 1);
        // Closed from outside; settling lets late replies land before the FAQ is opened again.
        ShadowDialog.getLatestDialog().dismiss();
        TestSupport.settle();
        lorrino.showFAQ("HELP");
        await(SHOW_FAQ, 2);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        awaitDialog("Pick a salon, a service and a time");
        TestSupport.settle();
        int shown = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            shown += d.isShowing() && visibleTexts(d).contains("Pick a salon, a service and a time") ? 1 : 0;
        }
        // Exactly one experience dialog shows, so the first, closed FAQ does not open the
        // experience again.
        assertEquals(1, shown);
    }

    @Test
    public void experiencesOnFirstLaunchVersionChangeAndSupportLink() throws Exception {
        // Cleared preferences make this a first launch.
        userPrefs().edit().clear().commit();
        lorrino.setSessionParams(params());
        lorrino.ready();
        awaitDialog("Thanks for installing");
        await(EXPERIENCE_VISIT, 1);
        // The stub records type as the Double 1.0; the first launch gives type 1.
        assertEquals(1.0, stub.received("visitExp").get(0).get("type"));

        Application app = RuntimeEnvironment.getApplication();
        // Raising the installed version to 1.1 makes the next launch a version change, type 4.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
        // relaunch clears the responses, so each await below counts from zero again.
        relaunch();
        lorrino.ready();
        awaitDialog("New: pay with your credit");
        await(EXPERIENCE_VISIT, 1);
        assertEquals(4.0, stub.received("visitExp").get(1).get("type"));

        relaunch();
        lorrino.ready();
        await(SESSION_RESTARTED, 1);
        // The third launch, on the same version, sends no getFirstExperience: the stub still has
        // only the two from before.
        assertEquals(2, stub.received("getFirstExperience").size());
        // The deep link's c and o query parameters become the visit's code and typeCode, with type
        // 3.
        lorrino.setNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("branotia://help?c=faq-book&o=email")));
        awaitDialog("Pick a salon, a service and a time");
        await(EXPERIENCE_VISIT, 1);
        Map<String, Object> visit = stub.received("visitExp").get(2);
        assertEquals(Arrays.<Object>asList(3.0, "faq-book", "email"), Arrays.asList(visit.get("type"), visit.get("code"), visit.get("typeCode")));
    }

    @Test
    public void firstExperienceLostOnTheNetworkAfterTheSyncStillShowsOnBoarding() throws Exception {
        userPrefs().edit().clear().commit();
        // The stub is told to hold the getfirstexperience request; dropHeld() drops it after the
        // session has started.
        stub.held.add("getfirstexperience");
        LorrinoSessionParams params = params();
        params.getSettings().setDisabledOnLaunch(false);
        start(params);
        stub.dropHeld();
        // OnBoarding still shows although that request was lost.
        awaitDialog("Welcome to Branotia");
    }

    @Test
    public void restartSessionSyncsANewSession() throws Exception {
        lorrino.setSessionParams(params());
        lorrino.ready();
        // Called while the first sync is in flight; the stub still sees one session.
        lorrino.restartSession();
        await(SESSION_RESTARTED, 1);
        assertEquals(1, stub.sessions.size());
        String firstSession = stub.getLastSession().id;

        // A restart once the session is live creates a second session and a second
        // SESSION_STARTED.
        lorrino.restartSession();
        await(SESSION_RESTARTED, 2);
        lorrino.event("after");
        await(EVENT, 1);

        assertEquals(2, responses(SESSION_STARTED).size());
        assertEquals(2, stub.sessions.size());
        String secondSession = stub.getLastSession().id;
        assertFalse(firstSession.equals(secondSession));
        // Later calls use the new session id, and the stored sync response now holds it.
        assertEquals(secondSession, stub.received("event").get(0).get("sessionID"));
        assertTrue(activity.getSharedPreferences("LorrinoPrefs", 0).getString("SyncResponsePrefsKey", "").contains(secondSession));
    }

    @Test
    public void rotationDismissesTheOpenMomentAndFAQ() throws Exception {
        LorrinoSessionParams params = params();
        params.getSettings().setDisabledOnLaunch(false);
        start(params);
        Dialog onBoarding = awaitDialog("Welcome to Branotia");
        lorrino.showFAQ("HELP");
        await(SHOW_FAQ, 1);
        Dialog faq = ShadowDialog.getLatestDialog();
        // Showing a moment and the FAQ starts RotationService. Robolectric only records started
        // services, so the test builds the service from that intent itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(new ComponentName(activity, RotationService.class), started.getComponent());

        RotationService service = Robolectric.buildService(RotationService.class, started).create().startCommand(0, 1).get();
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A landscape configuration closes both dialogs and makes the service stop itself.
        service.onConfigurationChanged(rotated);

        assertFalse(onBoarding.isShowing());
        assertFalse(faq.isShowing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void faqRefusedInLandscapeOpensInPortraitAfterwards() throws Exception {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // In landscape SHOW_FAQ reports false and nothing shows; back in portrait the same call
        // opens the FAQ.
        shadowOf(display).setRotation(Surface.ROTATION_90);
        lorrino.showFAQ("HELP");
        await(SHOW_FAQ, 1);
        shadowOf(display).setRotation(Surface.ROTATION_0);
        lorrino.showFAQ("HELP");
        await(SHOW_FAQ, 2);
        assertEquals(Arrays.<Object>asList(false, true), data(SHOW_FAQ));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void setUpCallsAreKeptBeforeTheSessionAndRefusedAfter() throws Exception {
        // A null key is refused and logged, so the sync keeps KEY. The empty email is refused, and
        // the valid one that follows is kept.
        lorrino.setApiKey(null);
        lorrino.setUserEmail("");
        lorrino.setUserEmail("ann@example.com");
        // Accepted here, before the session. The same call after the session is refused, and that
        // refusal is logged once.
        lorrino.enableHTTPS();
        LorrinoSessionParams params = params();
        // An empty on-launch version is sent as 1.0.
        params.getSettings().setOnLaunchVersion("");
        params.getData().defineCase("header", 3);
        start(params);

        Map<String, Object> sync = stub.received("sync").get(0);
        assertEquals(Arrays.<Object>asList(KEY, "ann@example.com", "1.0"),
                Arrays.asList(sync.get("appoveAPIKey"), sync.get("ecUserEmail"), sync.get("onBoardingVersion")));
        // Params made once the session is live refuse definitions, so their cases and moments stay
        // null.
        SessionParamData later = new LorrinoSessionParams(false, activity).getData();
        later.defineCase("header", 2);
        later.defineAppTrigger("OnBoarding");
        assertNull(later.getCases());
        assertNull(later.getMoments());
        lorrino.enableHTTPS();
        lorrino.setThirdPartyAnalytics("firebase", new LorrinoBlock() {
            @Override
            public void perform(String eventName) {
            }
        });
        lorrino.addActions(new LorrinoAction("late", null));
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lorrino")) {
            logged.add(item.msg);
        }
        assertTrue(logged.containsAll(Arrays.asList("apiKey must be not null", "setUserEmail failed: userEmail is null or empty",
                "enableHTTPS failed: session is already live", "setThirdPartyAnalytics is failed. should be set before session started",
                "addActions is failed. should be added before session started")));
        assertEquals(1, Collections.frequency(logged, "enableHTTPS failed: session is already live"));
    }

    @Test
    public void unknownApiKeyFailsTheSession() throws Exception {
        lorrino.setApiKey("no-such-key");
        LorrinoSessionParams params = params();
        params.getData().defineCase("header", 3);
        lorrino.setSessionParams(params);
        lorrino.ready();
        // The only response is ON_LAUNCH_DISPLAYED with false; the stub holds no session, and case
        // lookups give -1.
        await(ON_LAUNCH_DISPLAYED, 1);
        TestSupport.settle();

        assertEquals(false, first(ON_LAUNCH_DISPLAYED).getAdditionalData());
        assertEquals(Collections.singletonList(ON_LAUNCH_DISPLAYED), types());
        assertTrue(stub.sessions.isEmpty());
        assertEquals(-1, lorrino.stateIndexForCaseWithVisit("header"));
    }

    @Test
    public void serverDownOnFirstLaunchShowsTheOnBoardingFromTheAssets() throws Exception {
        // Stopped before ready, so the sync fails; cleared preferences make this a first launch.
        stub.stop();
        userPrefs().edit().clear().commit();
        LorrinoSessionParams params = params();
        params.getSettings().setDisabledOnLaunch(false);
        lorrino.setSessionParams(params);
        lorrino.ready();
        // This OnBoarding comes from the app's assets and shows only its own text and Close.
        Dialog dialog = awaitDialog("Welcome");

        assertEquals("Sync failure", first(SESSION_STARTED).getDescription());
        assertNotNull(first(SESSION_STARTED).getError());
        assertEquals(true, first(ON_LAUNCH_DISPLAYED).getAdditionalData());
        assertEquals(Arrays.asList("Welcome", "Close"), visibleTexts(dialog));
        viewWithText(dialog, "Close").performClick();
        assertFalse(dialog.isShowing());
        stub = new LorrinoStub(0); // for tearDown
    }

    @Test
    public void callsBeforeTheSessionIsLiveAreRefused() throws Exception {
        LorrinoSessionParams params = params();
        params.getData().defineCase("header", 3);
        params.getData().defineDynamicObject("discount", LorrinoDObjType.INTEGER, 10);
        lorrino.setSessionParams(params);
        // Round one runs before ready; round two runs while the sync it started is in flight.
        for (int round = 0; round < 2; round++) {
            assertEquals(-1, lorrino.stateIndexForCaseWithVisit("header"));
            assertEquals(-1, lorrino.stateIndexForCaseWithoutVisit("header"));
            assertNull(lorrino.valueForDynamicObject("discount"));
            assertNull(lorrino.valueForDynamicObjectWithoutVisit("discount"));
            lorrino.visitCase("header");
            lorrino.goalReached("header");
            lorrino.visitDynamicObject("discount");
            lorrino.event("early");
            lorrino.shareUserInfo(Collections.singletonMap("tier", "gold"));
            lorrino.takeSnapShot("header");
            // The second round runs while the sync is in flight.
            lorrino.ready();
        }
        await(SESSION_RESTARTED, 1);
        awaitDefinitions(params);

        // None of these early calls reach the stub later, not even once the session is live.
        for (String call : Arrays.asList("visitCase", "goalReached", "shareUserInfo", "takeSnapShot")) {
            assertTrue(call, stub.received(call).isEmpty());
        }
        // Of the three event calls in this test, only one is recorded by the stub.
        assertEquals(1, stub.received("event").size());
        // Once the session is live, the state lookup returns the stub's state.
        assertEquals((int) stub.getLastSession().states.get("header"), lorrino.stateIndexForCaseWithoutVisit("header"));
    }

    private LorrinoSessionParams params() {
        LorrinoSessionParams params = new LorrinoSessionParams(false, activity);
        params.getSettings().setDisabledOnLaunch(true);
        return params;
    }

    private void start(LorrinoSessionParams params) throws Exception {
        lorrino.setSessionParams(params);
        lorrino.ready();
        // SESSION_RESTARTED marks the session as usable for the calls a test makes next.
        await(SESSION_RESTARTED, 1);
    }

    /**
     * Waits for the replies to the definitions. The first subSync may be answered before the
     * definitions reached the server, so an event, whose reply the SDK keeps as its payload, then
     * brings the choices made for them.
     */
    private void awaitDefinitions(LorrinoSessionParams params) throws Exception {
        Map<String, Integer> cases = params.getData().getCases();
        List<?> dObjs = params.getData().getDynamicObjects();
        // A null map means nothing was defined; a count of 0 then returns at once.
        await(CASE_DEFINE, cases == null ? 0 : cases.size());
        await(DYNAMIC_OBJECT_DEFINE, dObjs == null ? 0 : dObjs.size());
        lorrino.event("started");
        await(EVENT, 1);
    }

    /** A new app process: fresh SDK singletons, the same stored preferences. */
    private void relaunch() throws Exception {
        TestSupport.resetSingletons();
        responses.clear();
        lorrino = Lorrino.getInstance(activity, KEY, observer);
        lorrino.setSessionParams(params());
    }

    private SharedPreferences userPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LorrinoUserInfoPrefs", 0);
    }

    private void await(final LorrinoResponseType type, final int count) throws Exception {
        // The timeout message lists the response types seen so far.
        waitFor(count + " " + type + " in " + types(), () -> responses(type).size() >= count);
    }

    private Dialog awaitDialog(final String text) throws Exception {
        // The latest dialog must be showing and show the text among its visible views; an older
        // dialog with the text does not count.
        waitFor("a dialog showing " + text, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && visibleTexts(ShadowDialog.getLatestDialog()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    private List<LorrinoResponseType> types() {
        List<LorrinoResponseType> types = new ArrayList<>();
        for (LorrinoResponse r : responses) {
            types.add(r.getType());
        }
        return types;
    }

    private List<LorrinoResponse> responses(LorrinoResponseType type) {
        List<LorrinoResponse> out = new ArrayList<>();
        for (LorrinoResponse r : responses) {
            if (r.getType() == type) {
                out.add(r);
            }
        }
        return out;
    }

    private LorrinoResponse first(LorrinoResponseType type) {
        List<LorrinoResponse> all = responses(type);
        // null when none arrived, so calling a getter on the result then throws
        // NullPointerException.
        return all.isEmpty() ? null : all.get(0);
    }

    private List<String> descriptions(LorrinoResponseType type) {
        List<String> out = new ArrayList<>();
        for (LorrinoResponse r : responses(type)) {
            out.add(r.getDescription());
        }
        return out;
    }

    private List<Object> data(LorrinoResponseType type) {
        List<Object> out = new ArrayList<>();
        for (LorrinoResponse r : responses(type)) {
            out.add(r.getAdditionalData());
        }
        return out;
    }
}
