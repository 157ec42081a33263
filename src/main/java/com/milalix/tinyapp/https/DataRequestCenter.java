/*
 * Fetches hot activities, banner activities, splash information and the mp3, mp4 and podcast
 * module lists, and keeps the results in AppContext. Each request method follows the same pattern.
 * Unless forced, it returns early when the same request is already in flight or AppContext already
 * holds enough data. Otherwise it calls ResourceService on the io scheduler and handles the answer
 * on the Android main thread. One boolean per request marks it as in flight and is cleared by
 * whichever stream callback runs. Every request except the splash request announces its outcome
 * through the default EventBus, reporting failures as NET_ERROR when no network is available and
 * SYS_ERROR otherwise.
 */
package com.milalix.tinyapp.https;

import android.content.Context;
import android.text.TextUtils;

import com.milalix.tinyapp.context.AppContext;
import com.milalix.tinyapp.events.BannerActivitiesChanged;
import com.milalix.tinyapp.events.HotActivitiesChanged;
import com.milalix.tinyapp.events.ModulesChanged;
import com.milalix.tinyapp.https.types.BaseWrapperResponse;
import com.milalix.tinyapp.https.types.SplashInfoResponse;
import com.milalix.tinyapp.images.ImageHelper;
import com.milalix.tinyapp.models.BannerActivityInfo;
import com.milalix.tinyapp.models.HotActivityInfo;
import com.milalix.tinyapp.models.ResourceModule;
import com.milalix.tinyapp.models.SplashInfo;
import com.milalix.tinyapp.models.web.PodcastPackage;
import com.milalix.tinyapp.utils.AppLog;
import com.milalix.tinyapp.utils.Tools;
import com.squareup.picasso.Callback;

