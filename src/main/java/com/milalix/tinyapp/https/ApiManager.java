/*
 * Builds two Retrofit clients and hands out service proxies from them. One client uses a base URL
 * that a system property can override, and the other uses a fixed update host; both use Gson
 * conversion, RxJava call adapters and the OkHttp client supplied by AppContext. The lazy getters
 * create ResourceService and UserService from the main client and AppService from the update
 * client. The single instance is built when the class initializes, so AppContext must already be
 * able to supply its client by then.
 */
package com.milalix.tinyapp.https;

import com.milalix.tinyapp.context.AppContext;
import com.milalix.tinyapp.https.service.AppService;
import com.milalix.tinyapp.https.service.ResourceService;
import com.milalix.tinyapp.https.service.UserService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * to manage the api
 */
public class ApiManager {

    public static final String APP_CHANNEL = "babyGoodHabit";

    /**
     * Read once during class initialization, so setting the api.base.url system property
     * afterwards does not change this client.
     */
    private static final String API_BASE_URL = System.getProperty("api.base.url", "https://www.service.example");
    private static final String API_UPDATE_BASE_URL = "https://update.service.example";

    public static final String DEVICE_TYPE = "4";
    public static final String RESOURCE_CATEGORY = "590";
    public static final String RESOURCE_TYPE = "mp3,mp4";
    public static final String FEEDBACK_APPEND_TEXT = "[来自宝宝好习惯]";

    private static final ApiManager instance = new ApiManager();

    private Retrofit mRetrofit;
    private Retrofit mUpdateRetrofit;
    private ResourceService mResourceService;
    private UserService mUserService;
    private AppService mAppService;

    /**
     * Both builders ask AppContext for the same OkHttp client, so the main and update hosts share
     * its configuration.
     */
    public ApiManager() {
        mRetrofit = new Retrofit.Builder()
                .baseUrl(API_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(AppContext.getInstance().getApiOkhttpClient())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        mUpdateRetrofit = new Retrofit.Builder()
                .baseUrl(API_UPDATE_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(AppContext.getInstance().getApiOkhttpClient())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    public static ApiManager getInstance() {
        return instance;
    }

    /**
     * Creates the proxy on the first call and returns that same object on every later call.
     */
    public ResourceService getResourceService() {
        if (mResourceService == null) {
            mResourceService = mRetrofit.create(ResourceService.class);
        }
        return mResourceService;
    }

    public UserService getUserService() {
        if (mUserService == null) {
            mUserService = mRetrofit.create(UserService.class);
        }
        return mUserService;
    }

    /**
     * Unlike the other two services, this one comes from the update client, so its calls go to the
     * update host.
     */
    public AppService getAppService() {
        if (mAppService == null) {
            mAppService = mUpdateRetrofit.create(AppService.class);
        }
        return mAppService;
    }
}
