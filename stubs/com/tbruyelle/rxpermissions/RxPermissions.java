package com.tbruyelle.rxpermissions;

import android.content.Context;
import android.content.pm.PackageManager;

import rx.Observable;

/**
 * Stand-in for the RxPermissions library, which no reachable registry serves. A permission
 * dialog needs a device, so it shows none: it answers from the permissions that the app holds.
 */
public class RxPermissions {

    private final Context context;

    private RxPermissions(Context context) {
        this.context = context;
    }

    public static RxPermissions getInstance(Context context) {
        // This builds a new instance on every call, while the library's getInstance keeps and
        // returns one shared instance.
        return new RxPermissions(context.getApplicationContext());
    }

    /**
     * Emits true when the app holds every permission asked for.
     */
    public Observable<Boolean> request(String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return Observable.just(false);
            }
        }
        return Observable.just(true);
    }
}
