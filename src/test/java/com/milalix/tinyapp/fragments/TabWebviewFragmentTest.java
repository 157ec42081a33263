/*
 * Drives TabWebviewFragment inside WebViewActivity under Robolectric. Instead of real page loads,
 * the tests call the web view's client callbacks directly and read from the shadow WebView what
 * was loaded, gone back to or reloaded. Every test calls start first, because it sets the
 * controller, activity and webView fields that the helpers read; a test that swaps the fragment
 * must look up webView again. The checks cover titles and loading views, progress, the error page
 * and retry, link routing to native screens or outside apps, the bottom controller and back key,
 * reloads, downloads, the file chooser, and cleanup on destroy.
 */
package com.milalix.tinyapp.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.milalix.haoxiguan.R;
import com.milalix.tinyapp.activities.LoginActivity;
import com.milalix.tinyapp.activities.RegistActivity;
import com.milalix.tinyapp.activities.WebViewActivity;
import com.milalix.tinyapp.widgets.CustomToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabWebviewFragmentTest {

    /**
     * The page every test opens first.
     */
    private static final String PAGE = "http://example.org/page";
    /**
     * Asset page the fragment loads in place of a page that failed.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error.html";

    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;

    /**
     * Builds a fresh activity with these extras and replaces all three fields, so calling it twice
     * in one test moves the helpers to the new screen.
     */
    private void start(String title, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(TabWebviewFragment.INTENT_DATA_TITLE, title)
                .putExtra(TabWebviewFragment.INTENT_DATA_URL, url);
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        activity = controller.get();
        // Lets work posted during setup run before views are looked up.
        ShadowLooper.idleMainLooper();
        webView = activity.findViewById(R.id.wv_content);
    }

    private TabWebviewFragment fragment() {
        // WebViewActivity puts its fragment in android.R.id.content, so that id finds it.
        return (TabWebviewFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private ShadowWebView page() {
        return shadowOf(webView);
    }

    private boolean route(String url) {
        // Calls the client callback directly. true means the fragment dealt with the URL itself
        // and the web view must not load it; false lets the URL load in place.
        return page().getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(); // lets the debouncing listener take the next click
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void opensPageWithTitleLoadingViewsAndController() {
        start("Example", PAGE);
        CustomToolbar toolbar = activity.findViewById(R.id.tool_bar);
        ProgressBar progress = activity.findViewById(R.id.pb_webload);
        assertEquals("Example", toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(PAGE, page().getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.loading));
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The bar runs from 0 to 100, the same range as the progress values the chrome client
        // reports.
        assertEquals(100, progress.getMax());
        assertEquals(View.VISIBLE, visibility(R.id.wv_bottom_controller));

        // A second screen with an empty title checks that the toolbar is removed (GONE), not just
        // left blank.
        start("", PAGE);
        assertEquals(View.GONE, visibility(R.id.tool_bar));
    }

    @Test
    public void progressMovesTheBarAndFinishedPageHidesLoading() {
        start("t", PAGE);
        ProgressBar progress = activity.findViewById(R.id.pb_webload);
        // At 40 the bar moves and stays shown; at 100 it is hidden.
        page().getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        page().getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        page().getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(View.GONE, visibility(R.id.loading));
        // Loading about:blank and then finishing it makes the fragment load the remembered page
        // again, so PAGE, not about:blank, ends up as the last loaded URL.
        webView.loadUrl("about:blank");
        page().getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals(PAGE, page().getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsErrorPageAndRetriesTheLastUrl() {
        start("t", PAGE);
        // A failed load swaps in the error page and hides the loading view, while keeping PAGE as
        // the URL to retry.
        page().getWebViewClient().onReceivedError(webView, -2, "no host", PAGE);
        assertEquals(ERROR_PAGE, page().getLastLoadedUrl());
        assertEquals(View.GONE, visibility(R.id.loading));

        // needReloadWhenRender retries the failed URL itself and then reports false, which is why
        // PAGE is loaded again at once.
        assertFalse(fragment().needReloadWhenRender());
        assertEquals(PAGE, page().getLastLoadedUrl());

        page().getWebViewClient().onReceivedError(webView, -2, "no host", PAGE);
        // After a fresh error, the first refresh loads the remembered URL instead of reloading the
        // error page; with no error pending, the second refresh calls reload exactly once.
        click(R.id.wvc_refresh);
        assertEquals(PAGE, page().getLastLoadedUrl());
        click(R.id.wvc_refresh);
        assertEquals(1, page().getReloadInvocations());
    }

    @Test
    public void linksRouteToNativeScreensOrLoadInPlace() {
        start("t", PAGE);
        ShadowActivity shadowActivity = shadowOf(activity);
        // A login host with path /m/reg and a callback to the forum opens the native register
        // screen, and a member.php login URL opens the native login screen. Both return true, so
        // the web view does not load them.
        assertTrue(route("http://login.forum.example/m/reg?callback=bbs.forum.example&x=1"));
        assertEquals(RegistActivity.class.getName(), shadowActivity.getNextStartedActivity().getComponent().getClassName());
        assertTrue(route("http://bbs.forum.example/member.php?mod=logging&action=login&mobile=2"));
        assertEquals(LoginActivity.class.getName(), shadowActivity.getNextStartedActivity().getComponent().getClassName());

        // jump-out is off in WebViewActivity: a taobao page loads in place and is remembered
        assertFalse(route("http://item.taobao.com/item.htm?id=1"));
        assertNull(shadowActivity.getNextStartedActivity());
        page().getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals("http://item.taobao.com/item.htm?id=1", page().getLastLoadedUrl());
        // Other pages, https included, and a null URL all return false and load in place.
        assertFalse(route("https://secure.example.org/"));
        assertFalse(route(null));
    }

    @Test
    public void taobaoPageOpensNewScreenWhenJumpOutIsOn() {
        start("t", PAGE);
        // commitNow attaches the new fragment at once so its views exist. Its third argument,
        // true, turns jump-out on, and webView must be looked up again because the new fragment
        // has its own.
        activity.getFragmentManager().beginTransaction()
                .replace(android.R.id.content, TabWebviewFragment.newInstance("", PAGE, true, false)).commitNow();
        webView = activity.findViewById(R.id.wv_content);
        // With jump-out on, a tmall page starts a new WebViewActivity carrying that URL, and the
        // current view does not load it.
        assertTrue(route("https://detail.tmall.com/item.htm?id=2"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://detail.tmall.com/item.htm?id=2", started.getStringExtra(TabWebviewFragment.INTENT_DATA_URL));
    }

    @Test
    public void appLinksGoToAnOutsideAppOrFallBackToHttp() {
        start("t", PAGE);
        // Makes a start with no matching app throw ActivityNotFoundException, which is how a
        // missing app is simulated here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "com.taobao.app";
        app.activityInfo.name = "Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("taobao://item.taobao.com/1")), app);

        assertTrue(route("taobao://item.taobao.com/1"));
        // Read from the application's shadow because the outside app is started through the
        // application context, as Tools.openLink does; the page in the web view stays PAGE.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("taobao://item.taobao.com/1"), opened.getData());
        assertEquals(PAGE, page().getLastLoadedUrl());

        assertTrue(route("tmall://detail.tmall.com/2"));
        assertEquals("http://detail.tmall.com/2", page().getLastLoadedUrl());
    }

    @Test
    public void bottomControllerGoesBackForwardAndCloses() {
        start("t", PAGE);
        // Two history entries leave a page behind the current one, so back and forward have
        // somewhere to go.
        page().pushEntryToHistory(PAGE);
        page().pushEntryToHistory("http://example.org/next");
        click(R.id.wvc_back);
        assertEquals(1, page().getGoBackInvocations());
        click(R.id.wvc_forward);
        assertEquals(1, page().getGoForwardInvocations());
        // Close finishes the activity whatever the history holds.
        click(R.id.wvc_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyWalksHistoryThenLeaves() {
        start("t", PAGE);
        page().pushEntryToHistory(PAGE);
        page().pushEntryToHistory("http://example.org/next");
        // The first press goes back one page and the activity stays open. After that no page is
        // behind, so handleBackKeyDown returns false and WebViewActivity finishes.
        activity.onBackPressed();
        assertEquals(1, page().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reloadPageClearsHistoryAndCookiesAndSetsTitle() {
        start("t", PAGE);
        CookieManager.getInstance().setCookie(PAGE, "id=1");
        // Reloading with a new title and URL starts a fresh session: history cleared, cookies
        // removed, the new URL loaded and the toolbar retitled.
        fragment().reloadPage("New", "http://example.org/new");
        assertTrue(page().wasClearHistoryCalled());
        assertNull(CookieManager.getInstance().getCookie(PAGE));
        assertEquals("http://example.org/new", page().getLastLoadedUrl());
        assertEquals("New", ((CustomToolbar) activity.findViewById(R.id.tool_bar)).getTitle().toString());

        // a real WebView's clearHistory keeps the current entry, so the old page is still behind
        page().pushEntryToHistory(PAGE);
        page().pushEntryToHistory("http://example.org/new");
        // When the new page finishes, the fragment clears the history again, so back cannot return
        // to the old page.
        page().getWebViewClient().onPageFinished(webView, "http://example.org/new");
        assertFalse(webView.canGoBack());

        // a failing new page retries the new URL, not the old site
        page().getWebViewClient().onReceivedError(webView, -2, "no host", "http://example.org/new");
        assertFalse(fragment().needReloadWhenRender());
        assertEquals("http://example.org/new", page().getLastLoadedUrl());
    }

    @Test
    public void downloadOpensTheFileUrl() {
        start("t", PAGE);
        // A download hands the file URL to a VIEW intent so another app fetches it.
        page().getDownloadListener().onDownloadStart("http://example.org/a.apk", "ua", "", "application/octet-stream", 10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://example.org/a.apk"), intent.getData());
    }

    /**
     * Collects, in order, every value the file chooser callbacks receive, including null for a
     * cancel or a refusal.
     */
    private final List<Object> uploads = new ArrayList<>();

    private <T> ValueCallback<T> upload() {
        // Generic so one helper fits both the Uri[] callback of onShowFileChooser and the
        // single-value callback of openFileChooser.
        return uploads::add;
    }

    @Test
    public void fileChooserHandsPickedFilesOnceWhenGranted() {
        start("t", PAGE);
        // Both storage permissions must be granted before the chooser opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page().getWebChromeClient().onShowFileChooser(webView, upload(), null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The request code the fragment uses; the result has to come back with the same code.
        assertEquals(10086, chooser.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Intent picked = new Intent().setData(Uri.parse("content://files/1"));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        // The same result delivered twice still reaches the callback only once, as an array
        // holding the one picked URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        assertEquals(1, uploads.size());
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1")}, (Uri[]) uploads.get(0));

        ((TabWebviewFragment.MyChromeClient) page().getWebChromeClient()).openFileChooser(upload());
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, uploads.size());
        assertNull(uploads.get(1));
    }

    @Test
    public void fileChooserShowsMessageWhenPermissionRefused() {
        start("t", PAGE);
        // Without the storage permissions no chooser starts, a toast is shown, and the callback is
        // still answered once, with null.
        page().getWebChromeClient().onShowFileChooser(webView, upload(), null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Checks only that the toast text contains this message, not the whole text.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("权限获取失败"));
        assertEquals(1, uploads.size());
        assertNull(uploads.get(0));
    }

    @Test
    public void leavingTheScreenClearsCookiesAndCache() {
        start("t", PAGE);
        // The shadow is taken before destroy, while the web view still exists.
        ShadowWebView shadow = page();
        CookieManager.getInstance().setCookie(PAGE, "id=1");
        // Taking the screen through pause, stop and destroy must clear the web view's cache and
        // the cookie store.
        controller.pause().stop().destroy();
        assertTrue(shadow.wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie(PAGE));
    }
}
