/*
 * Holds app-wide state for the process. onCreate stores the Application in a static field that
 * getInstance hands out. The other members keep whatever was last handed to them: hot and banner
 * activities, module lists keyed by type, the splash info, plus one shared OkHttp client. Nothing
 * here loads data; the setters and updateSplashInfo replace what is held, and the getters return
 * it as stored, which is null until something is set. getInstance returns null until the platform
 * has run onCreate.
 */
package com.milalix.tinyapp.context;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.milalix.tinyapp.models.BannerActivityInfo;
import com.milalix.tinyapp.models.HotActivityInfo;
import com.milalix.tinyapp.models.ResourceModule;
import com.milalix.tinyapp.models.SplashInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * The app's context: created when the app starts (the manifest names it) and keeps the data the
 * requests bring in.
 */
public class AppContext extends Application {

    /**
     * Public so other code can change the age range sent with module requests, as the request
     * tests do with "9-12".
     */
    public static final String PREF_AGE_PARAMS = "ageParams";
    private static final String DEFAULT_AGE_PARAMS = "1-3";

    /**
     * Static so code with no Context at hand, such as Tools.openLink, can reach the application
     * context.
     */
    private static AppContext instance;

    private OkHttpClient apiOkhttpClient;
    private List<HotActivityInfo> hotActivities;
    private List<BannerActivityInfo> bannerActivities;
    private final Map<String, List<ResourceModule>> resourceModules = new HashMap<>();
    private SplashInfo splashInfo;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Built on the first call and reused afterwards, so every caller shares one client and its
     * connection pool.
     */
    public OkHttpClient getApiOkhttpClient() {
        if (apiOkhttpClient == null) {
            apiOkhttpClient = new OkHttpClient();
        }
        return apiOkhttpClient;
    }

    public List<HotActivityInfo> getHotActivities() {
        return hotActivities;
    }

    public void setHotActivities(List<HotActivityInfo> hotActivities) {
        this.hotActivities = hotActivities;
    }

    public List<BannerActivityInfo> getBannerActivities() {
        return bannerActivities;
    }

    public void setBannerActivities(List<BannerActivityInfo> bannerActivities) {
        this.bannerActivities = bannerActivities;
    }

    /**
     * Returns null for a type that was never set, for example "mp3" before any successful module
     * request.
     */
    public List<ResourceModule> getResourceModules(String type) {
        return resourceModules.get(type);
    }

    /**
     * Replaces only the list stored for this type; lists for other types stay as they are.
     */
    public void setResourceModules(String type, List<ResourceModule> modules) {
        resourceModules.put(type, modules);
    }

    /**
     * The baby's age range that module lists are asked for, from the app's settings.
     */
    public String getAgeParams() {
        // Read from the default shared preferences on every call, so a changed setting is seen by
        // the next call; gives "1-3" when nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString(PREF_AGE_PARAMS, DEFAULT_AGE_PARAMS);
    }

    public SplashInfo getSplashInfo() {
        return splashInfo;
    }

    public void updateSplashInfo(SplashInfo splashInfo) {
        this.splashInfo = splashInfo;
    }
}
