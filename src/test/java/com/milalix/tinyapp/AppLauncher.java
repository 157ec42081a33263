package com.milalix.tinyapp;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.milalix.haoxiguan.R;
import com.milalix.tinyapp.activities.WebViewActivity;
import com.milalix.tinyapp.fragments.TabWebviewFragment;
import com.milalix.tinyapp.widgets.CustomToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: opens WebViewActivity on -Durl (and -Dtitle) and
 * prints what the screen shows. Not part of the test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(TabWebviewFragment.INTENT_DATA_URL, System.getProperty("url", "http://example.org/"))
                .putExtra(TabWebviewFragment.INTENT_DATA_TITLE, System.getProperty("title", ""));
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs anything posted during that, so the printout shows the state after the first load
        // has begun.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        shadowOf(activity.getMainLooper()).idle();

        // Both views come from the fragment's layout, which fills the activity's content area.
        CustomToolbar toolbar = activity.findViewById(R.id.tool_bar);
        WebView webView = activity.findViewById(R.id.wv_content);
        System.out.println("WebViewActivity");
        // Prints the title in quotes when the toolbar is visible, and "hidden" otherwise.
        System.out.println("  toolbar: " + (toolbar.getVisibility() == View.VISIBLE ? "\"" + toolbar.getTitle() + "\"" : "hidden"));
        // The shadow records the last URL given to loadUrl; no page is actually fetched in this
        // environment.
        System.out.println("  web view loads: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("  loading view: " + shown(activity.findViewById(R.id.loading))
                + ", progress bar: " + shown(activity.findViewById(R.id.pb_webload)));
        System.out.println("  bottom controller (back, forward, refresh, close): " + shown(activity.findViewById(R.id.wv_bottom_controller)));
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both print hidden.
     */
    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
