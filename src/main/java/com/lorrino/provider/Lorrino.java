/*
 * Runs one onboarding session for the host app against a REST backend. It shows server-defined
 * moments ("app triggers") and experiences as dialogs, and reports every outcome to registered
 * Observers as LorrinoResponse objects. getInstance creates or rebinds the singleton,
 * setSessionParams records cases, dynamic objects and moments in DataStorage, and ready() picks
 * which first experience to request and starts the sync. The sync callback marks the session LIVE,
 * uploads queued definitions, then shows the OnBoarding trigger online or from bundled JSON assets
 * and issues a subsync. Public methods and Retrofit callbacks share sessionState, synced, the
 * current-moment fields and two deferral flags, so the call order is getInstance,
 * setSessionParams, then ready().
 */
package com.lorrino.provider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.lorrino.model.DataStorage;
import com.lorrino.model.LorrinoAction;
import com.lorrino.model.LorrinoDObjType;
import com.lorrino.model.LorrinoDynamicObject;
import com.lorrino.model.LorrinoMoment;
import com.lorrino.model.LorrinoMomentType;
import com.lorrino.model.LorrinoSessionParams;
import com.lorrino.network.LorrinoApiService;
import com.lorrino.network.RestClient;
import com.lorrino.network.model.request.ActionsBody;
import com.lorrino.network.model.request.CaseBody;
import com.lorrino.network.model.request.DynamicObjectBody;
import com.lorrino.network.model.request.EventBody;
import com.lorrino.network.model.request.GetExperienceBody;
import com.lorrino.network.model.request.GetFAQBody;
import com.lorrino.network.model.request.MomentsBody;
import com.lorrino.network.model.request.ShareUserInfoBody;
import com.lorrino.network.model.request.SubsyncBody;
import com.lorrino.network.model.request.UserInfoBody;
import com.lorrino.network.model.request.VisitBody;
import com.lorrino.network.model.request.VisitExpBody;
import com.lorrino.network.model.response.Cn;
import com.lorrino.network.model.response.DataInfo;
import com.lorrino.network.model.response.DefineMomentsResponse;
import com.lorrino.network.model.response.GetExperienceResponse;
import com.lorrino.network.model.response.GetFAQResponse;
import com.lorrino.network.model.response.KnownImages;
import com.lorrino.network.model.response.Moment;
import com.lorrino.network.model.response.ServerKnownUserImages;
import com.lorrino.network.model.response.SubObject;
import com.lorrino.network.model.response.SyncRequestResponse;
import com.lorrino.provider.callback.DismissBlock;
import com.lorrino.provider.callback.LorrinoResponse;
import com.lorrino.provider.callback.LorrinoResponseType;
import com.lorrino.utils.Utils;
import com.lorrino.view.FAQUtils;
import com.lorrino.view.MomentUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A High-level entry class of the Onboarding Experience, wraps low-level entities
 */

public class Lorrino extends Observable {

    private static final String TAG = Lorrino.class.getSimpleName();

    /**
     * Global switch for the Log.d calls guarded by it; unguarded Log.d and all Log.e calls run
     * regardless of its value.
     */
    public static boolean DEBUG_LOG = false;
    /**
     * Built lazily by getInstance with double-checked locking; volatile so the unsynchronized null
     * check never sees a partly built object. It holds the current Activity, hence the lint
     * suppression.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile Lorrino instance;
    /**
     * Read once in the constructor, before any saveOldVersion call in this class. doCheckAfterInit
     * compares it with the current version name, and it is sent in the sync, experience, FAQ and
     * visit bodies.
     */
    @Nullable
    private final String appOldVersion;
    /**
     * Set true by syncCallback on the first error-free sync response and not cleared by
     * restartSession. defineCase refuses once it is set, while the index, value, visit, goal and
     * snapshot calls need it set.
     */
    private boolean synced = false;
    /**
     * True while the first-experience request from doCheckAfterInit is outstanding. While it is
     * set, a finished or failed sync records a pending OnBoarding instead of showing it, so the
     * two dialogs do not race.
     */
    private boolean needToWaitForGetFirstExperienceResponse = false;
    /**
     * Records that the sync ended while the first experience was still awaited;
     * showOnLaunchAfterGetFirstExperienceResponseIfNeeded consumes it and clears it.
     */
    private boolean needToShowOnLaunchAfterGetFirstExperienceResponse = false;
    /**
     * Copied from the session settings and forced to true by showOnLaunchOnTimeout. While set, the
     * send*ToServer uploads are skipped, showAppTrigger reads asset files instead of the stored
     * sync response, and getIndexForCase defaults to state 0.
     */
    private boolean isOfflineMode = false;
    /**
     * When true the definition uploads after sync are skipped; its negation is sent as a string in
     * the sync body.
     */
    private boolean inProduction;
    /**
     * Moves PRESYNC → SYNC_IN_PROGRESS in startSession, then to LIVE or FAILED in syncCallback;
     * restartSession returns it to PRESYNC. Configuration calls require PRESYNC, and most
     * reporting calls require LIVE.
     */
    @NonNull
    private LorrinoSessionState sessionState = LorrinoSessionState.PRESYNC;
    @NonNull
    private String apiKey;
    /**
     * Replaced by updateActivity when getInstance receives a different Activity; used for rotation
     * checks, assets, intents and dialog creation.
     */
    @NonNull
    private Activity activity;
    /**
     * Monitor shared by the send loops that iterate casesQueue and dObjectsQueue and the callbacks
     * that remove entries from them.
     */
    @NonNull
    private final Object lock = new Object();
    /**
     * restartSession nulls this after cleanup, which is why nearly every method calls
     * initDataStorageIfNeeded before dereferencing it.
     */
    @Nullable
    private DataStorage dataStorage;
    /**
     * Built once by initRestClientIfNeeded; the timeouts, offline flag and HTTPS flag it was given
     * are not revisited if those settings change later.
     */
    @Nullable
    private RestClient restClient;
    @Nullable
    private LorrinoSessionParams sessionParams;
    /**
     * Snapshot of stored dynamic objects taken at upload time; defineDynamicObjectCallback removes
     * entries by name once the server accepts them.
     */
    @Nullable
    private Map<String, LorrinoDynamicObject> dObjectsQueue;
    /**
     * Snapshot of stored actions taken at upload time and sent as one batch.
     */
    @Nullable
    private List<LorrinoAction> actionsQueue;
    /**
     * In-memory list filled by addActions; passed to every MomentUtils and to the get-experience
     * request bodies.
     */
    @Nullable
    private List<LorrinoAction> actions;
    @Nullable
    private List<LorrinoMoment> momentsQueue;
    /**
     * Snapshot of stored cases (name → number of states) taken at upload time; defineCaseCallback
     * removes entries by name.
     */
    @Nullable
    private Map<String, Integer> casesQueue;
    @Nullable
    private String userEmail;
    /**
     * The moment being displayed or set up. momentDismissListener and imageLoadingErrorListener
     * clear it, and showAppTrigger and showExperience assign it.
     */
    @Nullable
    private Moment currentMomentInProgress;
    /**
     * Dialog controller for the current moment; non-null means a moment is in progress, and
     * showMomentFromAction uses that to decide whether to dismiss first.
     */
    @Nullable
    private MomentUtils currentMomentUtils;
    /**
     * Set by appTriggerShowListener the first time any app trigger dialog shows; showOnLaunch and
     * showOnLaunchOnTimeout return early once it is set.
     */
    private boolean isOnLaunchShownOnce = false;
    /**
     * Set after showExperience starts a dialog; doCheckAfterInit then neither handles support
     * links nor requests another first experience on later ready() calls.
     */
    private boolean isExperienceShown = false;
    /**
     * Count of FAQ entries whose experience is still awaited. It is set to the entry count in
     * getFAQCallback and decremented only on successful replies; the dialog opens when it reaches
     * 0.
     */
    private int experiencesForFAQCounter = 0;
    /**
     * Non-null from FAQ creation until faqDismissListener clears it; showFAQ refuses while it is
     * set.
     */
    @Nullable
    private FAQUtils faqUtils;
    /**
     * Taken from restClient before each sync, first-experience or FAQ request; every network call
     * checks it for null and only logs when it is missing.
     */
    @Nullable
    private LorrinoApiService lorrinoApiService;
    /**
     * Moment queued by a LAUNCH_MOMENT action while another moment is in progress;
     * momentDismissListener shows it once that dialog closes.
     */
    @Nullable
    private LorrinoMoment momentOnAction;
    /**
     * Only read when restClient is first constructed, so enableHTTPS has effect only before that.
     */
    private boolean isEnableHttps;

    /**
     * Third-party names mapped to blocks; handed to MomentUtils, and its key set is sent in
     * session attributes and get-experience bodies.
     */
    @Nullable
    private Map<String, LorrinoBlock> thirdPartyAnalytics;
    /**
     * Gson used to parse request bodies back into their body classes inside callbacks and to read
     * offline moment JSON from assets.
     */
    @NonNull
    private final Gson jsonMarshaller = new Gson();

