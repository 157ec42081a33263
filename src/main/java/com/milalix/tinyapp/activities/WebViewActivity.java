/*
 * Shows one web page full-screen. startActivity packs a title and URL into the intent under the
 * fragment's own extra keys, and onCreate reads them back into a TabWebviewFragment that fills the
 * content area. onBackPressed then gives that fragment the first chance at the back key.
 */
package com.milalix.tinyapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.milalix.tinyapp.fragments.TabWebviewFragment;

/**
 * Shows one page in TabWebviewFragment, with the bottom controller.
 */
public class WebViewActivity extends Activity {

    /**
     * Set in onCreate and read by onBackPressed, so it is only valid once the activity has been
     * created.
     */
    private TabWebviewFragment fragment;

    public static void startActivity(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(TabWebviewFragment.INTENT_DATA_TITLE, title);
        intent.putExtra(TabWebviewFragment.INTENT_DATA_URL, url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The third argument, false, keeps jump-out off, so taobao and tmall pages load inside
        // this screen instead of opening another one.
        fragment = TabWebviewFragment.newInstance(getIntent().getStringExtra(TabWebviewFragment.INTENT_DATA_TITLE),
                getIntent().getStringExtra(TabWebviewFragment.INTENT_DATA_URL), false, true);
        // Uses replace rather than add, so android.R.id.content holds one fragment, and the tests
        // find it by that id.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // While the fragment can walk back through its page history it takes the key; only when it
        // returns false does the activity close as usual.
        if (!fragment.handleBackKeyDown()) {
            super.onBackPressed();
        }
    }
}
