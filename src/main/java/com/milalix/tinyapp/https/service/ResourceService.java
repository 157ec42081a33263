/*
 * Retrofit interface. Each method is a GET relative to the API base URL, its @Query parameters
 * become query pairs in the URL, and it returns an RxJava Observable that makes the call when
 * subscribed. List answers come wrapped in BaseWrapperResponse. The podcast call expects one level
 * less nesting, a DataWrapper directly, and the splash call has its own SplashInfoResponse.
 */
package com.milalix.tinyapp.https.service;

import com.milalix.tinyapp.https.types.BaseWrapperResponse;
import com.milalix.tinyapp.https.types.SplashInfoResponse;
import com.milalix.tinyapp.models.BannerActivityInfo;
import com.milalix.tinyapp.models.HotActivityInfo;
import com.milalix.tinyapp.models.ResourceModule;
import com.milalix.tinyapp.models.web.PodcastPackage;

import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The resource calls of the API server.
 */
public interface ResourceService {

    @GET("activities/latest")
    Observable<BaseWrapperResponse<HotActivityInfo>> getLatestActivities(
            @Query("deviceType") String deviceType, @Query("channel") String channel);

    @GET("activities/banner")
    Observable<BaseWrapperResponse<BannerActivityInfo>> getBannerActivities(
            @Query("deviceType") String deviceType, @Query("channel") String channel);

    /**
     * age takes a range string such as the default "1-3" from AppContext.getAgeParams; type
     * selects the list, for example "mp3" or "mp4".
     */
    @GET("modules")
    Observable<BaseWrapperResponse<ResourceModule>> getModuleList(
            @Query("category") String category, @Query("age") String age, @Query("type") String type);

    /**
     * limit and offset page through the packages; PodcastPackage.toModules turns the result into
     * ResourceModule objects.
     */
    @GET("podcast/modules")
    Observable<BaseWrapperResponse.DataWrapper<PodcastPackage>> getPodcastModuleList(
            @Query("type") String type, @Query("limit") int limit, @Query("offset") int offset);

    @GET("splash")
    Observable<SplashInfoResponse> getSplashPicInfo(
            @Query("type") String type, @Query("channel") String channel);
}