    /**
     * Attached to every moment dialog. On close it clears the moment state so the next moment can
     * be shown, then shows any moment queued by a LAUNCH_MOMENT action.
     */
    @NonNull
    private DialogInterface.OnDismissListener momentDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // If imageLoadingErrorListener already cleared the state, nothing happens here, and a
            // queued momentOnAction was already discarded there.
            if (currentMomentInProgress != null) {

                Log.d(TAG, "App trigger: " + currentMomentInProgress.name + " was closed");

                currentMomentInProgress = null;
                currentMomentUtils = null;


                // The queued moment goes through the public showAppTrigger overload, so it is
                // dropped in landscape. currentMomentUtils was nulled first so the "another moment
                // is showing" check cannot block it, and the queue slot is emptied afterwards
                // either way.
                if (momentOnAction != null) {
                    showAppTrigger(momentOnAction.getName());
                    momentOnAction = null;
                }
            }
        }
    };

    /**
     * Handles both the initial sync from startSession and the subsync from subSync. The first
     * error-free reply, seen while the state is not yet LIVE, brings the session up; the subsync
     * reply then finds LIVE and only reports SESSION_RESTARTED. A reply without a body does
     * nothing.
     */
    private Callback<SyncRequestResponse> syncCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            try {
                if (response.body() != null) {
                    // A server-reported error ends the attempt: the state becomes FAILED and
                    // observers learn OnLaunch was not displayed. Unlike onFailure, this path does
                    // not fall back to the offline OnBoarding.
                    if (response.body().error != null) {
                        sessionState = LorrinoSessionState.FAILED;
                        notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);

                    } else {
                        // The response is stored before anything else because the uploads, index
                        // lookups and showAppTrigger all read the session id and server selections
                        // from storage.
                        synced = true;
                        initDataStorageIfNeeded();
                        dataStorage.saveSyncResponse(response.body());
                        // Each sync reply re-broadcasts the moment name → show map as
                        // APP_TRIGGERS_DEFINED.
                        notifyAboutAppTriggers(response.body());

                        if (sessionState != LorrinoSessionState.LIVE) {

                            // LIVE must be set before the uploads below, since each send method
                            // returns early when the state is anything else.
                            sessionState = LorrinoSessionState.LIVE;

                            SyncRequestResponse syncResponse = dataStorage.retrieveSyncResponse();

                            // These four uploads do nothing in production or offline mode. Cases
                            // and dynamic objects go one request per entry; actions and moments go
                            // in one batch each.
                            sendCasesToServer();
                            sendDynamicObjectsToServer();
                            sendActionsToServer();
                            sendMomentsToServer();

                            // A pending first-experience request takes precedence: OnBoarding is
                            // deferred and later resumed by
                            // showOnLaunchAfterGetFirstExperienceResponseIfNeeded.
                            if (!needToWaitForGetFirstExperienceResponse) {

                                // OnBoarding is shown from the server only when the sync carried
                                // image info (known images with cn and a base URL). Otherwise
                                // showOnLaunchOnTimeout switches to offline mode and uses the
                                // asset JSON.
                                if (syncResponse != null && syncResponse.serverKnownUserImages != null &&
                                        syncResponse.serverKnownUserImages.knownImages != null &&
                                        syncResponse.serverKnownUserImages.knownImages.cn != null &&
                                        syncResponse.serverKnownUserImages.baseURL != null) {

                                    showOnLaunch();

                                } else {

                                    showOnLaunchOnTimeout();
                                }

                            } else {

                                needToShowOnLaunchAfterGetFirstExperienceResponse = true;
                            }

                            notifyObservers(LorrinoResponseType.SESSION_STARTED, "Sync done", null, null);

                            // The subsync reply re-enters this callback; because the state is now
                            // LIVE, it takes the SESSION_RESTARTED branch.
                            subSync();
                        } else {

                            notifyObservers(LorrinoResponseType.SESSION_RESTARTED, "Subsync done, moments are ready for use", null, null);

                        }

                    }
                }

            } catch (Exception e) {
                // Exceptions raised while handling the reply are logged and not rethrown, so
                // observers receive no notification for them.
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // Transport failure, for either sync or subsync: the state becomes FAILED and
        // SESSION_STARTED carries the error. OnBoarding then falls back to offline assets, or is
        // deferred if the first experience is still awaited.
        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {

            sessionState = LorrinoSessionState.FAILED;

            notifyObservers(LorrinoResponseType.SESSION_STARTED, "Sync failure", t.getMessage(), null);

            if (!needToWaitForGetFirstExperienceResponse) {

                showOnLaunchOnTimeout();

            } else {

                needToShowOnLaunchAfterGetFirstExperienceResponse = true;
            }
        }
    };
    /**
     * Reply to one defineCase upload. The case is removed from casesQueue whatever the reply says,
     * and CASE_DEFINE is reported even when the name cannot be recovered (null).
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Callback<SyncRequestResponse> defineCaseCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            try {
                // The callback has no other link to the case it was sent for, so the name is
                // recovered by re-serializing the request body and parsing it as a CaseBody.
                String caseName = getCaseNameFromRequest(call.request().body());

                if (caseName != null && casesQueue != null) {
                    // Takes the same lock as the iteration in sendCasesToServer over this map.
                    synchronized (lock) {
                        casesQueue.remove(caseName);
                    }
                }

                notifyObservers(LorrinoResponseType.CASE_DEFINE, caseName, null, null);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.CASE_DEFINE, "Case define failure", t.getMessage(), null);
        }
    };
    /**
     * Reply to visitCase and stateIndexForCaseWithVisit. It reports CASE_VISIT with the recovered
     * case name, or the server error; a reply without a body is ignored.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Callback<SyncRequestResponse> visitCaseCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            try {

                if (response.body() != null) {
                    if (response.body().error == null) {

                        String caseName = getCaseNameFromRequest(call.request().body());

                        notifyObservers(LorrinoResponseType.CASE_VISIT, caseName, null, null);

                    } else {

                        notifyObservers(LorrinoResponseType.CASE_VISIT, "Case visit failure", response.body().error, null);

                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.CASE_VISIT, "Case visit failure", t.getMessage(), null);
        }
    };
    /**
     * Reply to dynamic-object visits, which go through the visitCase endpoint. The name is
     * recovered with getCaseNameFromRequest, the same parse used for case visits.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Callback<SyncRequestResponse> visitDynamicObjectCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            try {

                if (response.body() != null) {
                    if (response.body().error == null) {

                        String dObjName = getCaseNameFromRequest(call.request().body());

                        notifyObservers(LorrinoResponseType.DYNAMIC_OBJECT_VISIT, dObjName, null, null);

                    } else {

                        notifyObservers(LorrinoResponseType.DYNAMIC_OBJECT_VISIT, "Dynamic object visit failure", response.body().error, null);

                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.DYNAMIC_OBJECT_VISIT, "Dynamic object visit failure", t.getMessage(), null);

        }
    };
    /**
     * Reply to the visit sent when showAppTrigger displays a moment online. The returned sync data
     * is stored and re-broadcast, and the visited name "moment^version" is reported without its
     * version, e.g. "OnBoarding^2" → "OnBoarding".
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Callback<SyncRequestResponse> visitAppTriggerCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            try {

                if (response.body() != null) {
                    if (response.body().error == null) {

                        initDataStorageIfNeeded();
                        dataStorage.saveSyncResponse(response.body());
                        notifyAboutAppTriggers(response.body());

                        String caseName = getCaseNameFromRequest(call.request().body());
                        // A recovered name without "^" produces no APP_TRIGGER_DISPLAYED
                        // notification.
                        if (caseName != null && caseName.contains("^")) {
                            String[] splitted = caseName.split("\\^");
                            notifyObservers(LorrinoResponseType.APP_TRIGGER_DISPLAYED, splitted[0], null, null);
                        }

                    } else {

                        notifyObservers(LorrinoResponseType.APP_TRIGGER_DISPLAYED, "App trigger visit failure", response.body().error, null);

                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.APP_TRIGGER_DISPLAYED, "App trigger visit failure", t.getMessage(), null);

        }
    };
    /**
     * Shared by goalReached and goalReachedForAppTrigger; both send a VisitBody, so the name is
     * parsed back the same way.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Callback<SyncRequestResponse> goalReachedCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            try {

                if (response.body() != null) {
                    if (response.body().error == null) {

                        String caseName = getCaseNameFromRequest(call.request().body());

                        notifyObservers(LorrinoResponseType.GOAL_REACH, caseName, null, null);

                    } else {

                        notifyObservers(LorrinoResponseType.GOAL_REACH, "Goal reach failure", response.body().error, null);

                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.GOAL_REACH, "Goal reach failure", t.getMessage(), null);
        }
    };
    /**
     * Reply to one dynamic-object upload. Unlike defineCaseCallback, the entry leaves
     * dObjectsQueue only when the server reports no error.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Callback<SyncRequestResponse> defineDynamicObjectCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            try {

                if (response.body() != null) {
                    if (response.body().error == null) {

                        // The request was a DynamicObjectBody, so it is parsed back with the
                        // matching helper instead of the case-name one.
                        String dObjName = getDObjNameFromRequest(call.request().body());

                        if (dObjName != null && dObjectsQueue != null) {
                            // Same lock as the iteration in sendDynamicObjectsToServer.
                            synchronized (lock) {
                                dObjectsQueue.remove(dObjName);
                            }
                        }

                        notifyObservers(LorrinoResponseType.DYNAMIC_OBJECT_DEFINE, dObjName, null, null);

                    } else {

                        notifyObservers(LorrinoResponseType.DYNAMIC_OBJECT_DEFINE, "Dynamic object define failure", response.body().error, null);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.DYNAMIC_OBJECT_DEFINE, "Dynamic object define failure", t.getMessage(), null);
        }
    };

    /**
     * Reply to the batched actions upload; success carries no description because the batch has no
     * single name.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Callback<DefineMomentsResponse> defineActionCallback = new Callback<DefineMomentsResponse>() {
        @Override
        public void onResponse(Call<DefineMomentsResponse> call, Response<DefineMomentsResponse> response) {
            try {
                if (response.body() != null) {
                    if (response.body().error == null) {

                        notifyObservers(LorrinoResponseType.ACTION_DEFINE, null, null, null);

                    } else {

                        notifyObservers(LorrinoResponseType.ACTION_DEFINE, "Actions define failure", response.body().error, null);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(Call<DefineMomentsResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.ACTION_DEFINE, "Actions define failure", t.getMessage(), null);
        }
    };
    /**
     * Reply to the batched moments upload; it reports the outcome the same way as
     * defineActionCallback.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Callback<DefineMomentsResponse> defineMomentCallback = new Callback<DefineMomentsResponse>() {
        @Override
        public void onResponse(Call<DefineMomentsResponse> call, Response<DefineMomentsResponse> response) {
            try {
                if (response.body() != null) {
                    if (response.body().error == null) {

                        notifyObservers(LorrinoResponseType.MOMENT_DEFINE, null, null, null);

                    } else {

                        notifyObservers(LorrinoResponseType.MOMENT_DEFINE, "Moments define failure", response.body().error, null);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(Call<DefineMomentsResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.MOMENT_DEFINE, "Moments define failure", t.getMessage(), null);
        }
    };

    /**
     * Reply to the multipart snapshot upload from takeSnapShot.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Callback<SyncRequestResponse> takeSnaphotCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            try {
                if (response.body() != null) {
                    if (response.body().error == null) {

                        notifyObservers(LorrinoResponseType.TAKE_SNAPHOT, null, null, null);

                    } else {
                        notifyObservers(LorrinoResponseType.TAKE_SNAPHOT, "Take snapshot failure", response.body().error, null);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.TAKE_SNAPHOT, "Take snapshot failure", t.getMessage(), null);
        }
    };
    /**
     * Reply to eventWithAttributes. On success the returned sync data is stored and re-broadcast
     * before the event name is recovered from the request JSON as an EventBody.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Callback<SyncRequestResponse> eventCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            try {
                if (response.body() != null) {
                    if (response.body().error == null) {

                        okio.Buffer buffer = new okio.Buffer();
                        // Any failure in this inner block, including the storage update, skips the
                        // EVENT notification and logs only a fixed message.
                        try {

                            initDataStorageIfNeeded();
                            dataStorage.saveSyncResponse(response.body());
                            notifyAboutAppTriggers(response.body());

                            call.request().body().writeTo(buffer);
                            String str = buffer.readUtf8();
                            EventBody eventBody = jsonMarshaller.fromJson(str, EventBody.class);

                            notifyObservers(LorrinoResponseType.EVENT, eventBody.getEventName(), null, null);

                        } catch (Exception e) {
                            Log.e(TAG, "Cannot get event name from request");
                        }


                    } else {

                        notifyObservers(LorrinoResponseType.EVENT, "Event failure", response.body().error, null);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.EVENT, "Event failure", t.getMessage(), null);
        }
    };

    /**
     * Reply to shareUserInfo; like the event reply it carries fresh sync data, which is stored and
     * re-broadcast before SHARE_USER_INFO.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Callback<SyncRequestResponse> shareUserInfoCallback = new Callback<SyncRequestResponse>() {
        @Override
        public void onResponse(Call<SyncRequestResponse> call, Response<SyncRequestResponse> response) {
            try {
                if (response.body() != null) {
                    if (response.body().error == null) {

                        initDataStorageIfNeeded();
                        dataStorage.saveSyncResponse(response.body());
                        notifyAboutAppTriggers(response.body());

                        notifyObservers(LorrinoResponseType.SHARE_USER_INFO, null, null, null);

                    } else {

                        notifyObservers(LorrinoResponseType.SHARE_USER_INFO, "Share user info failure", response.body().error, null);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(Call<SyncRequestResponse> call, Throwable t) {
            notifyObservers(LorrinoResponseType.SHARE_USER_INFO, "Share user info failure", t.getMessage(), null);
        }
    };

    /**
     * Reply to visitExp. Any HTTP response, whatever its status, counts as success; only a
     * transport failure is reported as an error.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Callback<Object> visitExpCallback = new Callback<Object>() {
        @Override
        public void onResponse(Call<Object> call, Response<Object> response) {

            notifyObservers(LorrinoResponseType.EXPERIENCE_VISIT, null, null, null);
        }

        @Override
        public void onFailure(Call<Object> call, Throwable throwable) {

            notifyObservers(LorrinoResponseType.EXPERIENCE_VISIT, "Experience visit failure", throwable.getMessage(), null);
        }
    };

    /**
     * Reply to the first-experience request from doCheckAfterInit. Success means both e and eTitle
     * are null: the type and experience are stored and shown. If showing fails, the Runnable
     * resumes the deferred OnBoarding; every other outcome resumes it at once.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private Callback<GetExperienceResponse> getExperienceCallback = new Callback<GetExperienceResponse>() {
        @Override
        public void onResponse(Call<GetExperienceResponse> call, Response<GetExperienceResponse> response) {
            try {
                if (response != null && response.body() != null) {
                    GetExperienceResponse resp = response.body();
                    if (resp.e == null && resp.eTitle == null) {
                        initDataStorageIfNeeded();
                        dataStorage.setExpType(resp.et);
                        dataStorage.setExperience(resp);
                        // When the experience does show, the deferred OnBoarding is not resumed
                        // here; only the failure Runnable or imageLoadingErrorListener resumes it.
                        showExperience(resp, new Runnable() {
                            @Override
                            public void run() {
                                showOnLaunchAfterGetFirstExperienceResponseIfNeeded();
                            }
                        });

                    } else {

                        showOnLaunchAfterGetFirstExperienceResponseIfNeeded();
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(Call<GetExperienceResponse> call, Throwable throwable) {
            showOnLaunchAfterGetFirstExperienceResponseIfNeeded();
        }
    };

    /**
     * Reply to showFAQ. It stores the FAQ, sets the pending counter to the entry count, then
     * requests each entry's experience by its code. The dialog itself opens in
     * getExperienceForFAQCallback.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private Callback<GetFAQResponse> getFAQCallback = new Callback<GetFAQResponse>() {
        @Override
        public void onResponse(Call<GetFAQResponse> call, Response<GetFAQResponse> response) {
            try {
                if (response != null && response.body() != null) {

                    notifyObservers(LorrinoResponseType.GET_FAQ, "Get FAQ success", null, null);

                    GetFAQResponse resp = response.body();
                    initDataStorageIfNeeded();
                    dataStorage.setFAQResponse(resp);

                    if (resp.data != null) {
                        // The counter is set to the full list size before any request goes out, so
                        // each successful experience reply counts down toward zero.
                        experiencesForFAQCounter = resp.data.size();
                        for (DataInfo di : resp.data) {
                            if (di != null) {
                                // Each entry's code is sent as the experience id, with -1 as the
                                // type, exactly like the first-experience request.
                                getExperienceForFAQ(new UserInfoProvider(activity), di.code, -1);
                            }
                        }
                    }
                } else {

                    notifyObservers(LorrinoResponseType.GET_FAQ, "Get FAQ failure", "Failed to get FAQ - please checkyour code", null);

                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(Call<GetFAQResponse> call, Throwable throwable) {
            notifyObservers(LorrinoResponseType.GET_FAQ, "Get FAQ failure", throwable.getMessage(), null);
        }
    };

    /**
     * Collects FAQ experiences one reply at a time. For example, with 3 FAQ entries the counter
     * goes 3 → 2 → 1 → 0, and only the third successful reply builds and shows the dialog. A reply
     * carrying an error reports SHOW_FAQ false and leaves the counter unchanged.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private Callback<GetExperienceResponse> getExperienceForFAQCallback = new Callback<GetExperienceResponse>() {
        @Override
        public void onResponse(Call<GetExperienceResponse> call, Response<GetExperienceResponse> response) {
            try {
                if (response != null && response.body() != null) {
                    GetExperienceResponse resp = response.body();
                    if (resp.e == null && resp.eTitle == null) {

                        experiencesForFAQCounter--;

                        initDataStorageIfNeeded();
                        dataStorage.addExperienceForFAQ(resp);

                        initRestClientIfNeeded();

                        if (experiencesForFAQCounter == 0 && dataStorage.getFAQResponse() != null && dataStorage.getExperiencesForFAQ() != null) {

                            // The FAQ dialog is portrait-only; in landscape observers get SHOW_FAQ
                            // false and the collected experiences stay in storage.
                            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                            if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {
                                Log.e(TAG, "showFAQ failed: device is in landscape mode.");

                                notifyObservers(LorrinoResponseType.SHOW_FAQ, null, null, false);
                            } else {

                                // faqDismissListener clears faqUtils when the dialog closes, which
                                // lets showFAQ be used again.
                                faqUtils = new FAQUtils(activity, dataStorage.getFAQResponse(), dataStorage.getExperiencesForFAQ(), restClient, faqDismissListener, imageLoadingErrorListener);
                                faqUtils.addObserver(faqUtilsObserver);
                                faqUtils.showFAQ();

                            }
                        }


                    } else {

                        notifyObservers(LorrinoResponseType.SHOW_FAQ, "Show FAQ failure", "Show FAQ failed", false);

                    }

                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(Call<GetExperienceResponse> call, Throwable throwable) {
            Log.e(TAG, "Get experience for FAQ failure");

            notifyObservers(LorrinoResponseType.SHOW_FAQ, "Show FAQ failure", throwable.getMessage(), false);

        }
    };
    /**
     * Maps actions from app-trigger dialogs onto SDK calls. RETURN_CONTEXT is forwarded to
     * observers, CALL_GOAL_REACHED reports a goal for that moment, EVENT sends an event, and
     * LAUNCH_MOMENT switches moments. Empty names are skipped.
     */
    @NonNull
    private Observer momentUtilsObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {

            // Only LorrinoResponse objects sent by a MomentUtils are handled; anything else is
            // ignored.
            if (data == null || !(observable instanceof MomentUtils) || !(data instanceof LorrinoResponse)) {
                return;
            }

            LorrinoResponse response = (LorrinoResponse) data;

            switch (response.getType()) {
                case RETURN_CONTEXT:
                    notifyObservers(LorrinoResponseType.RETURN_CONTEXT, "Return moment context", null, response.getAdditionalData());
                    break;

                case CALL_GOAL_REACHED:

                    // The additional data is cast to String; any other type throws
                    // ClassCastException out of update().
                    String momentName = (String) response.getAdditionalData();

                    if (!TextUtils.isEmpty(momentName)) {
                        goalReachedForAppTrigger(momentName);
                    } else {
                        if (DEBUG_LOG) {
                            Log.d(TAG, "momentName is empty");
                        }
                    }

                    break;

                case EVENT:

                    String eventName = (String) response.getAdditionalData();

                    if (!TextUtils.isEmpty(eventName)) {
                        event(eventName);
                    } else {
                        if (DEBUG_LOG) {
                            Log.d(TAG, "eventName is empty");
                        }
                    }

                    break;

                case LAUNCH_MOMENT:

                    String momentToLaunchName = (String) response.getAdditionalData();

                    if (!TextUtils.isEmpty(momentToLaunchName)) {
                        // showMomentFromAction dismisses the moment in progress and queues the
                        // named one for momentDismissListener.
                        showMomentFromAction(momentToLaunchName);
                    } else {
                        if (DEBUG_LOG) {
                            Log.d(TAG, "momentToLaunchName is empty");
                        }
                    }

                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Attached to experience dialogs in showExperience. Its switch names no response type, so
     * responses from those dialogs are not turned into goals, events or launches.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private Observer momentUtilsExpObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {

            if (data == null || !(observable instanceof MomentUtils) || !(data instanceof LorrinoResponse)) {
                return;
            }

            LorrinoResponse response = (LorrinoResponse) data;

            switch (response.getType()) {


                default:
                    break;
            }


        }
    };
    /**
     * Same mapping as momentUtilsObserver for FAQ dialogs, without RETURN_CONTEXT. It adds
     * SHOW_FAQ, which reports to observers that the FAQ dialog appeared.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private Observer faqUtilsObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {

            if (data == null || !(observable instanceof FAQUtils) || !(data instanceof LorrinoResponse)) {
                return;
            }

            LorrinoResponse response = (LorrinoResponse) data;

            switch (response.getType()) {
                case CALL_GOAL_REACHED:


                    String momentName = (String) response.getAdditionalData();

                    if (!TextUtils.isEmpty(momentName)) {
                        goalReachedForAppTrigger(momentName);
                    } else {
                        if (DEBUG_LOG) {
                            Log.d(TAG, "momentName is empty");
                        }
                    }

                    break;

                case EVENT:


                    String eventName = (String) response.getAdditionalData();

                    if (!TextUtils.isEmpty(eventName)) {
                        event(eventName);
                    } else {
                        if (DEBUG_LOG) {
                            Log.d(TAG, "eventName is empty");
                        }
                    }

                    break;

                case LAUNCH_MOMENT:


                    String momentToLaunchName = (String) response.getAdditionalData();

                    if (!TextUtils.isEmpty(momentToLaunchName)) {
                        showMomentFromAction(momentToLaunchName);
                    } else {
                        if (DEBUG_LOG) {
                            Log.d(TAG, "momentToLaunchName is empty");
                        }
                    }

                    break;

                case SHOW_FAQ:

                    notifyObservers(LorrinoResponseType.SHOW_FAQ, "FAQ dialog was shown", null, true);

                    break;

                default:
                    break;
            }

        }
    };
    /**
     * Attached to every app-trigger dialog, not only OnBoarding. Whichever trigger shows first
     * sets the flag and sends ON_LAUNCH_DISPLAYED true; later shows send nothing.
     */
    @NonNull
    private DialogInterface.OnShowListener appTriggerShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {

            if (!isOnLaunchShownOnce) {
                isOnLaunchShownOnce = true;
                notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, true);
            }
        }
    };
    /**
     * Called when a moment's images fail to load. It cancels and clears the current moment like a
     * dismissal, but drops any queued momentOnAction instead of showing it.
     */
    @NonNull
    private MomentUtils.OnImageLoadingErrorListener imageLoadingErrorListener = new MomentUtils.OnImageLoadingErrorListener() {
        @Override
        public void onImageLoadingError() {
            if (DEBUG_LOG) {
                Log.d(TAG, "onImageLoadingError()");
            }

            if (currentMomentUtils != null) {

                currentMomentUtils.setCancelled(true);
                currentMomentUtils = null;

                if (currentMomentInProgress != null) {

                    Log.d(TAG, "App trigger: " + currentMomentInProgress.name + " was closed");

                    currentMomentInProgress = null;

                    if (momentOnAction != null) {
                        momentOnAction = null;
                    }
                }
            }

            // This clears the first-experience wait flag, so an image failure in the first
            // experience still lets a deferred OnBoarding appear.
            showOnLaunchAfterGetFirstExperienceResponseIfNeeded();
        }
    };
    /**
     * Experience dialogs send ON_LAUNCH_DISPLAYED true on every show and leave isOnLaunchShownOnce
     * untouched, so OnBoarding can still appear afterwards.
     */
    @NonNull
    private DialogInterface.OnShowListener expShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {

            notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, true);

        }
    };
    /**
     * Clears faqUtils so showFAQ accepts a new request.
     */
    @NonNull
    private DialogInterface.OnDismissListener faqDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (faqUtils != null) {

                Log.d(TAG, "FAQ was closed");

                faqUtils = null;
            }
        }
    };

    /**
     * Only getInstance calls this. The first observer is registered here, and later getInstance
     * calls never add theirs. The old app version is captured before any request body is built.
     */
    private Lorrino(@NonNull Activity activity, @NonNull String apiKey, @NonNull Observer observer) {
        this.activity = activity;
        this.apiKey = apiKey;
        this.addObserver(observer);
        this.dataStorage = DataStorage.getInstance(activity);

        // Permission checking is delegated to Utils with the Activity.
        Utils.checkPermissions(activity);

        appOldVersion = new UserInfoProvider(activity).getOldAppVersion();
    }

    /**
     * Fixed SDK version string sent in every sync, visit, experience and FAQ body built in this
     * class.
     */
    private String getLorrinoVersion() {
        return "2.1.1";
    }

    /**
     * Enable HTTPS for the rest client. Must be called before the session starts.
     */
    public void enableHTTPS() {

        // Requires PRESYNC. HTTPS also takes effect only if restClient has not been built yet, and
        // ready() builds it through the first-experience request, so call this before ready().
        if (sessionState != LorrinoSessionState.PRESYNC) {
            Log.e(TAG, "enableHTTPS failed: session is already live");
            return;
        }

        // Below API 21 the request is refused and the client stays on its default scheme.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Log.e(TAG, "enableHTTPS failed: your SDK version is lower than LOLLIPOP");
            return;
        }

        isEnableHttps = true;

    }


    /**
     * Checks which experience to request and starts the session, or shows the OnBoarding
     * from offline when there is no connection or offline mode is on.
     */
    public void ready() {

        if (instance == null) {
            Log.e(TAG, "Please call getInstance() first");
            return;
        }

        // isFirstLaunch is read before the offline check so the value is taken on every call, even
        // when the method returns early.
        UserInfoProvider uip = new UserInfoProvider(activity);
        boolean firstLaunch = uip.isFirstLaunch();


        // With offline mode or no connection, no experience is requested and no sync starts; the
        // state stays PRESYNC and OnBoarding comes from the asset JSON.
        if (isOfflineMode || !Utils.hasInternetConnection(activity)) {
            showOnLaunchOnTimeout();
            return;
        }

        // ready() can run several times (setNewIntent, Activity change). Only the first call can
        // sync, because startSession refuses when the state is not PRESYNC; later calls still
        // handle support links and first-experience checks.
        doCheckAfterInit(uip, firstLaunch);

        initRestClientIfNeeded();

        // Runs after the experience request and sync call have been enqueued.
        restClient.fetchImageToCreateConnection();

    }


    /**
     * Get an instance of Lorrino
     *
     * @param activity the Context
     * @return An instance of Lorrino
     */
    @NonNull
    public static Lorrino getInstance(@NonNull Activity activity, @NonNull String apiKey, @NonNull Observer observer) {

        // Explicit null checks guard against callers that ignore @NonNull.
        if (activity == null)
            throw new IllegalArgumentException("activity must be not null");
        if (apiKey == null)
            throw new IllegalArgumentException("apiKey must be not null");
        if (observer == null)
            throw new IllegalArgumentException("observer must be not null");

        // A later call with another Activity rebinds the instance and reruns ready(). Its apiKey
        // and observer arguments are ignored; use setApiKey or addObserver for those.
        if (instance == null) {
            synchronized (Lorrino.class) {
                if (instance == null)
                    instance = new Lorrino(activity, apiKey, observer);
            }
        } else if (!activity.equals(instance.activity)) {
            instance.updateActivity(activity);
        }
        return instance;
    }

    /**
     * Static hook that dismisses the singleton's moment and FAQ dialogs if any are open; it does
     * nothing before the first getInstance.
     */
    static void dismissDialogsIfNeeded() {

        if (instance !=  null){
            MomentUtils momentUtils = instance.currentMomentUtils;
            if (momentUtils != null){
                momentUtils.dismissMoment();
            }

            FAQUtils faqUtils = instance.faqUtils;
            if (faqUtils != null){
                faqUtils.dismissFAQ();
            }
        }

    }

    /**
     * Swaps the Activity and reruns ready(); after a completed sync this can only handle a support
     * link or a first experience, not start another session.
     */
    private void updateActivity(@NonNull Activity newActivity) {
        this.activity = newActivity;
        ready();
    }

    /**
     * Sets the new intent on the activity and runs ready() again, so a support link in it is handled.
     *
     * @param newIntent the new intent of the activity
     */
    public void setNewIntent(Intent newIntent) {

        // The intent must be set on the Activity before ready() because doCheckAfterInit reads
        // activity.getIntent().
        if (activity != null) {
            activity.setIntent(newIntent);
            ready();
        } else {
            Log.e(TAG, "setNewIntent failed: activity instance is null. \nPlease call getInstance() first");
        }

    }

    /**
     * Chooses the first experience type and then starts the session. A support link with query
     * parameter "c" selects type 3 and stores the codes; a first launch selects 1; an unchanged
     * version or an already shown experience requests nothing; anything else selects 4. For
     * example, old version "1.2", current "1.3", not first launch → 4.
     */
    private void doCheckAfterInit(UserInfoProvider uip, boolean firstLaunch) {

        initDataStorageIfNeeded();

        boolean needToCallGetFirstExperience = true;
        String expID = null;

        Intent intent = activity.getIntent();

        // Support links and first-launch onboarding are skipped once an experience has been shown
        // in this process.
        if (intent.getData() != null && intent.getData().getQueryParameter("c") != null && !isExperienceShown) {

            if (DEBUG_LOG) {
                Log.d(TAG, "SUPPORT LINK");
            }

            expID = intent.getData().getQueryParameter("c");
            String typeCode = intent.getData().getQueryParameter("o");

            // The link data is removed from the intent so a later ready() does not handle the same
            // link again.
            intent.setData(null);

            dataStorage.setExpCode(expID);
            dataStorage.setExpTypeCode(typeCode);
            dataStorage.setExpType(3);

        } else if (firstLaunch && !isExperienceShown) {

            if (DEBUG_LOG) {
                Log.d(TAG, "DYNAMIC ONBOARDING");
            }

            dataStorage.setExpType(1);

        } else if ((!TextUtils.isEmpty(appOldVersion) && uip.getVersionName() != null && uip.getVersionName().equals(appOldVersion))
                ||
                isExperienceShown) {

            needToCallGetFirstExperience = false;

        } else {

            if (DEBUG_LOG) {
                Log.d(TAG, "WHAT'S NEW");
            }
            {
                dataStorage.setExpType(4);
            }
        }

        // The chosen type is only stored in dataStorage, where visitExp reads it;
        // getFirstExperience always sends -1. The wait flag is set before startSession so
        // syncCallback knows to defer OnBoarding.
        if (needToCallGetFirstExperience) {
            getFirstExperience(uip, expID, -1, firstLaunch);
            needToWaitForGetFirstExperienceResponse = true;
        }

        // The sync starts whether or not an experience was requested.
        startSession();
    }


    private void initDataStorageIfNeeded() {

        if (dataStorage == null) {
            dataStorage = DataStorage.getInstance(activity);
        }
    }

    /**
     * Timeouts come from sessionParams if they are set when the client is first built, otherwise
     * from RestClient defaults. The offline and HTTPS flags are fixed at that moment too.
     */
    private void initRestClientIfNeeded() {
        if (restClient == null) {

            restClient = new RestClient(apiKey, sessionParams == null ? RestClient.DEFAULT_CONNECTION_TIMEOUT : sessionParams.getSettings().getConnectionTimeout(), sessionParams == null ? RestClient.DEFAULT_IMAGE_TIMEOUT : sessionParams.getSettings().getImageDownloadTimeout(), isOfflineMode, activity, isEnableHttps);

        }
    }


    /**
     * Only affects bodies built later; an existing restClient keeps the key it was constructed
     * with.
     */
    public void setApiKey(@NonNull String apiKey) {
        if (apiKey == null) {

            Log.e(TAG, "apiKey must be not null");
            return;
        }

        this.apiKey = apiKey;
    }

    /**
     * The checks run in order and any failure logs and leaves the state unchanged. Missing session
     * params only log at debug level, so setSessionParams must come before ready().
     */
    private synchronized void startSession() {

        String appName = Utils.getAppName(activity);

        if (TextUtils.isEmpty(apiKey)) {

            Log.e(TAG, "startSession failed: apiKey cannot be empty. Use Lorrino#setApiKey(String) method.");
            return;

        } else if (TextUtils.isEmpty(appName)) {

            Log.e(TAG, "startSession failed: appName cannot be empty");
            return;

        } else if (countObservers() <= 0) {

            Log.e(TAG, "startSession failed: no observers registered. Use Observable#addObserver()");
            return;

        } else if (sessionState != LorrinoSessionState.PRESYNC) {

            Log.e(TAG, "startSession failed: active session is already in progress");
            return;
        } else if (activity == null) {

            Log.e(TAG, "Activity instance is null. Call getInstance first");
            return;
        } else if (sessionParams == null) {

            Log.d(TAG, "startSession failed: sessionParams are not set");
            return;

        }

        if (dataStorage == null) {
            dataStorage = DataStorage.getInstance(activity);
        }

        initRestClientIfNeeded();

        // Without an API service the sync is not attempted and OnBoarding is shown directly
        // through showOnLaunch.
        lorrinoApiService = restClient.getLorrinoApiService();

        if (lorrinoApiService != null) {

            Call<SyncRequestResponse> call = lorrinoApiService.sync(populateUserInfoBody(appName));

            // SYNC_IN_PROGRESS is set before enqueueing so startSession and restartSession refuse
            // to overlap with the pending sync.
            sessionState = LorrinoSessionState.SYNC_IN_PROGRESS;

            call.enqueue(syncCallback);

        } else {
            Log.d(TAG, "startSession network call cannot be done: Lorrino® is in offline mode. OnBoarding will be shown from offline.");

            showOnLaunch();

        }
    }

    /**
     * Must precede ready(): startSession returns without syncing if this was never called. It also
     * copies the offline and production flags, and registers every case, dynamic object and moment
     * in storage for upload after sync.
     */
    public synchronized void setSessionParams(@NonNull LorrinoSessionParams sessionParams) {

        if (sessionParams == null) {

            Log.e(TAG, "setSessionParams failed: sessionParams cannot be null");
        } else {

            this.sessionParams = sessionParams;

            isOfflineMode = sessionParams.getSettings().isOfflineMode();
            inProduction = sessionParams.getSettings().isInProduction();

            if (dataStorage == null) {
                dataStorage = DataStorage.getInstance(activity);
            }

            if (sessionParams.getData().getCases() != null && !sessionParams.getData().getCases().isEmpty()) {

                Map<String, Integer> casesToDefine = sessionParams.getData().getCases();

                for (String key : casesToDefine.keySet()) {

                    // Stored cases map names to their number of states, e.g. "header" → 3.
                    dataStorage.addCase(key, casesToDefine.get(key));
                }
            }

            if (sessionParams.getData().getDynamicObjects() != null && !sessionParams.getData().getDynamicObjects().isEmpty()) {
                List<LorrinoDynamicObject> dObjects = sessionParams.getData().getDynamicObjects();

                for (LorrinoDynamicObject dObj : dObjects) {
                    // Unlike defineDynamicObject, entries here skip the type, default-value and
                    // duplicate checks.
                    dataStorage.addDynamicObject(dObj.getName(), dObj.getType(), dObj.getDefaultValue());
                }
            }

            List<String> moments = sessionParams.getData().getMoments();

            if (moments != null && !moments.isEmpty()) {
                for (String moment : moments) {
                    if (moment != null) {
                        // Every listed name becomes an in-session moment with version "1" and the
                        // same fixed remaining arguments.
                        LorrinoMoment lorrinoMoment = new LorrinoMoment(moment, "1", false, LorrinoMomentType.IN_SESSION.getValue(),
                                new ArrayList<SubObject>(), "3");
                        dataStorage.addMoment(lorrinoMoment);
                    }
                }
            }

            /* OnBoarding is a default Moment */
            dataStorage.addMoment(new LorrinoMoment("OnBoarding", sessionParams.getSettings().getOnLaunchVersion(), false, LorrinoMomentType.ON_LAUNCH.getValue(),
                    new ArrayList<SubObject>(), "3"));

        }
    }

    /**
     * Clean the local data storage and start a new session.
     * <p>
     * Note: If called during "SYNC_IN_PROGRESS" restartSession will be failed
     */
    public synchronized void restartSession() {

        // Refused only while a sync is in flight; LIVE and FAILED sessions can both restart. The
        // storage is cleaned and dropped, and startSession fetches it again.
        if (sessionState == LorrinoSessionState.SYNC_IN_PROGRESS) {

            Log.e(TAG, "restartSession failed: current session state is SYNC_IN_PROGRESS");
            return;

        } else if (this.apiKey == null) {

            Log.e(TAG, "restartSession failed: API key is null");
            return;
        }

        if (dataStorage != null) {

            // synced stays true across the restart, so defineCase remains refused afterwards.
            dataStorage.cleanup();
            dataStorage = null;
        }

        sessionState = LorrinoSessionState.PRESYNC;

        startSession();
    }

    private synchronized void subSync() {

        // Sends the stored session id; the reply goes to syncCallback, which finds LIVE and
        // reports SESSION_RESTARTED.
        if (countObservers() <= 0) {

            Log.e(TAG, "subSync failed: no observers registered. Use Observable#addObserver()");
            return;
        }

        if (sessionState != LorrinoSessionState.LIVE) {

            Log.e(TAG, "subSync failed: session is not active");
        } else {

            if (lorrinoApiService != null) {

                initDataStorageIfNeeded();

                String sessionId = dataStorage.getSessionId();

                // Without a stored session id no subsync is sent.
                if (!TextUtils.isEmpty(sessionId)) {

                    Call<SyncRequestResponse> call = lorrinoApiService.subSync(new SubsyncBody(sessionId));
                    call.enqueue(syncCallback);

                } else if (DEBUG_LOG) {

                    Log.d(TAG, "sessionId is empty");
                }

            } else {

                Log.d(TAG, "subSync network call cannot be done: Lorrino® is in offline mode");
            }

        }
    }

    /**
     * Get basic info about the device and user for the sync request
     *
     * @return object with the user info.
     */
    @NonNull
    private UserInfoBody populateUserInfoBody(@NonNull String appName) {

        // The sync body mixes device facts with SDK settings, e.g. the negated production flag and
        // the on-launch version, which defaults to "1.0" without params. Session attributes
        // include the third-party names.
        UserInfoProvider uip = new UserInfoProvider(activity);

        UserInfoBody userInfo = new UserInfoBody(
                "Android",
                getLorrinoVersion(),
                uip.getVersionCode(),
                uip.getAppBundleIdentifier(),
                String.valueOf(uip.isInstalledFromGooglePlay(activity.getPackageName())),
                uip.getDeviceLanguage(),
                appName,
                apiKey,
                uip.getVersionName(),
                String.valueOf(uip.getBatteryLevel()),
                String.valueOf(!inProduction),
                uip.getDeviceBrandName(),
                uip.getDeviceModel(),
                String.valueOf(uip.isDeviceRooted()),
                "Android",
                String.valueOf(uip.getFreeInternalStorage()),
                String.valueOf(uip.isHeadphonesPluggedIn()),
                uip.getInstalledAppsList(),
                uip.getNetworkType(),
                sessionParams != null ? sessionParams.getSettings().getOnLaunchVersion() : "1.0",
                String.valueOf(uip.isPowerCableConnected()),

                "yes",

                String.valueOf(uip.getScreenBrightness()), uip.getResolution(),
                getSessionAttributes(),
                "Android",
                uip.getSystemVersion(),
                uip.getTimezone(),
                uip.getTotalStorageSpace(),
                uip.getDeviceId(),
                userEmail,
                appOldVersion
        );
        // saveOldVersion runs only after the body is built; the body carries appOldVersion
        // captured in the constructor either way.
        uip.saveOldVersion();

        return userInfo;
    }

    /**
     * Runs only from syncCallback once LIVE. Each stored case becomes one CaseBody with its state
     * count as a string, e.g. "header" → 3 becomes (sessionId, "header", "3"). defineCaseCallback
     * removes acknowledged entries.
     */
    private void sendCasesToServer() {
        if (!inProduction && !isOfflineMode) {

            if (DEBUG_LOG) {
                Log.d(TAG, "in sendCasesToServer");
            }

            initDataStorageIfNeeded();

            casesQueue = dataStorage.retrieveCases();

            if (casesQueue != null) {
                // The lock is held while the request loop iterates, so callback removals wait
                // until every request is enqueued.
                synchronized (lock) {
                    if (casesQueue != null && !casesQueue.isEmpty()) {

                        for (String key : casesQueue.keySet()) {

                            String sessionId = dataStorage.getSessionId();

                            if (!TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(key)) {

                                if (lorrinoApiService != null) {

                                    CaseBody caseToDefine = new CaseBody(sessionId, key, String.valueOf(casesQueue.get(key)));

                                    // Leaving the session mid-loop aborts the whole loop, not just
                                    // the current case.
                                    if (sessionState != LorrinoSessionState.LIVE) {
                                        Log.e(TAG, "sendCasesToServer failed: active session is not live");

                                        return;
                                    }

                                    Call<SyncRequestResponse> call = lorrinoApiService.defineCase(caseToDefine);
                                    call.enqueue(defineCaseCallback);

                                } else {

                                    if (DEBUG_LOG) {
                                        Log.d(TAG, "lorrinoApiService == null");
                                    }
                                }

                            } else {

                                if (DEBUG_LOG) {
                                    Log.d(TAG, "sessionId or key is empty");
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Same per-entry upload as sendCasesToServer for dynamic objects. Each body carries the name,
     * the type converted to its wire form and the default value.
     */
    private void sendDynamicObjectsToServer() {

        if (!inProduction && !isOfflineMode) {

            if (DEBUG_LOG) {
                Log.d(TAG, "in sendDynamicObjectsToServer");
            }

            initDataStorageIfNeeded();

            dObjectsQueue = dataStorage.retrieveDynamicObjects();

            if (dObjectsQueue != null) {
                synchronized (lock) {
                    if (dObjectsQueue != null && !dObjectsQueue.isEmpty()) {

                        for (String key : dObjectsQueue.keySet()) {

                            // The LIVE check runs before each entry, and a change aborts the rest
                            // of the loop.
                            if (sessionState != LorrinoSessionState.LIVE) {
                                Log.e(TAG, "sendDynamicObjectsToServer failed: active session is not live");

                                return;
                            }

                            String sessionId = dataStorage.getSessionId();

                            if (!TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(key)) {

                                if (lorrinoApiService != null) {

                                    DynamicObjectBody dynamicObjectBody = new DynamicObjectBody(sessionId,
                                            dObjectsQueue.get(key).getName(),
                                            dObjectsQueue.get(key).getType().getLorrinoDObjType(),
                                            dObjectsQueue.get(key).getDefaultValue());

                                    Call<SyncRequestResponse> call = lorrinoApiService.defineDynamicObject(dynamicObjectBody);
                                    call.enqueue(defineDynamicObjectCallback);

                                } else {

                                    if (DEBUG_LOG) {
                                        Log.d(TAG, "lorrinoApiService == null");
                                    }
                                }

                            } else {

                                if (DEBUG_LOG) {
                                    Log.d(TAG, "sessionId or key is empty");
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * All stored actions go in one ActionsBody; defineActionCallback does not remove entries from
     * the queue.
     */
    private void sendActionsToServer() {

        if (!inProduction && !isOfflineMode) {

            if (DEBUG_LOG) {
                Log.d(TAG, "in sendActionsToServer");
            }

            initDataStorageIfNeeded();

            actionsQueue = dataStorage.retrieveActions();

            if (actionsQueue != null) {
                synchronized (lock) {
                    if (actionsQueue != null && !actionsQueue.isEmpty()) {

                        // A single state check guards the batch since only one request is sent.
                        if (sessionState != LorrinoSessionState.LIVE) {
                            Log.e(TAG, "sendDynamicObjectsToServer failed: active session is not live");

                            return;
                        }

                        String sessionId = dataStorage.getSessionId();

                        if (!TextUtils.isEmpty(sessionId)) {

                            if (lorrinoApiService != null) {

                                ActionsBody actionsBody = new ActionsBody(sessionId, actionsQueue);

                                Call<DefineMomentsResponse> call = lorrinoApiService.defineActions(actionsBody);
                                call.enqueue(defineActionCallback);

                            } else {

                                if (DEBUG_LOG) {
                                    Log.d(TAG, "lorrinoApiService == null");
                                }
                            }

                        } else {

                            if (DEBUG_LOG) {
                                Log.d(TAG, "sessionId is empty");
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Batch upload of stored moments, including the OnBoarding moment added by setSessionParams.
     * It also requires session params, although the body does not use them.
     */
    private void sendMomentsToServer() {

        if (!inProduction && !isOfflineMode) {

            if (DEBUG_LOG) {
                Log.d(TAG, "in sendMomentsToServer");
            }

            initDataStorageIfNeeded();

            momentsQueue = dataStorage.retrieveMoments();

            if (momentsQueue != null) {
                synchronized (lock) {
                    if (momentsQueue != null && !momentsQueue.isEmpty()) {

                        if (sessionState != LorrinoSessionState.LIVE) {
                            Log.e(TAG, "sendMomentsToServer failed: active session is not live");

                            return;
                        }

                        if (sessionParams == null) {

                            Log.e(TAG, "Failed to send moments to server: session params are not initialized");
                            return;
                        }

                        String sessionId = dataStorage.getSessionId();

                        if (!TextUtils.isEmpty(sessionId)) {

                            if (lorrinoApiService != null) {

                                Call<DefineMomentsResponse> call = lorrinoApiService.defineMoments(new MomentsBody(sessionId, momentsQueue));
                                call.enqueue(defineMomentCallback);

                            } else {

                                if (DEBUG_LOG) {
                                    Log.d(TAG, "lorrinoApiService == null");
                                }
                            }

                        } else {

                            if (DEBUG_LOG) {
                                Log.d(TAG, "sessionId is empty");
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * * Use before starting the session.
     * <p>
     * Define a case with a few states, known also as A/B/N/+/- testing
     * <p>
     * You should also follow with a call to Lorrino#stateIndexForCaseWithVisit(String)
     *
     * @param caseName       Case Name
     * @param numberOfStates Number of states for the case
     */
    private void defineCase(@NonNull String caseName, int numberOfStates) {

        // Private, so only code in this class can define cases. Names must be non-empty, at least
        // 2 states are required, and the call is refused once synced.
        if (TextUtils.isEmpty(caseName)) {

            Log.e(TAG, "defineCase failed: caseName cannot be empty");
            return;
        } else if (numberOfStates < 2) {

            Log.e(TAG, "defineCase failed: define a case with less than 2 states is pointless");
            return;

        } else if (synced) {

            Log.e(TAG, "defineCase failed: can't define case after starting a session.");
            return;
        }

        if (DEBUG_LOG) {
            Log.d(TAG, "in defineCase with name: " + caseName);
        }

        initDataStorageIfNeeded();

        int currentNumberOfStates = dataStorage.getNumberOfStatesForCase(caseName);

        // && binds before ||, so a case is ignored when a stored count exists and differs, or
        // whenever offline. E.g. stored 3, new 2 → ignored list with 2; offline, every case is
        // ignored and getIndexForCase defaults to 0.
        if (currentNumberOfStates != -1 && currentNumberOfStates != numberOfStates || isOfflineMode) {

            dataStorage.addIgnoredCase(caseName, numberOfStates);
            Log.e(TAG, "defineCase ignore." + caseName + "case redefined with different number of states and will be ignored in this session.");

        }

        // The case is stored with the new count even when it was just added to the ignore list.
        dataStorage.addCase(caseName, numberOfStates);
    }

    /**
     * Use after starting the session.
     * <p>
     * Return the state index that was assigned by Lorrino platform for the current started session.
     * <p>
     * Will generate a VISIT call to the platform
     *
     * @param caseName give the case name, this one index per case per experience.
     * @return State index or -1 if anything wrong happened
     */
    public synchronized int stateIndexForCaseWithVisit(@NonNull String caseName) {

        // Unlike the WithoutVisit variant, this also needs a registered observer. A visit is sent
        // with whatever index was computed, including -1 for an undefined case.
        if (TextUtils.isEmpty(caseName)) {

            Log.e(TAG, "stateIndexForCaseWithVisit failed: caseName must be not empty");

            return -1;

        } else if (countObservers() <= 0) {

            Log.e(TAG, "stateIndexForCaseWithVisit failed: no observers registered. Use Observable#addObserver()");
            return -1;

        } else if (!synced) {

            Log.e(TAG, "stateIndexForCaseWithVisit failed: can't define states before starting a session. Use the 'startSession' first.");
            return -1;

        } else if (sessionState != LorrinoSessionState.LIVE) {

            Log.e(TAG, "stateIndexForCaseWithVisit failed: active session is not live");
            return -1;
        }

        // The index is computed before the session id is read, so it is returned even when no
        // visit can be sent.
        int index = getIndexForCase(caseName);

        initDataStorageIfNeeded();

        String sessionId = dataStorage.getSessionId();

        if (!TextUtils.isEmpty(sessionId)) {

            VisitBody visitBody = new VisitBody(sessionId, caseName, String.valueOf(index));

            if (lorrinoApiService != null) {

                Call<SyncRequestResponse> call = lorrinoApiService.visitCase(visitBody);
                call.enqueue(visitCaseCallback);

            } else {

                Log.d(TAG, "stateIndexForCaseWithVisit network call cannot be done: Lorrino® is in offline mode");

            }

        } else if (DEBUG_LOG) {
            Log.d(TAG, "sessionId is empty");
        }

        return index;
    }

    /**
     * Use after starting the session.
     * <p>
     * Return the state index that was assigned by Lorrino platform for the current started session.
     * <p>
     * Won't generate a VISIT call to the platform
     *
     * @param caseName give the case name, this one index per case per experience.
     * @return State index or -1 if anything wrong happened
     */
    public synchronized int stateIndexForCaseWithoutVisit(@NonNull String caseName) {

        // Has no observer check and sends no network call; the index comes only from storage.
        if (TextUtils.isEmpty(caseName)) {

            Log.e(TAG, "stateIndexForCaseWithoutVisit failed: caseName must be not empty");
            return -1;

        } else if (!synced) {

            Log.e(TAG, "stateIndexForCaseWithoutVisit failed: can't define states before starting a session. Use the 'startSession' first.");

            return -1;

        } else if (sessionState != LorrinoSessionState.LIVE) {

            Log.e(TAG, "stateIndexForCaseWithoutVisit failed: Active session is not live");
            return -1;
        }

        return getIndexForCase(caseName);

    }

    /**
     * Use after starting the session.
     * <p>
     * Will generate a VISIT call to the platform.
     *
     * @param caseName Case Name
     */
    public synchronized void visitCase(@NonNull String caseName) {

        // Adds an explicit definition check on top of the session checks, so undefined cases are
        // refused instead of being visited with -1.
        if (TextUtils.isEmpty(caseName)) {

            Log.e(TAG, "visitCase failed: caseName must be not empty");
            return;

        } else if (countObservers() <= 0) {

            Log.e(TAG, "visitCase failed: no observers registered. Use Observable#addObserver()");
            return;

        } else if (!synced) {

            Log.e(TAG, "visitCase failed: can't visit before starting a session. Use the 'startSession' first.");
            return;

        } else if (sessionState != LorrinoSessionState.LIVE) {

            Log.e(TAG, "visitCase failed: active session is not live");
            return;
        } else {
            initDataStorageIfNeeded();

            boolean isCaseDefined = dataStorage.isCaseDefined(caseName);

            if (!isCaseDefined) {
                Log.e(TAG, "visitCase failed: can't call 'visitCase' before define. Use the 'defineCase' first." + caseName);
                return;
            }
        }

        // Repeats the index lookup so the visit carries the same state a caller would get from
        // stateIndexForCaseWithoutVisit.
        String index = String.valueOf(getIndexForCase(caseName));

        String sessionId = dataStorage.getSessionId();

        if (!TextUtils.isEmpty(sessionId)) {

            VisitBody visitBody = new VisitBody(sessionId, caseName, index);

            if (lorrinoApiService != null) {

                Call<SyncRequestResponse> call = lorrinoApiService.visitCase(visitBody);
                call.enqueue(visitCaseCallback);

            } else {

                Log.d(TAG, "visitCase network call cannot be done: Lorrino® is in offline mode");
            }

        } else if (DEBUG_LOG) {
            Log.d(TAG, "sessionId is empty");
        }

    }

    /**
     * Use after starting the session.
     * <p>
     * The Entry point to report a goal reached
     *
     * @param caseName Case Name
     */
    public synchronized void goalReached(@NonNull String caseName) {

        // Accepts either a case or a dynamic object under the same name. Unlike most reporting
        // calls, it checks definition before the LIVE state.
        if (TextUtils.isEmpty(caseName)) {

            Log.e(TAG, "goalReached failed: caseName must be not empty");
            return;

        } else if (!synced) {

            Log.e(TAG, "goalReached failed: can't reach goal before starting a session. Use the 'startSession' first.");
            return;

        } else if (countObservers() <= 0) {

            Log.e(TAG, "goalReached failed: no observers registered. Use Observable#addObserver()");

            return;
        } else {
            initDataStorageIfNeeded();

            boolean isCaseDefined = dataStorage.isCaseDefined(caseName);
            boolean isDynamicObjDefined = dataStorage.isDynamicObjectDefined(caseName);

            if (!isCaseDefined && !isDynamicObjDefined) {

                Log.e(TAG, "goalReached failed: can't call 'goalReached' before define. Use the 'define' methods first." + caseName);
                return;

            } else if (sessionState != LorrinoSessionState.LIVE) {

                Log.e(TAG, "goalReached failed: can't update servert about 'Goal Reached' without a sessionID. It looks like the 'startSession' call is not yet completed. " + caseName);
                return;
            }

            String index;

            // For a case the index is the selected state number. For a dynamic object it is the
            // first element of the server's value list, or null.
            if (isCaseDefined) {
                index = String.valueOf(getIndexForCase(caseName));
            } else {
                index = getIndexFordynamicObject(caseName);
            }

            String sessionId = dataStorage.getSessionId();

            if (!TextUtils.isEmpty(sessionId)) {

                VisitBody visitBody = new VisitBody(sessionId, caseName, index);

                if (lorrinoApiService != null) {

                    Call<SyncRequestResponse> call = lorrinoApiService.goalReached(visitBody);
                    call.enqueue(goalReachedCallback);

                } else {

                    Log.d(TAG, "goalReached network call cannot be done: Lorrino® is in offline mode");
                }

            } else if (DEBUG_LOG) {
                Log.d(TAG, "sessionId is empty");
            }

        }
    }

    /**
     * Use after starting the session.
     * <p>
     * The Entry point to report a goal reached for app trigger
     *
     * @param caseName Case Name
     */
    public synchronized void goalReachedForAppTrigger(@NonNull String caseName) {

        // For moments rather than cases. Called directly and by the dialog observers on
        // CALL_GOAL_REACHED; the moment must be registered in storage via setSessionParams.
        if (TextUtils.isEmpty(caseName)) {

            Log.e(TAG, "goalReachedForAppTrigger failed: caseName must be not empty");
            return;

        } else if (!synced) {

            Log.e(TAG, "goalReachedForAppTrigger failed: can't reach goal before starting a session. Use the 'startSession' first.");
            return;

        } else if (countObservers() <= 0) {

            Log.e(TAG, "goalReachedForAppTrigger failed: no observers registered. Use Observable#addObserver()");

            return;
        } else {
            initDataStorageIfNeeded();

            boolean isMomentDefined = dataStorage.isMomentDefined(caseName);

            if (!isMomentDefined) {

                Log.e(TAG, "goalReachedForAppTrigger failed: can't call 'goalReached' before define. Use the 'define' methods first." + caseName);
                return;

            } else if (sessionState != LorrinoSessionState.LIVE) {

                Log.e(TAG, "goalReachedForAppTrigger: can't update servert about 'Goal Reached' without a sessionID. It looks like the 'startSession' call is not yet completed. " + caseName);
                return;
            }

            // The index is the one the server gave the moment in the stored sync reply, or null if
            // absent.
            String index = getIndexForMoment(caseName);

            String sessionId = dataStorage.getSessionId();

            if (!TextUtils.isEmpty(sessionId)) {

                VisitBody visitBody = new VisitBody(sessionId, caseName, index);

                if (lorrinoApiService != null) {

                    Call<SyncRequestResponse> call = lorrinoApiService.goalReached(visitBody);
                    call.enqueue(goalReachedCallback);

                } else {

                    Log.d(TAG, "goalReachedForAppTrigger network call cannot be done: Lorrino® is in offline mode");
                }

            } else if (DEBUG_LOG) {
                Log.d(TAG, "sessionId is empty");
            }

        }
    }

    /**
     * Returns -1 for an undefined case, 0 as the default for ignored cases or offline mode, and
     * otherwise the server's selection. E.g. selection "2" → 2; defined, online, not ignored and
     * no selection → -1.
     */
    private int getIndexForCase(@NonNull String caseName) {

        int index = -1;

        initDataStorageIfNeeded();

        int numberOfStatesPerCase = dataStorage.getNumberOfStatesForCase(caseName);

        if (numberOfStatesPerCase == -1) {
            Log.e(TAG, "stateIndexForCase failed: case is not defined. Use Lorrino#defineCase() first");
            return index;
        }

        if (dataStorage.isCaseInIgnoreList(caseName) || isOfflineMode) {
            index = 0;
        }

        SyncRequestResponse syncRequestResponse = dataStorage.retrieveSyncResponse();

        if (syncRequestResponse != null) {
            Map<String, String> selectedStatePerCase = syncRequestResponse.selectedStatePerCase;

            if (selectedStatePerCase != null) {

                if (selectedStatePerCase.containsKey(caseName)) {

                    // A stored selection always overrides the default, so even an ignored case
                    // returns the server's state when one exists. A non-numeric string throws
                    // NumberFormatException.
                    index = Integer.valueOf(selectedStatePerCase.get(caseName));

                    if (numberOfStatesPerCase >= 0 || index >= 0 || index < numberOfStatesPerCase) {
                        return index;
                    }
                }
            }
        } else {
            if (DEBUG_LOG) {
                Log.d(TAG, "syncRequestResponse == null");
            }
        }

        return index;
    }

    /**
     * Element 0 of the server's list for the object is its index and element 1 is its value, read
     * in valueForDynamicObject. An empty list yields null; a non-String first element throws
     * ClassCastException.
     */
    @Nullable
    private String getIndexFordynamicObject(@NonNull String name) {

        String index = null;

        initDataStorageIfNeeded();

        SyncRequestResponse syncRequestResponse = dataStorage.retrieveSyncResponse();

        if (syncRequestResponse != null && syncRequestResponse.selectedValuePerDObj != null) {

            List<Object> objects = syncRequestResponse.selectedValuePerDObj.get(name);

            if (objects != null) {

                try {

                    index = (String) objects.get(0);

                } catch (IndexOutOfBoundsException e) {

                    Log.d(TAG, e.getMessage(), e);

                }

            }
        }

        return index;
    }

    /**
     * Dereferences the stored sync reply without a null check, so callers rely on it having been
     * saved. Returns the index of the first moment whose name matches, or null.
     */
    @Nullable
    private String getIndexForMoment(@NonNull String name) {

        initDataStorageIfNeeded();

        List<Moment> moments = dataStorage.retrieveSyncResponse().moments;

        if (moments != null) {

            for (Moment moment : moments) {
                if (name.equals(moment.name)) {
                    return moment.index;
                }
            }
        }

        return null;
    }

    /**
     * Can be called only before the start of a session.
     * <p>
     * Define dynamic object and its predefined types, cannot be changed during session.
     * <p>
     * Call  Lorrino#valueForDynamicObject(String)  to get the actual value
     *
     * @param dObjName     give name to the dynamic object
     * @param type         the dynamic object type as defined in LorrinoDObjType
     * @param defaultValue set the default value
     */

    private synchronized void defineDynamicObject(@NonNull String dObjName, @NonNull LorrinoDObjType type, @NonNull Object defaultValue) {

        // Private and refused once LIVE. The default value must match the type per
        // Utils.isValueMatchDObjType, and a name already stored keeps its first definition.
        if (TextUtils.isEmpty(dObjName)) {

            Log.e(TAG, "defineDynamicObject failed: dObjName must be not empty");
            return;

        } else if (type == null || type == LorrinoDObjType.NONE) {

            Log.e(TAG, "defineDynamicObject failed: define a dynamic object without type is pointless");
            return;

        } else if (defaultValue == null) {
            Log.e(TAG, "defineDynamicObject failed: can't Define a dynamic object without default value.");

            return;
        } else if (!Utils.isValueMatchDObjType(defaultValue, type)) {

            Log.e(TAG, "defineDynamicObject failed: " + dObjName + ") Default value not matching type.");
            return;
        } else if (countObservers() <= 0) {

            Log.e(TAG, "defineDynamicObject failed: " + dObjName + ") No observers registered. Use Observable#addObserver().");

            return;

        } else if (sessionState == LorrinoSessionState.LIVE) {

            Log.e(TAG, "Define dynamic object failed: (" + dObjName + "). Can't define dynamic object after starting a session. Use the 'startSession' first.");

            return;

        } else {
            initDataStorageIfNeeded();

            boolean isDynamicObjDefined = dataStorage.isDynamicObjectDefined(dObjName);

            if (isDynamicObjDefined) {
                Log.e(TAG, "defineDynamicObject: ignore define (" + dObjName + "). dynamic object is defined.");

                return;
            }


        }

        dataStorage.addDynamicObject(dObjName, type, defaultValue);

    }

    /**
     * Use after starting the session.
     * <p>
     * Get the value of a dynamic object.
     * <p>
     * Will generate a VISIT call to the platform.
     * <p>
     * Be aware of autoboxing for defaultValue. If your defined value is of primitive type you will get it's object representation back.
     *
     * @param name Dynamic Object Name
     * @return The Dynamic Object value
     */

    @Nullable
    public synchronized Object valueForDynamicObject(@NonNull String name) {

        // Sends a visit, then resolves the value. The default is replaced by a non-null server
        // element 1 and converted with Utils.convertToDOType. E.g. default 5, server list ["1", 8]
        // → visit with index "1", result 8 converted.
        Log.d(TAG, "Be aware of autoboxing for defaultValue. If you defined value is of primitive type you will get it's object representation back");

        if (TextUtils.isEmpty(name)) {

            Log.e(TAG, "valueForDynamicObject is failed. name must be not empty");
            return null;

        } else if (countObservers() <= 0) {

            Log.e(TAG, "valueForDynamicObject failed: no observers registered. Use Observable#addObserver()");
            return null;

        } else if (!synced) {

            Log.e(TAG, "valueForDynamicObject failed: can't define values before starting a session. Use the 'startSession' first.");
            return null;

        } else if (sessionState != LorrinoSessionState.LIVE) {

            Log.e(TAG, "valueForDynamicObject failed: active session is not live");
            return null;
        } else {
            initDataStorageIfNeeded();

            boolean isDynamicObjDefined = dataStorage.isDynamicObjectDefined(name);

            if (!isDynamicObjDefined) {

                Log.e(TAG, "valueForDynamicObject failed: dynamic object is not defined");
                return null;
            }
        }

        Object result = null;

        Map<String, LorrinoDynamicObject> dObjects = dataStorage.retrieveDynamicObjects();

        if (dObjects != null) {

            LorrinoDynamicObject dObj = dObjects.get(name);

            if (dObj != null) {

                // The private overload is used because this method has already checked the session
                // and the definition.
                visitDynamicObject(dObj);

                result = dObj.getDefaultValue();
            }

            SyncRequestResponse syncRequestResponse = dataStorage.retrieveSyncResponse();

            if (syncRequestResponse != null && syncRequestResponse.selectedValuePerDObj != null) {

                List<Object> objects = syncRequestResponse.selectedValuePerDObj.get(name);

                if (objects != null) {

                    try {
                        Object serverValue = objects.get(1);

                        if (serverValue != null) {
                            result = serverValue;
                        }

                    } catch (IndexOutOfBoundsException e) {
                        Log.d(TAG, e.getMessage(), e);
                    }
                }

                // Conversion happens only when the sync reply has per-object selections; otherwise
                // the raw default is returned.
                if (dObj != null) {
                    result = Utils.convertToDOType(dObj, result);
                }
            }

        }

        return result;
    }

    /**
     * Use after starting the session.
     * <p>
     * Will NOT generate a VISIT call to the platform.
     *
     * @param name Dynamic Object Name
     * @return The Dynamic Object value
     */
    @Nullable
    public synchronized Object valueForDynamicObjectWithoutVisit(@NonNull String name) {
        // Needs only a name and a completed sync, not LIVE or an observer. It resolves the value
        // the same way as valueForDynamicObject without sending a visit.
        if (TextUtils.isEmpty(name)) {

            Log.e(TAG, "valueForDynamicObjectWithoutVisit failed: name must be not empty");
            return null;

        } else if (!synced) {

            Log.e(TAG, "valueForDynamicObjectWithoutVisit failed: can't define values before starting a session. Use the 'startSession' first.");
            return null;

        } else {
            initDataStorageIfNeeded();

            boolean isDynamicObjDefined = dataStorage.isDynamicObjectDefined(name);

            if (!isDynamicObjDefined) {

                Log.e(TAG, "valueForDynamicObjectWithoutVisit failed: dynamic object is not defined");
                return null;
            }
        }

        Object result = null;

        Map<String, LorrinoDynamicObject> dObjects = dataStorage.retrieveDynamicObjects();

        if (dObjects != null) {

            LorrinoDynamicObject dObj = dObjects.get(name);

            // dObj is dereferenced without a null check, relying on the definition check above
            // matching the retrieved map.
            result = dObj.getDefaultValue();

            SyncRequestResponse syncRequestResponse = dataStorage.retrieveSyncResponse();

            if (syncRequestResponse != null && syncRequestResponse.selectedValuePerDObj != null) {

                List<Object> objects = syncRequestResponse.selectedValuePerDObj.get(name);

                if (objects != null) {

                    try {
                        Object serverValue = objects.get(1);

                        if (serverValue != null) {
                            result = serverValue;
                        }

                    } catch (IndexOutOfBoundsException e) {
                        Log.d(TAG, e.getMessage(), e);
                    }
                }

                result = Utils.convertToDOType(dObj, result);
            }

        }

        return result;
    }

    /**
     * Use after starting the session.
     * <p>
     * Send statistics about the dynamic object usage to server.
     *
     * @param name Dynamic Object Name
     */

    public synchronized void visitDynamicObject(@NonNull String name) {
        // Checks the session and the definition, then delegates to the private overload that sends
        // the visit.
        if (countObservers() <= 0) {

            Log.e(TAG, "visitDynamicObject failed: no observers registered. Use Observable#addObserver()");
            return;
        } else if (!synced) {

            Log.e(TAG, "visitDynamicObject failed: Use the 'startSession' first.");
            return;

        } else if (sessionState != LorrinoSessionState.LIVE) {

            Log.e(TAG, "visitDynamicObject failed: active session is not live");
            return;

        } else {
            initDataStorageIfNeeded();

            boolean isDynamicObjDefined = dataStorage.isDynamicObjectDefined(name);

            if (!isDynamicObjDefined) {

                Log.e(TAG, "visitDynamicObject failed: dynamic object is not defined");
                return;
            }
        }

        Map<String, LorrinoDynamicObject> dObjects = dataStorage.retrieveDynamicObjects();

        if (dObjects == null) {
            Log.e(TAG, "dObjects==null");
            return;
        }

        LorrinoDynamicObject dObj = dObjects.get(name);

        if (dObj != null) {
            visitDynamicObject(dObj);
        }

    }

    /**
     * Dynamic-object visits use the case visit endpoint; the index is element 0 of the server
     * list, possibly null.
     */
    private void visitDynamicObject(@NonNull LorrinoDynamicObject dObj) {

        String index = getIndexFordynamicObject(dObj.getName());

        initDataStorageIfNeeded();

        String sessionId = dataStorage.getSessionId();

        if (!TextUtils.isEmpty(sessionId)) {

            VisitBody visitBody = new VisitBody(sessionId, dObj.getName(), index);

            if (lorrinoApiService != null) {

                Call<SyncRequestResponse> call = lorrinoApiService.visitCase(visitBody);
                call.enqueue(visitDynamicObjectCallback);

            } else {

                Log.d(TAG, "visitDynamicObject network call cannot be done: Lorrino® is in offline mode");
            }

        } else if (DEBUG_LOG) {
            Log.d(TAG, "sessionId is empty");
        }

    }

    /**
     * Use after starting the session.
     * <p>
     * Send snapshots the your end user views to the Lorrino platform.
     *
     * @param caseName case name
     */
    public synchronized void takeSnapShot(@NonNull String caseName) {

        boolean isCaseDefined;

        if (TextUtils.isEmpty(caseName)) {

            Log.e(TAG, "takeSnapShot failed: caseName must be not empty");
            return;

        } else if (!synced) {

            Log.e(TAG, "takeSnapShot failed: can't define states before starting a session. Use the 'startSession' first.");
            return;

        } else if (countObservers() <= 0) {

            Log.e(TAG, "takeSnapShot failed: no observers registered. Use Observable#addObserver()");
            return;

        } else if (activity == null) {

            Log.e(TAG, "Activity instance is null. Call getInstance first");
            return;
        } else {
            initDataStorageIfNeeded();

            isCaseDefined = dataStorage.isCaseDefined(caseName);
            boolean isDynamicObjDefined = dataStorage.isDynamicObjectDefined(caseName);

            if (!isCaseDefined && !isDynamicObjDefined) {

                Log.e(TAG, "takeSnapShot failed: can't call 'takeSnapShot' before define. Use the 'defineCase' first." + caseName);
                return;

            } else if (sessionState != LorrinoSessionState.LIVE) {

                Log.e(TAG, "Can't update server about 'takeSnapShot' without a sessionID. It looks like the 'startSession' call is not yet completed. " + caseName);
                return;
            }
        }

        String index;

        if (isCaseDefined) {
            index = String.valueOf(getIndexForCase(caseName));
        } else {
            // For a dynamic object without a server selection this is null, and String.valueOf
            // turns it into the text "null".
            index = getIndexFordynamicObject(caseName);
        }

        File snapshot = Utils.takeScreenshot(activity);

        // If Utils.takeScreenshot returns null, nothing is sent and no observer is told.
        if (snapshot != null) {

            if (lorrinoApiService != null) {

                RequestBody imagePart = RequestBody.create(MediaType.parse("image/*"), snapshot);

                // A missing session id is sent as the text "null" instead of blocking the upload.
                String sessionId = dataStorage.getSessionId();

                Call<SyncRequestResponse> call = lorrinoApiService.takeSnapShot(imagePart, RequestBody.create(MediaType.parse("text/plain"),
                        sessionId != null ? sessionId : "null"),
                        RequestBody.create(MediaType.parse("text/plain"),
                                caseName),
                        RequestBody.create(MediaType.parse("text/plain"),
                                String.valueOf(index)), RequestBody.create(MediaType.parse(
                                "text/plain"),
                                "YES"));

                call.enqueue(takeSnaphotCallback);

            } else {

                Log.d(TAG, "takeSnapShot network call cannot be done: Lorrino® is in offline mode");
            }

        }

    }

    /**
     * Use after starting the session.
     * <p>
     * Send event to Lorrino platform.
     *
     * @param eventName Event name
     */
    public void event(@NonNull String eventName) {

        // Shorthand for an event without attributes.
        if (DEBUG_LOG) {
            Log.d(TAG, "In event()");
        }

        eventWithAttributes(eventName, null);
    }

    /**
     * Use after starting the session.
     * <p>
     * Send event to Lorrino platform.
     *
     * @param eventName       Event name
     * @param eventAttributes Map of attribute names to values
     */
    public void eventWithAttributes(@NonNull String eventName, @Nullable Map eventAttributes) {

        // Needs only a non-empty name and a LIVE session, without the synced and observer checks
        // of the case methods. Attributes may be null.
        if (eventAttributes != null && eventAttributes.size() > 0 && DEBUG_LOG) {
            Log.d(TAG, "In eventWithAttributes()");
        }

        if (TextUtils.isEmpty(eventName)) {

            Log.e(TAG, "eventWithAttributes failed: event name is null or empty");

            return;
        } else if (sessionState != LorrinoSessionState.LIVE) {

            Log.e(TAG, "eventWithAttributes failed: cannot make this call without a sessionID." + "Please call startSesssion first");

            return;
        } else {
            initDataStorageIfNeeded();
        }

        String sessionId = dataStorage.getSessionId();

        if (!TextUtils.isEmpty(sessionId)) {

            EventBody eventBody = new EventBody(sessionId, eventName, eventAttributes);

            if (lorrinoApiService != null) {

                Call<SyncRequestResponse> call = lorrinoApiService.event(eventBody);
                call.enqueue(eventCallback);

            } else {

                Log.d(TAG, "eventWithAttributes network call cannot be done: Lorrino® is in offline mode");
            }

        } else if (DEBUG_LOG) {
            Log.d(TAG, "sessionId is empty");
        }

    }

    /**
     * Use after starting the session.
     * <p>
     * Send custom user info to Lorrino platform.
     *
     * @param userInfo info
     */
    public void shareUserInfo(@NonNull Map userInfo) {

        // Requires a non-empty map and a LIVE session; the reply refreshes stored sync data
        // through shareUserInfoCallback.
        if (DEBUG_LOG) {
            Log.d(TAG, "In shareUserInfo()");
        }

        if (userInfo == null || userInfo.isEmpty()) {

            Log.e(TAG, "shareUserInfo failed: userInfo is null or empty");

            return;

        } else if (sessionState != LorrinoSessionState.LIVE) {

            Log.e(TAG, "shareUserInfo failed: cannot make this call without a sessionID." + "Please call startSesssion first");

            return;
        } else {
            initDataStorageIfNeeded();
        }

        String sessionId = dataStorage.getSessionId();

        if (!TextUtils.isEmpty(sessionId)) {

            ShareUserInfoBody shareUserInfoBody = new ShareUserInfoBody(sessionId, userInfo);

            if (lorrinoApiService != null) {

                Call<SyncRequestResponse> call = lorrinoApiService.shareUserInfo(shareUserInfoBody);
                call.enqueue(shareUserInfoCallback);

            } else {

                Log.d(TAG, "shareUserInfo network call cannot be done: Lorrino® is in offline mode");
            }

        } else if (DEBUG_LOG) {
            Log.d(TAG, "sessionId is empty");
        }

    }


    /**
     * Reports the shown experience with the type and codes stored by doCheckAfterInit and
     * getExperienceCallback. Like the other bodies it uses the current userEmail.
     */
    private void visitExp() {

        initDataStorageIfNeeded();

        UserInfoProvider uip = new UserInfoProvider(activity);

        VisitExpBody visitExpBody = new VisitExpBody(
                "Android",
                getLorrinoVersion(),
                apiKey,
                uip.getVersionName(),
                uip.getDeviceBrandName(),
                uip.getDeviceModel(),
                uip.getResolution(),
                "Android",
                uip.getSystemVersion(),
                uip.getDeviceId(),
                appOldVersion,
                dataStorage.getExpTypeCode(),
                dataStorage.getExpCode(),
                dataStorage.getExpType(),
                userEmail);


        if (lorrinoApiService != null) {

            Call<Object> call = lorrinoApiService.visitExp(visitExpBody);
            call.enqueue(visitExpCallback);

        } else {

            Log.d(TAG, "visitExp network call cannot be done: Lorrino® is in offline mode");
        }
    }

    /**
     * Show app trigger by name. Not shown in landscape mode.
     *
     * @param name trigger name
     */
    public void showAppTrigger(@NonNull String name) {

        // Public entry point: refuses empty names and landscape, then discards the private
        // overload's result.
        if (TextUtils.isEmpty(name)) {
            Log.e(TAG, "showAppTrigger failed: moment name is empty");
            return;
        }

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {

            Log.e(TAG, "showAppTrigger failed: device is in landscape mode.");

            return;
        }

        showAppTrigger(name, null);
    }

    /**
     * Returns false only when another moment is showing, no Activity is set, an online call comes
     * before sync, or the moment's show flag is false. Every other path returns true, including
     * not found and missing assets, which showOnLaunch reads as "displayed".
     */
    private boolean showAppTrigger(@NonNull String name, @Nullable Map<String, Object> context) {

        if (currentMomentUtils != null && currentMomentUtils.isMomentShowing()) {
            Log.e(TAG, "Show moment failed: another moment is showing");
            return false;
        }

        if (activity == null) {

            Log.e(TAG, "Activity instance is null. Call getInstance first");
            return false;
        } else {

            initRestClientIfNeeded();

            initDataStorageIfNeeded();
        }

        SyncRequestResponse response = dataStorage.retrieveSyncResponse();

        // The online path needs a stored sync reply and online mode. Offline mode, e.g. after
        // showOnLaunchOnTimeout, uses assets even if a reply is cached.
        if (response != null && !isOfflineMode) {

            if (!synced) {
                Log.e(TAG, "showAppTrigger failed: cannot show moment before start session");
                return false;
            }

            List<Moment> moments = response.moments;

            if (moments != null && !moments.isEmpty()) {
                // Does not stop at the first match; the last moment with the name becomes current.
                for (Moment m : moments) {
                    if (name.equals(m.name)) {
                        currentMomentInProgress = m;
                    }
                }

                if (currentMomentInProgress == null || currentMomentInProgress.show == null) {

                    Log.e(TAG, "showAppTrigger failed: moment name: " + name + " is not found");

                    return true;
                }

                if (!currentMomentInProgress.show) {
                    Log.e(TAG, "Moment " + name + " show is false");
                    currentMomentInProgress = null;

                    return false;
                }

                if (context != null) {
                    currentMomentInProgress.context = context;
                }

                // Online dialogs get the server image info and false for the boolean argument; the
                // asset path below passes null images and true.
                currentMomentUtils = new MomentUtils(activity, currentMomentInProgress, restClient, response.serverKnownUserImages, getActions(), context, momentDismissListener, getThirdPartyAnalytics(), false, appTriggerShowListener, imageLoadingErrorListener);
                currentMomentUtils.addObserver(momentUtilsObserver);
                currentMomentUtils.showMoment(name, null);

                String version = "1";

                // OnBoarding uses the configured on-launch version, or "" without params; every
                // other moment uses "1". The visit name becomes e.g. "OnBoarding^2" and the
                // offline file "OnBoarding^2.json".
                if ("OnBoarding".equalsIgnoreCase(name)) {

                    if (sessionParams != null) {
                        version = sessionParams.getSettings().getOnLaunchVersion();
                    } else {
                        version = "";
                    }
                }

                String caseName = name + "^" + version;

                if (lorrinoApiService != null) {

                    String sessionId = dataStorage.getSessionId();

                    if (!TextUtils.isEmpty(sessionId)) {

                        if (currentMomentInProgress != null && currentMomentInProgress.name != null) {

                            // The visit is queued right after showMoment is called, with the
                            // moment's server index from the stored sync reply.
                            Call<SyncRequestResponse> call = lorrinoApiService.visitCase(new VisitBody(sessionId, caseName, getIndexForMoment(currentMomentInProgress.name)));
                            call.enqueue(visitAppTriggerCallback);

                        } else {

                            if (DEBUG_LOG) {
                                Log.d(TAG, "currentMomentInProgress == null || currentMomentInProgress.name == null");
                            }
                        }

                    } else if (DEBUG_LOG) {
                        Log.d(TAG, "sessionId is empty");
                    }

                } else if (DEBUG_LOG) {
                    Log.d(TAG, "lorrinoApiService == null");
                }

            }
        } else {

            if (DEBUG_LOG) {
                Log.d(TAG, "showAppTrigger: " + name + " from offline");
            }

            String version = "1";

            if ("OnBoarding".equalsIgnoreCase(name)) {

                if (sessionParams != null) {
                    version = sessionParams.getSettings().getOnLaunchVersion();
                } else {
                    version = "";
                }
            }

            // The asset must be a JSON array of SubObject; a missing file is logged and an empty
            // array shows nothing.
            String fileName = name + "^" + version + ".json";

            InputStream in;

            try {

                in = activity.getAssets().open(fileName);

                if (in != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));

                    Type type = new TypeToken<List<SubObject>>() {
                    }.getType();

                    List<SubObject> subObjects = jsonMarshaller.fromJson(br, type);
                    br.close();

                    if (subObjects != null && !subObjects.isEmpty()) {

                        // Asset moments are given version "1.0" and show=true, so they bypass the
                        // server's show flag.
                        currentMomentInProgress = new Moment();
                        currentMomentInProgress.name = name;
                        currentMomentInProgress.version = "1.0";
                        currentMomentInProgress.show = true;
                        currentMomentInProgress.subObjects = subObjects;

                        currentMomentUtils = new MomentUtils(activity, currentMomentInProgress, restClient, null, getActions(), context, momentDismissListener, getThirdPartyAnalytics(), true, appTriggerShowListener, imageLoadingErrorListener);
                        currentMomentUtils.addObserver(momentUtilsObserver);
                        currentMomentUtils.showMoment(name, null);

                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Sorry, there is no json with such name: " + fileName);
            }
        }

        return true;
    }

    private void showExperience(@NonNull GetExperienceResponse experience, @Nullable Runnable doIfFail) {

        // Portrait only; in landscape observers get ON_LAUNCH_DISPLAYED false and the fallback
        // Runnable runs on the UI thread.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {
            Log.e(TAG, "showExperience failed: device is in landscape mode.");

            notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);

            if (doIfFail != null) {
                activity.runOnUiThread(doIfFail);
            }

            return;
        }

        // The experience's name and values become a synthetic moment, and its image base URL goes
        // into a fresh ServerKnownUserImages.
        Moment moment = new Moment();
        moment.name = experience.n;
        moment.show = true;
        moment.subObjects = experience.values;

        ServerKnownUserImages serverKnownUserImages = new ServerKnownUserImages();
        serverKnownUserImages.baseURL = experience.images != null ? experience.images.baseURL : null;

        KnownImages knownImages = new KnownImages();
        Cn cn = new Cn();
        // cn is filled so knownImages.cn is non-null, matching the image structure of sync
        // replies.
        cn.url = "";
        knownImages.cn = cn;
        serverKnownUserImages.knownImages = knownImages;

        currentMomentInProgress = moment;

        initRestClientIfNeeded();

        currentMomentUtils = new MomentUtils(activity, currentMomentInProgress, restClient, serverKnownUserImages, getActions(), null, momentDismissListener, getThirdPartyAnalytics(), false, expShowListener, imageLoadingErrorListener);

        // doIfFail goes into showMoment for later display failures. A nameless experience runs it
        // at once and is neither marked shown nor visited.
        if (experience.n != null) {

            currentMomentUtils.addObserver(momentUtilsExpObserver);
            currentMomentUtils.showMoment(experience.n, doIfFail);

            isExperienceShown = true;

            visitExp();

        } else {

            if (DEBUG_LOG) {
                Log.d(TAG, "experience.n == null");
            }

            if (doIfFail != null) {
                activity.runOnUiThread(doIfFail);
            }
        }

    }

    /**
     * Shows the OnBoarding app trigger again.
     */
    public void relaunchOnLaunch() {

        // Goes through the public showAppTrigger, so it ignores isOnLaunchShownOnce and shows
        // OnBoarding again unless in landscape.
        if (DEBUG_LOG) {
            Log.d(TAG, "In relaunchOnLaunch");
        }

        showAppTrigger("OnBoarding");

    }

    /**
     * Show app trigger by name with a context map that is passed to the moment.
     *
     * @param name    Moment name
     * @param context Map passed to the moment
     */
    public void showAppTriggerWithContext(@NonNull String name, @Nullable Map<String, Object> context) {
        // Unlike showAppTrigger(String), there is no landscape check, and the context is stored on
        // the moment and passed to MomentUtils.
        showAppTrigger(name, context);
    }

    /**
     * Dismisses the currently shown moment.
     *
     * @param isGoalReached set true if needed to mark this moment as COMPLETED GOAL.
     */
    public void endAppTriggerWithCompletion(boolean isGoalReached) {
        // Same as the dismiss-block variant with no block.
        endAppTriggerWithCompletionAfterDismissBlock(isGoalReached, null);
    }

    /**
     * Dismisses the currently shown moment.
     *
     * @param isGoalReached set true if needed to mark this moment as COMPLETED GOAL.
     * @param dismissBlock  the block which will be called after current moment is dismissed.
     */
    public void endAppTriggerWithCompletionAfterDismissBlock(boolean isGoalReached, @Nullable DismissBlock dismissBlock) {
        // The goal is reported before the showing check, so it is sent even if no dialog is
        // visible. The block runs right after dismissMoment returns.
        if (isGoalReached && currentMomentInProgress != null && currentMomentInProgress.name != null) {
            goalReachedForAppTrigger(currentMomentInProgress.name);
        }

        if (currentMomentUtils == null || !currentMomentUtils.isMomentShowing()) {
            Log.e(TAG, "endAppTriggerWithCompletion failed: no moment is currently displayed." + "Please use Lorrino@showAppTrigger first");
            return;
        }

        currentMomentUtils.dismissMoment();

        if (dismissBlock != null) {
            dismissBlock.perform();
        }

    }

    /**
     * Picks the last stored moment with the given name. If a moment is in progress it is only
     * dismissed, and the dismiss listener shows the queued one; otherwise the named moment is
     * shown at once.
     */
    private void showMomentFromAction(@NonNull String momentToLaunchName) {

        initDataStorageIfNeeded();

        List<LorrinoMoment> moments = dataStorage.retrieveMoments();

        if (moments != null && !moments.isEmpty()) {
            for (LorrinoMoment m : moments) {
                if (m != null && momentToLaunchName.equals(m.getName())) {
                    momentOnAction = m;
                }
            }
        }

        if (momentOnAction != null) {

            // A moment in progress (on screen, or already dismissed by its own action while its
            // dismiss is pending) is only dismissed here; momentDismissListener then shows
            // momentOnAction.
            if (currentMomentUtils != null) {
                currentMomentUtils.dismissMoment();
                return;
            }

            // The queue slot is emptied before showing so momentDismissListener does not show the
            // same moment again when this one closes.
            momentOnAction = null;
            showAppTrigger(momentToLaunchName);

        } else {

            Log.e(TAG, "Launch moment failed: no moment defined with name: " + momentToLaunchName);

        }
    }

    /**
     * Observable only notifies after setChanged, and notifyObservers clears the flag again, so
     * every message needs both calls in this order.
     */
    private void notifyObservers(@NonNull LorrinoResponseType type, @Nullable String description, @Nullable String error, @Nullable Object data) {
        setChanged();
        notifyObservers(new LorrinoResponse(type, description, error, data));
    }

    /**
     * Sends -1 as the type; the chosen type lives in dataStorage. An empty stored old version is
     * replaced by the current version name.
     */
    private void getFirstExperience(@NonNull UserInfoProvider uip, @Nullable String expID, int expType, boolean isFirstLaunch) {

        GetExperienceBody getExperienceBody = new GetExperienceBody(
                "Android",
                getLorrinoVersion(),
                apiKey,
                uip.getVersionName(),
                uip.getDeviceBrandName(),
                uip.getDeviceModel(),
                uip.getResolution(),
                "Android",
                uip.getSystemVersion(),
                uip.getDeviceId(),
                TextUtils.isEmpty(appOldVersion) ? uip.getVersionName() : appOldVersion,
                expID,
                expType,
                getThirdPartyAnalyticsForGetExperience(),
                actions,
                userEmail,
                isFirstLaunch,
                uip.isVersionChanged());

        // saveOldVersion runs only after the body has captured the version values.
        uip.saveOldVersion();

        initRestClientIfNeeded();

        // Each request refreshes lorrinoApiService from restClient, so this also prepares the
        // service startSession uses right after.
        lorrinoApiService = restClient.getLorrinoApiService();

        if (lorrinoApiService != null) {

            Call<GetExperienceResponse> call = lorrinoApiService.getFirstExperience(getExperienceBody);
            call.enqueue(getExperienceCallback);

        } else {

            Log.d(TAG, "getExperience network call cannot be done: Lorrino® is in offline mode");
        }
    }

    /**
     * Broadcasts every moment's show value keyed by name; with duplicate names the later entry
     * wins, and null entries are skipped.
     */
    private void notifyAboutAppTriggers(@Nullable SyncRequestResponse response) {

        if (response == null) {

            if (DEBUG_LOG) {
                Log.d(TAG, "notifyAboutAppTriggers response == null");
            }
            return;
        }

        List<Moment> moments = response.moments;

        if (moments == null || moments.isEmpty()) {
            return;
        }

        Map<String, Boolean> appTriggersShowValues = new HashMap<>();

        for (Moment m : moments) {
            if (m != null) {
                appTriggersShowValues.put(m.name, m.show);
            }
        }

        notifyObservers(LorrinoResponseType.APP_TRIGGERS_DEFINED, "All defined app triggers with their 'show' values", null, appTriggersShowValues);

    }

    /**
     * Requests the FAQ with the given code and its experiences, then shows the FAQ dialog.
     *
     * @param faqCode FAQ code
     */
    public void showFAQ(@NonNull String faqCode) {
        // Refused while a FAQ dialog is set. The FAQ list request triggers one experience request
        // per entry, and the dialog opens only when all have answered.
        if (TextUtils.isEmpty(faqCode)) {

            Log.e(TAG, "showFAQ failed: faqCode is null or empty");

            return;

        } else if (faqUtils != null) { /* FAQ is showing */

            // faqUtils stays set from the moment the FAQ is shown until
            // faqDismissListener clears it.
            Log.e(TAG, "showFAQ failed: current FAQ is showing");

            return;
        }

        UserInfoProvider uip = new UserInfoProvider(activity);

        // Here only a null old version falls back to the current one; an empty string is sent as
        // is, unlike getFirstExperience.
        GetFAQBody getFAQBody = new GetFAQBody("Android",
                getLorrinoVersion(),
                apiKey,
                uip.getVersionName(),
                uip.getDeviceBrandName(),
                uip.getDeviceModel(),
                uip.getResolution(),
                "Android",
                uip.getSystemVersion(),
                uip.getDeviceId(),
                appOldVersion == null ? uip.getVersionName() : appOldVersion,
                faqCode);

        uip.saveOldVersion();

        initRestClientIfNeeded();

        lorrinoApiService = restClient.getLorrinoApiService();

        if (lorrinoApiService != null) {

            Call<GetFAQResponse> call = lorrinoApiService.getFAQ(getFAQBody);
            call.enqueue(getFAQCallback);

        } else {

            Log.d(TAG, "getExperience network call cannot be done: Lorrino® is in offline mode");
        }


    }

    /**
     * Same body as getFirstExperience but always with isFirstLaunch false, and the reply goes to
     * getExperienceForFAQCallback.
     */
    private void getExperienceForFAQ(@NonNull UserInfoProvider uip, @Nullable String expID, int expType) {

        GetExperienceBody getExperienceBody = new GetExperienceBody(
                "Android",
                getLorrinoVersion(),
                apiKey,
                uip.getVersionName(),
                uip.getDeviceBrandName(),
                uip.getDeviceModel(),
                uip.getResolution(),
                "Android",
                uip.getSystemVersion(),
                uip.getDeviceId(),
                appOldVersion == null ? uip.getVersionName() : appOldVersion,
                expID,
                expType,
                getThirdPartyAnalyticsForGetExperience(),
                actions,
                userEmail,
                false,
                uip.isVersionChanged());

        uip.saveOldVersion();

        initRestClientIfNeeded();

        lorrinoApiService = restClient.getLorrinoApiService();

        if (lorrinoApiService != null) {

            Call<GetExperienceResponse> call = lorrinoApiService.getExperience(getExperienceBody);
            call.enqueue(getExperienceForFAQCallback);

        } else {

            Log.d(TAG, "getExperience network call cannot be done: Lorrino® is in offline mode");
        }

    }

    /**
     * Every first-experience outcome funnels here. The wait flag is cleared first, then a sync
     * outcome that arrived during the wait is replayed with the same image test syncCallback uses.
     */
    private void showOnLaunchAfterGetFirstExperienceResponseIfNeeded() {
        needToWaitForGetFirstExperienceResponse = false;

        if (needToShowOnLaunchAfterGetFirstExperienceResponse) {

            initDataStorageIfNeeded();

            SyncRequestResponse syncResponse = dataStorage.retrieveSyncResponse();

            if (syncResponse != null && syncResponse.serverKnownUserImages != null &&
                    syncResponse.serverKnownUserImages.knownImages != null &&
                    syncResponse.serverKnownUserImages.knownImages.cn != null &&
                    syncResponse.serverKnownUserImages.baseURL != null) {

                showOnLaunch();

            } else {

                showOnLaunchOnTimeout();
            }

            // Cleared after the attempt so a later call, e.g. from imageLoadingErrorListener, does
            // not show OnBoarding again.
            needToShowOnLaunchAfterGetFirstExperienceResponse = false;
        }
    }

    /**
     * Re-serializes the request into an okio Buffer and parses it as a CaseBody. Null, unreadable
     * or non-JSON bodies yield null.
     */
    @Nullable
    private String getCaseNameFromRequest(@Nullable RequestBody body) {

        if (body == null) {

            if (DEBUG_LOG) {
                Log.d(TAG, "getCaseNameFromRequest body == null");
            }
            return null;
        }

        okio.Buffer buffer = new okio.Buffer();

        try {

            body.writeTo(buffer);
            String str = buffer.readUtf8();
            CaseBody cb = jsonMarshaller.fromJson(str, CaseBody.class);

            return cb.getCaseName();

        } catch (Exception e) {

            Log.e(TAG, "Cannot get case name from request");
        }

        return null;
    }


    /**
     * Same technique as getCaseNameFromRequest, parsing the body as a DynamicObjectBody.
     */
    @Nullable
    private String getDObjNameFromRequest(@Nullable RequestBody body) {

        if (body == null) {

            if (DEBUG_LOG) {
                Log.d(TAG, "getDObjNameFromRequest body == null");
            }
            return null;
        }

        okio.Buffer buffer = new okio.Buffer();

        try {

            body.writeTo(buffer);
            String str = buffer.readUtf8();
            DynamicObjectBody dob = jsonMarshaller.fromJson(str, DynamicObjectBody.class);

            return dob.getdObjName();

        } catch (Exception e) {

            Log.e(TAG, "Cannot get dynamic object name from request");
        }

        return null;
    }

    /**
     * Online OnBoarding entry. It is skipped without params, when on-launch is disabled, or once
     * any trigger has shown, and it reports false on landscape or a false return from
     * showAppTrigger.
     */
    private void showOnLaunch() {

        if (sessionParams == null || sessionParams.getSettings().isDisabledOnLaunch()) {
            return;
        }

        if (isOnLaunchShownOnce) {
            return;
        }

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {

            Log.e(TAG, "showAppTrigger failed: device is in landscape mode.");

            notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);

            return;
        }

        if (!showAppTrigger("OnBoarding", null)) {

            notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);

        }

    }


    /**
     * Offline OnBoarding entry. It adds the on-timeout disable setting to showOnLaunch's checks,
     * and forces offline mode so showAppTrigger reads the asset JSON.
     */
    private void showOnLaunchOnTimeout() {

        if (sessionParams == null || sessionParams.getSettings().isDisabledOnLaunch() || sessionParams.getSettings().isOnTimeoutDisableOnLaunch()) {
            return;
        }

        if (isOnLaunchShownOnce) {
            return;
        }

        // Both the settings object and the field are switched. Later uploads, case indexes and app
        // triggers then behave as offline, while an existing restClient keeps the flag it was
        // built with.
        sessionParams.getSettings().setOfflineMode(true);

        isOfflineMode = true;

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {

            Log.e(TAG, "showAppTrigger failed: device is in landscape mode.");

            notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);

            return;
        }

        if (!showAppTrigger("OnBoarding", null)) {

            notifyObservers(LorrinoResponseType.ON_LAUNCH_DISPLAYED, null, null, false);

        }

    }

    @Nullable
    private Map<String, LorrinoBlock> getThirdPartyAnalytics() {
        return thirdPartyAnalytics;
    }

    /**
     * Registers a block for a third party analytic. Must be called before the session starts.
     *
     * @param name  Name for 3rd party
     * @param block The block for the 3rd party
     */
    public void setThirdPartyAnalytics(@NonNull String name, @NonNull LorrinoBlock block) {

        // Requires a non-empty name, a block and PRESYNC; registering a name again replaces its
        // block.
        if (TextUtils.isEmpty(name)) {
            Log.e(TAG, "setThirdPartyAnalytics is failed. name must be not empty");
            return;
        }

        if (block == null) {
            Log.e(TAG, "setThirdPartyAnalytics is failed. lorrinoBlock must be not null");
            return;
        }

        if (sessionState != LorrinoSessionState.PRESYNC) {
            Log.e(TAG, "setThirdPartyAnalytics is failed. should be set before session started");
            return;
        }

        if (thirdPartyAnalytics == null) {
            thirdPartyAnalytics = new HashMap<>();
        }

        thirdPartyAnalytics.put(name, block);
    }

    /**
     * Add actions. Must be called before the session starts; stops at the first action that is already defined.
     *
     * @param action actions to add
     */
    public void addActions(@Nullable LorrinoAction... action) {

        // Refused after PRESYNC. A null element throws on getName. For [a, b, c] where b is
        // already stored, a is kept and the loop returns at b, leaving c unadded.
        if (sessionState != LorrinoSessionState.PRESYNC) {
            Log.e(TAG, "addActions is failed. should be added before session started");
            return;
        }

        if (action != null && action.length > 0) {

            if (actions == null) {
                actions = new ArrayList<>();
            }

            initDataStorageIfNeeded();

            for (int i = 0; i < action.length; i++) {

                boolean defined = dataStorage.isActionDefined(action[i].getName());
                if (defined) {
                    Log.e(TAG, "Ignore define (" + action[i].getName() + "). action is defined.");
                    return;
                }

                actions.add(action[i]);

                dataStorage.addAction(action[i]);
            }
        }
    }

    /**
     * Sets the user email sent with the requests
     *
     * @param userEmail user email
     */
    public void setUserEmail(@NonNull String userEmail) {

        // Affects only bodies built afterwards; the sync body is built in startSession.
        if (userEmail == null || userEmail.isEmpty()) {
            Log.e(TAG, "setUserEmail failed: userEmail is null or empty");
            return;
        }

        this.userEmail = userEmail;
    }

    @Nullable
    private List<LorrinoAction> getActions() {
        return actions;
    }

    /**
     * Starts from the session attributes in params. When third-party blocks are registered, it
     * puts their names under "ec_3PA", each mapped to "", into that map, or into a new map if
     * there is none.
     */
    @Nullable
    private Map<String, Object> getSessionAttributes() {

        Map<String, Object> sessionAttributes = null;

        if (sessionParams != null && sessionParams.getData() != null) {
            sessionAttributes = sessionParams.getData().getSessionAttributes();
        }

        if (thirdPartyAnalytics != null) {

            Map<String, String> withoutValues = new HashMap<>();

            for (String key : thirdPartyAnalytics.keySet()) {
                if (key != null) {
                    withoutValues.put(key, "");
                }
            }

            if (sessionAttributes == null) {
                sessionAttributes = new HashMap<>();
            }

            sessionAttributes.put("ec_3PA", withoutValues);
        }

        return sessionAttributes;
    }

    /**
     * Returns the registered third-party names as a list for experience requests, or null when
     * none are registered.
     */
    @Nullable
    private List<String> getThirdPartyAnalyticsForGetExperience() {

        List<String> thirdPartyAnalyticsForGetExperience = null;

        if (thirdPartyAnalytics != null && !thirdPartyAnalytics.isEmpty()) {

            Set<String> keys = thirdPartyAnalytics.keySet();
            thirdPartyAnalyticsForGetExperience = new ArrayList<>(keys);

        }

        return thirdPartyAnalyticsForGetExperience;
    }
}
