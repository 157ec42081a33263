/*
 * Static helpers for checking the network state, starting activities, spotting taobao and tmall
 * hosts, and opening links in outside apps.
 */
package com.milalix.tinyapp.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.milalix.tinyapp.context.AppContext;

public class Tools {

    public interface OnLinkOpenErrorListener {
        void onError();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no active network, and that counts as
        // unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void startActivity(Context context, Class<?> activityClass) {
        context.startActivity(new Intent(context, activityClass));
    }

    /**
     * Whether the URL's host is a taobao or tmall one.
     */
    public static boolean isTmallOrTaobao(String url) {
        String host = Uri.parse(url).getHost();
        // The host must equal the domain or end with a dot before it. So item.taobao.com and
        // tmall.com pass, while nottaobao.com fails. A string with no host, such as a plain word,
        // gives null and so false.
        return host != null && (host.equals("taobao.com") || host.endsWith(".taobao.com")
                || host.equals("tmall.com") || host.endsWith(".tmall.com"));
    }

    /**
     * Opens the link in an outside app; the listener hears when no app takes it.
     */
    public static void openLink(String url, OnLinkOpenErrorListener listener) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the start goes through the application context, not an activity, and the
        // platform rejects such starts without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            AppContext.getInstance().getAppContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only a missing handler app reaches the listener; other failures pass through.
            listener.onError();
        }
    }
}