import de.greenrobot.event.EventBus;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DataRequestCenter {

    public static final String TYPE_MP3 = "mp3";    //音频
    public static final String TYPE_MP4 = "mp4";    //视频
    public static final String TYPE_PODCAST = "podcast";    //播客
    /**
     * Joins the two core types with a comma, giving "mp3,mp4", the same text as
     * ApiManager.RESOURCE_TYPE.
     */
    public static final String TYPE_CORE_RESOURCE = TYPE_MP3 + "," + TYPE_MP4;   //核心资源

    private static final DataRequestCenter instance = new DataRequestCenter();

    /**
     * These flags are set on the calling thread when a request starts and cleared in main-thread
     * callbacks when it ends; they are consulted only by non-forced calls.
     */
    private boolean isRequstingHotActivities = false;   //请求热门活动
    private boolean isRequstingMp3ResourceModules = false;  //请求mp3模块
    private boolean isRequstingMp4ResourceModules = false;  //请求mp4模块
    private boolean isRequestingPodcastResouceModules = false;  //请求播客栏目的模块

    private boolean isRequestingSplashAdvertise = false;    //请求启动界面的闪屏广告
    private boolean isRequstingBannerActivities = false;   //请求banner活动

    public static DataRequestCenter getInstance() {
        return instance;
    }

    /**
     * 请求热门活动（在内存中没有数据的情况下才去请求）
     */
    public void requstHotActivities(boolean force) {
        // A forced call skips both checks, so it can start a second request while one is pending.
        // Without force, only a missing or empty cached list lets the request go ahead.
        if (!force) {   //非强制请求
            if (isRequstingHotActivities) return;  //正在请求

            //内存中有缓存的数据，取消更新
            if (AppContext.getInstance().getHotActivities() != null &&
                    AppContext.getInstance().getHotActivities().size() != 0) return;
        }

        // subscribeOn moves the network call to the io scheduler and observeOn delivers both
        // callbacks on the main thread, so AppContext is updated and events are posted there.
        ApiManager.getInstance().getResourceService()
                .getLatestActivities(ApiManager.DEVICE_TYPE, ApiManager.APP_CHANNEL)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseWrapperResponse<HotActivityInfo>>() {
                    @Override
                    public void call(BaseWrapperResponse<HotActivityInfo> latestActivityInfoResponse) {
                        isRequstingHotActivities = false;
                        // The list sits two levels down, inside the wrapper's data object; if any
                        // level is missing, the cached list stays as it was.
                        if (latestActivityInfoResponse != null &&
                                latestActivityInfoResponse.getData() != null &&
                                latestActivityInfoResponse.getData().getData() != null) {
                            //TODO 两个层次的data，待优化
                            AppContext.getInstance().setHotActivities(latestActivityInfoResponse.getData().getData());
                        }
                        // Posted as SUCCESS even when the body held no list, so listeners should
                        // read AppContext rather than assume new data arrived.
                        EventBus.getDefault().post(new HotActivitiesChanged(DataReqResult.SUCCESS));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        isRequstingHotActivities = false;
                        // Network availability is checked when the error arrives. For example, a
                        // timeout while a network is up reports SYS_ERROR, while the same failure
                        // with no network reports NET_ERROR.
                        EventBus.getDefault().post(new HotActivitiesChanged(Tools.isNetworkAvailable(AppContext.getInstance().getAppContext()) ? DataReqResult.SYS_ERROR : DataReqResult.NET_ERROR));
                    }
                });
        // Marks the request as in flight, so later non-forced calls return early until one of the
        // two callbacks clears it.
        isRequstingHotActivities = true;
    }

    /**
     * 请求模块列表（如果模块设计有大的改动，需要更改）
     */
    public void requestingMp3ModuleList(boolean force) {
        // Module lists count as cached only with at least two entries. A cached list holding one
        // module still triggers a request, while two or more end a non-forced call here.
        if (!force) {   //非强制请求
            if (isRequstingMp3ResourceModules) {
                return;
            }

            //内存中有缓存的数据，取消更新
            if (AppContext.getInstance().getResourceModules(TYPE_MP3) != null &&
                    AppContext.getInstance().getResourceModules(TYPE_MP3).size() >= 2) return;
        }

        // Passed as the third argument of getModuleList, after the category constant and
        // AppContext's age parameters; the mp4 request differs only in this value and in its cache
        // key.
        String mp3 = "2";

        ApiManager.getInstance().getResourceService()
                .getModuleList(ApiManager.RESOURCE_CATEGORY,
                        AppContext.getInstance().getAgeParams(), mp3)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseWrapperResponse<ResourceModule>>() {
                    @Override
                    public void call(BaseWrapperResponse<ResourceModule> resourceModuleResponse) {
                        isRequstingMp3ResourceModules = false;
                        if (resourceModuleResponse != null &&
                                resourceModuleResponse.getData() != null &&
                                resourceModuleResponse.getData().getData() != null) {
                            //更新缓存
                            AppContext.getInstance().setResourceModules(TYPE_MP3, resourceModuleResponse.getData().getData());
                        }
                        // Carries TYPE_MP3 so ModulesChanged listeners can tell which list
                        // changed, because the mp4 and podcast requests post the same event type.
                        EventBus.getDefault().post(new ModulesChanged(TYPE_MP3, DataReqResult.SUCCESS));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        isRequstingMp3ResourceModules = false;
                        EventBus.getDefault().post(new ModulesChanged(TYPE_MP3, Tools.isNetworkAvailable(AppContext.getInstance().getAppContext()) ? DataReqResult.SYS_ERROR : DataReqResult.NET_ERROR));
                    }
                });
        // Until a callback clears this flag, non-forced mp3 calls return early; the mp4 and
        // podcast requests have their own flags and can run at the same time.
        isRequstingMp3ResourceModules = true;
    }

    /**
     * 请求模块列表（更新模块资源的列表）
     */
    public void requestingMp4ModuleList(boolean force) {
        // Same guards as the mp3 request, keyed on TYPE_MP4 and with the same two-entry threshold.
        if (!force) {   //非强制请求
            if (isRequstingMp4ResourceModules) {
                return;
            }

            //内存中有缓存的数据，取消更新
            if (AppContext.getInstance().getResourceModules(TYPE_MP4) != null &&
                    AppContext.getInstance().getResourceModules(TYPE_MP4).size() >= 2) return;
        }

        String mp4 = "1";
        // The answer is cached under TYPE_MP4, apart from the mp3 list, even though both come from
        // getModuleList.
        ApiManager.getInstance().getResourceService()
                .getModuleList(ApiManager.RESOURCE_CATEGORY,
                        AppContext.getInstance().getAgeParams(), mp4)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseWrapperResponse<ResourceModule>>() {
                    @Override
                    public void call(BaseWrapperResponse<ResourceModule> resourceModuleResponse) {
                        //更新完成
                        isRequstingMp4ResourceModules = false;
                        if (resourceModuleResponse != null &&
                                resourceModuleResponse.getData() != null &&
                                resourceModuleResponse.getData().getData() != null) {
                            //更新缓存
                            AppContext.getInstance().setResourceModules(TYPE_MP4, resourceModuleResponse.getData().getData());
                        }
                        EventBus.getDefault().post(new ModulesChanged(TYPE_MP4, DataReqResult.SUCCESS));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        isRequstingMp4ResourceModules = false;
                        EventBus.getDefault().post(new ModulesChanged(TYPE_MP4, Tools.isNetworkAvailable(AppContext.getInstance().getAppContext()) ? DataReqResult.SYS_ERROR : DataReqResult.NET_ERROR));
                    }
                });
        isRequstingMp4ResourceModules = true;
    }

    /**
     * 请求播客模块
     */
    public void requestingPodcastModuleList(boolean force) {
        // The two-entry threshold applies here as well, because the podcast answer is converted
        // into ResourceModule entries before it is cached.
        if (!force) {   //非强制请求
            if (isRequestingPodcastResouceModules) {
                return;
            }

            //内存中有缓存的数据，取消更新
            if (AppContext.getInstance().getResourceModules(TYPE_PODCAST) != null &&
                    AppContext.getInstance().getResourceModules(TYPE_PODCAST).size() >= 2) return;
        }

        // This call answers with a bare DataWrapper rather than a BaseWrapperResponse, so the
        // success callback checks only one data level.
        ApiManager.getInstance().getResourceService()
                .getPodcastModuleList("3", 100, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseWrapperResponse.DataWrapper<PodcastPackage>>() {
                    @Override
                    public void call(BaseWrapperResponse.DataWrapper<PodcastPackage> resourceModuleResponse) {
                        //更新完成
                        isRequestingPodcastResouceModules = false;
                        // PodcastPackage.toModules turns the packages into the module list stored
                        // under TYPE_PODCAST, so readers of AppContext get podcast modules in the
                        // same form as the mp3 and mp4 ones.
                        if (resourceModuleResponse != null &&
                                resourceModuleResponse.getData() != null) {
                            //更新缓存
                            AppContext.getInstance().setResourceModules(TYPE_PODCAST, PodcastPackage.toModules(resourceModuleResponse.getData()));
                        }
                        EventBus.getDefault().post(new ModulesChanged(TYPE_PODCAST, DataReqResult.SUCCESS));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        AppLog.error("iiiiiiiiiiiiiiiiiiiii", "报错啦" + throwable.getMessage());
                        // After logging, the error path clears the flag and posts the same kind of
                        // error event as the mp3 and mp4 requests.
                        isRequestingPodcastResouceModules = false;
                        EventBus.getDefault().post(new ModulesChanged(TYPE_PODCAST, Tools.isNetworkAvailable(AppContext.getInstance().getAppContext()) ? DataReqResult.SYS_ERROR : DataReqResult.NET_ERROR));
                    }
                });
        isRequestingPodcastResouceModules = true;
    }

    /**
     * 请求Banner活动（在内存中没有数据的情况下才去请求）
     */
    public void requestingBannerActivities(boolean force) {
        // Same guard as for hot activities: a non-empty cached banner list or a pending request
        // ends a non-forced call.
        if (!force) {   //非强制请求
            if (isRequstingBannerActivities) return;  //正在请求

            //内存中有缓存的数据，取消更新
            if (AppContext.getInstance().getBannerActivities() != null &&
                    AppContext.getInstance().getBannerActivities().size() != 0) return;
        }

        // Sends the same device type and channel constants as the hot-activities request, but
        // stores the result through setBannerActivities and announces it with
        // BannerActivitiesChanged.
        ApiManager.getInstance().getResourceService()
                .getBannerActivities(ApiManager.DEVICE_TYPE, ApiManager.APP_CHANNEL)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseWrapperResponse<BannerActivityInfo>>() {
                    @Override
                    public void call(BaseWrapperResponse<BannerActivityInfo> latestActivityInfoResponse) {
                        isRequstingBannerActivities = false;
                        if (latestActivityInfoResponse != null &&
                                latestActivityInfoResponse.getData() != null &&
                                latestActivityInfoResponse.getData().getData() != null) {
                            //TODO 两个层次的data，待优化
                            AppContext.getInstance().setBannerActivities(latestActivityInfoResponse.getData().getData());
                        }
                        EventBus.getDefault().post(new BannerActivitiesChanged(DataReqResult.SUCCESS));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        isRequstingBannerActivities = false;
                        EventBus.getDefault().post(new BannerActivitiesChanged(Tools.isNetworkAvailable(AppContext.getInstance().getAppContext()) ? DataReqResult.SYS_ERROR : DataReqResult.NET_ERROR));
                    }
                });
        isRequstingBannerActivities = true;
    }


    /**
     * 请求闪屏广告
     *
     * @param force 是否强制请求
     */
    public void requestingSplashAdvertiseInfo(final Context context, boolean force) {

        //非强制请求
        if (!force) {
            // A cached splash counts only when its phoneSrc is non-empty, so a stored SplashInfo
            // without an image address does not stop the request.
            if (isRequestingSplashAdvertise) return;

            //内存中有缓存的数据，取消更新
            if (AppContext.getInstance().getSplashInfo() != null &&
                    !TextUtils.isEmpty(AppContext.getInstance().getSplashInfo().getPhoneSrc()))
                return;
        }

        // Exceptions thrown while the chain is built or subscribed are printed and not passed to
        // the caller; errors inside the stream go to the error callback instead.
        try {
            ApiManager.getInstance().getResourceService()
                    .getSplashPicInfo("3", ApiManager.APP_CHANNEL)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(new Func1<SplashInfoResponse, SplashInfo>() {
                        @Override
                        public SplashInfo call(SplashInfoResponse splashInfoResponse) {
                            //spalsh启动图
                            if (splashInfoResponse.getData() != null &&
                                    "1".equals(splashInfoResponse.getData().getStatus()) &&
                                    splashInfoResponse.getData().getData() != null) {
                                return splashInfoResponse.getData().getData();
                            } else {
                                return new SplashInfo();
                            }
                        }
                    })
                    .subscribe(new Action1<SplashInfo>() {
                        @Override
                        public void call(final SplashInfo splashInfo) {
                            isRequestingSplashAdvertise = false;
                            AppLog.error("xxxxxx", "splashInfo0-0--->" + splashInfo.getPhoneSrc());
                            // Only a non-empty image address starts a download; otherwise nothing
                            // is cached and no event is posted.
                            if (splashInfo != null && !TextUtils.isEmpty(splashInfo.getPhoneSrc())) {
                                // This method stores splash info only inside onSuccess, so what it
                                // caches always points to an image whose download has finished.
                                ImageHelper.loadImage(context, splashInfo.getPhoneSrc(), 0).fetch(new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        AppLog.error("xxxxxx", "-----------下载成功了");
                                        //更新本地的buffer的数据
                                        AppContext.getInstance().updateSplashInfo(splashInfo);
                                    }

                                    @Override
                                    public void onError() {
                                        // A failed download leaves the previous splash info in
                                        // place, so a later non-forced call tries again whenever
                                        // no usable splash is cached.
                                        AppLog.error("xxxxxx", "-----------下载失败失败失败了");
                                    }
                                });
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Only clears the flag; splash failures are not reported to listeners.
                            isRequestingSplashAdvertise = false;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Marks the splash request as in flight. The two stream callbacks clear it, and the image
        // callbacks do not touch it.
        isRequestingSplashAdvertise = true;
    }
}
