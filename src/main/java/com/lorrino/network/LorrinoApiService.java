/*
 * Declares the HTTP endpoints for a Retrofit client. Each method POSTs its body, encoded by the
 * configured converter, to the path in its annotation. It returns an unexecuted Call that the
 * caller runs with execute or enqueue. sync and subSync start and continue a session, and the
 * define calls register cases, dynamic objects, actions and moments. The visit, goal, event and
 * share calls report usage, and the experience and FAQ calls fetch content.
 */
package com.lorrino.network;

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
import com.lorrino.network.model.response.DefineMomentsResponse;
import com.lorrino.network.model.response.GetExperienceResponse;
import com.lorrino.network.model.response.GetFAQResponse;
import com.lorrino.network.model.response.SyncRequestResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The Lorrino platform calls. Paths are relative to the base URL, which already holds the API key.
 */
public interface LorrinoApiService {

    /**
     * SyncRequestResponse is the reply type reused by most calls below.
     */
    @POST("sync")
    Call<SyncRequestResponse> sync(@Body UserInfoBody body);

    @POST("subSync")
    Call<SyncRequestResponse> subSync(@Body SubsyncBody body);

    @POST("defineCase")
    Call<SyncRequestResponse> defineCase(@Body CaseBody body);

    @POST("defineDynamicObject")
    Call<SyncRequestResponse> defineDynamicObject(@Body DynamicObjectBody body);

    /**
     * Actions and moments share DefineMomentsResponse, unlike the other define calls.
     */
    @POST("defineActions")
    Call<DefineMomentsResponse> defineActions(@Body ActionsBody body);

    @POST("defineMoments")
    Call<DefineMomentsResponse> defineMoments(@Body MomentsBody body);

    @POST("visitCase")
    Call<SyncRequestResponse> visitCase(@Body VisitBody body);

    /**
     * Takes the same VisitBody as visitCase; only the path differs.
     */
    @POST("goalReached")
    Call<SyncRequestResponse> goalReached(@Body VisitBody body);

    /**
     * The screenshot file, then the session id, the case name, its state index and the flag "YES".
     */
    @Multipart
    @POST("takeSnapShot")
    Call<SyncRequestResponse> takeSnapShot(@Part("image\"; filename=\"image.jpg") RequestBody image,
                                           @Part("sessionID") RequestBody sessionID,
                                           @Part("caseName") RequestBody caseName,
                                           @Part("stateNumber") RequestBody stateNumber,
                                           @Part("isSnapshot") RequestBody isSnapshot);

    @POST("event")
    Call<SyncRequestResponse> event(@Body EventBody body);

    @POST("shareUserInfo")
    Call<SyncRequestResponse> shareUserInfo(@Body ShareUserInfoBody body);

    /**
     * Returns Call<Object>, so the reply is not read into any model type.
     */
    @POST("visitExp")
    Call<Object> visitExp(@Body VisitExpBody body);

    /**
     * The first and later experience calls share their body and response types; only the path
     * differs.
     */
    @POST("getFirstExperience")
    Call<GetExperienceResponse> getFirstExperience(@Body GetExperienceBody body);

    @POST("getExperience")
    Call<GetExperienceResponse> getExperience(@Body GetExperienceBody body);

    @POST("getFAQ")
    Call<GetFAQResponse> getFAQ(@Body GetFAQBody body);
}
