/*
 * Hosts a WebView tab that loads a URL taken from its arguments, with a progress bar, a loading
 * overlay and an optional back/forward/refresh/close bar. MyWebViewClient intercepts navigation:
 * it sends login and register links to native screens and shop links to a separate activity or an
 * external app, and it records the last good http URL in mLastEffectUrl. On a load error it swaps
 * in a local error page, and a later refresh or re-render restores mLastEffectUrl. MyChromeClient
 * drives the progress bar and passes file-upload requests to sendFileChooserIntent, whose picker
 * result comes back through onActivityResult to whichever upload callback is pending.
 */
package com.milalix.tinyapp.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.milalix.haoxiguan.R;
import com.milalix.tinyapp.activities.LoginActivity;
import com.milalix.tinyapp.activities.RegistActivity;
import com.milalix.tinyapp.activities.WebViewActivity;
import com.milalix.tinyapp.context.AppContext;
import com.milalix.tinyapp.utils.AppLog;
import com.milalix.tinyapp.utils.Tools;
import com.milalix.tinyapp.widgets.AlertMessage;
import com.milalix.tinyapp.widgets.CustomToolbar;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.functions.Action1;

public class TabWebviewFragment extends BaseFragment implements DownloadListener {

    private static final String TAG = "xxxxWebView";
    /**
     * Serves as a marker as well as a page: refresh, re-render and URL tracking compare the
     * current URL against it to tell an error state from real content.
     */
    private static final String LOCAL_ERROR_PAGE = "file:///android_asset/error.html";

    public static final String TAOBAO_URL = "http://item.taobao.com";

    public static final String INTENT_DATA_URL = "url";
    public static final String INTENT_DATA_TITLE = "title";
    public static final String INTENT_SUPPORT_BOTTOM_CONTROLLER = "supportBottomController";
    public static final String INTENT_NEED_TAOBAO_JUMPOUT = "needTaobaoJumpOut";

    /**
     * Matched as prefixes in shouldOverrideUrlLoading, so any extra query parameters after these
     * strings still trigger the native login or register screen.
     */
    private static final String DISCUZ_LOGIN_URL = "http://bbs.forum.example/member.php?mod=logging&action=login&mobile=2";
    private static final String DISCUZ_REGIST_URL = "http://login.forum.example/m/reg?callback=bbs.forum.example";

    @Bind(R.id.tool_bar)CustomToolbar mToolbar;
    @Bind(R.id.wv_content) WebView webview;
    @Bind(R.id.pb_webload) ProgressBar loadProgressBar;
    @Bind(R.id.loading) View loadingView;
    @Bind({R.id.wvc_back, R.id.wvc_forward, R.id.wvc_refresh, R.id.wvc_close}) ImageButton[] controllerButtons;
    @Bind(R.id.wv_bottom_controller) View webViewController;

    private MyWebViewClient webviewClient = new MyWebViewClient();
    private MyChromeClient chromeClient = new MyChromeClient();

    private boolean supportController;
    private boolean needTaobaoJumpout; // 淘宝天猫跳出
    private boolean hasError = true; // webview出现错误, 为fragment复用时做判别|重新加载用
    private String mLastEffectUrl; //webview最近一次加载成功的url
    private boolean clearHistoryOnFinish; // reloadPage后, 新页面加载完成时再清除历史

    /**
     * Every setting travels in the arguments Bundle, which onCreateView reads, so creating the
     * fragment any other way leaves getArguments() null and onCreateView fails.
     */
    public static TabWebviewFragment newInstance(String title, String url, boolean needTaoJumpOut, boolean supportController){
        TabWebviewFragment fragment = new TabWebviewFragment();
        Bundle args = new Bundle();
        args.putString(INTENT_DATA_TITLE, title);
        args.putString(INTENT_DATA_URL, url);
        args.putBoolean(INTENT_NEED_TAOBAO_JUMPOUT, needTaoJumpOut);
        args.putBoolean(INTENT_SUPPORT_BOTTOM_CONTROLLER, supportController);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Consumes the back key while the WebView has history; otherwise it defers to BaseFragment's
     * handling.
     */
    @Override
    public boolean handleBackKeyDown() {
        if(webview.canGoBack()){
            webview.goBack();
            return true;
        }
        else{
            return super.handleBackKeyDown();
        }
    }

    /**
     * Called when the tab is shown again. If the last load failed or the error page is showing, it
     * starts a recovery load and clears hasError before returning the flag.
     */
    @Override
    public boolean needReloadWhenRender() {
        AppLog.error("@","xxxx needReloadWhenRender--->" + webview.getUrl() + "   last   " + mLastEffectUrl);

        if(hasError || LOCAL_ERROR_PAGE.equals(webview.getUrl())){
            // The error page's own reload would only reload the error page, so the last good URL
            // is loaded instead.
            if(LOCAL_ERROR_PAGE.equals(webview.getUrl())){
                webview.loadUrl(mLastEffectUrl);
            }
            else{
                webview.reload();
            }
            hasError = false;
        }

        return hasError;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // ButterKnife.bind must come before anything below, because every @Bind field is null
        // until then.
        View coreView = inflater.inflate(R.layout.fragment_web_view, container, false);
        ButterKnife.bind(this, coreView);

        String url = getArguments().getString(INTENT_DATA_URL);
        String title = getArguments().getString(INTENT_DATA_TITLE);
        Log.e("@", "xxxxxx webview initUrl -->" + url);

        // Both flags default to false when the key is missing.
        supportController = getArguments().getBoolean(INTENT_SUPPORT_BOTTOM_CONTROLLER, false);
        needTaobaoJumpout = getArguments().getBoolean(INTENT_NEED_TAOBAO_JUMPOUT, false);

        loadProgressBar.setMax(100);
        loadProgressBar.setVisibility(View.VISIBLE);

        // Clients and settings are installed before the first loadUrl so that the initial page is
        // intercepted and tracked.
        initWebView();

        if(TextUtils.isEmpty(title)){
            mToolbar.setVisibility(View.GONE);
        }
        else{
            mToolbar.setVisibility(View.VISIBLE);
            mToolbar.setTitle(title);
        }

        // Seeded with the initial URL so that an error on the very first load still has a target
        // to return to.
        mLastEffectUrl = url;
        webview.loadUrl(url);
        loadingView.setVisibility(View.VISIBLE);
        webViewController.setVisibility(supportController ? View.VISIBLE : View.GONE);

        return coreView;
    }

    /**
     * CookieManager is process-wide, so this removes the cookies of every WebView in the app, not
     * only this one. Any failure is swallowed, and the null check lets it run after destroy.
     */
    private void clearCookies(){
        try{
            if(webview != null){
                CookieManager.getInstance().removeAllCookie();
                webview.clearCache(true);
            }
        }
        catch(Exception e){}
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        clearCookies(); // 每次页面重建都清除cookie
        // webview is nulled after destroy, so handlers that touch it must not run again until
        // onCreateView rebuilds the view.
        webview.destroy();
        webview = null;
    }

    /**
     * History is cleared again once the new page has finished, as clearHistory keeps the current
     * entry, so back navigation cannot return to the previous site.
     */
    public void reloadPage(String title, String url){
        webview.clearHistory();
        clearCookies();

        // Read in onPageFinished to clear history once more after the new page has become the
        // current entry.
        clearHistoryOnFinish = true;
        mLastEffectUrl = url;
        webview.loadUrl(url); // 重新加载
        mToolbar.setTitle(title); // 修改标题
    }

    private void initWebView(){
        WebSettings webviewSettings = webview.getSettings();
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setDomStorageEnabled(true);
        webviewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Pages are always fetched from the network rather than the HTTP cache.
        webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Software rendering is forced for this view only.
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        webview.setWebViewClient(webviewClient);
        webview.setDownloadListener(this); //定义webview下载
        webview.setWebChromeClient(chromeClient); //定义js拦截
    }

    /**
     * Inner class, so it reads and writes the fragment's fields directly.
     */
    public class MyWebViewClient extends WebViewClient{

        /**
         * Returns true when the URL is handled outside this WebView, and false for a null URL so
         * the WebView loads it itself. Only the final branch passes through to the default
         * handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            Log.e("@", "xxxxx shouldOverrideUrlLoading======>" + url);

            if(url != null && Uri.parse(url) != null){

                if(url.startsWith(DISCUZ_REGIST_URL)){
                    Tools.startActivity(getContext(), RegistActivity.class);
                }
                else if(url.startsWith(DISCUZ_LOGIN_URL)){
                    Tools.startActivity(getContext(), LoginActivity.class);
                }
                else if(needTaobaoJumpout && Tools.isTmallOrTaobao(url)){
                    WebViewActivity.startActivity(getActivity(), "" ,url);
                    Log.e("nnnn" ,"mmmmmmmmmmmm start 擦擦擦擦擦 打开链接了 " + url);
                }
                else if(url.startsWith("taobao://")){
                    Tools.openLink(url, new Tools.OnLinkOpenErrorListener() {
                        @Override
                        public void onError() {
                            if(url.startsWith("taobao:")){
                                webview.loadUrl("http" + url.substring(6, url.length()));
                            }
                        }
                    });
                }
                else if(url.startsWith("tmall://")){
                    // Same fallback as above, with a five-letter scheme, so substring(5) keeps the
                    // "://" part.
                    Tools.openLink(url, new Tools.OnLinkOpenErrorListener() {
                        @Override
                        public void onError() {
                            if(url.startsWith("tmall:")){
                                webview.loadUrl("http" + url.substring(5, url.length()));
                            }
                        }
                    });
                }
                else{
                    if(url.startsWith("http://") && !LOCAL_ERROR_PAGE.equals(url)){
                        mLastEffectUrl = url; // 去除白页及本地错误页面, 保证此url为最近一次成功加载的
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }
            else{
                return false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Any finished load, including the error page, hides the overlay and resets hasError.
         * onReceivedError sets the flag again after it starts loading the error page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingView.setVisibility(View.GONE); // 整体的loading
            hasError = false;
            // The flag is consumed once, so only the first page to finish after reloadPage
            // triggers the clearing.
            if(clearHistoryOnFinish){
                clearHistoryOnFinish = false;
                view.clearHistory();
            }

            // A blank about: page is replaced with the last good URL.
            if(url.startsWith("about:")){
                view.loadUrl(mLastEffectUrl);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Loading the error page ends with onPageFinished, which resets hasError. The
            // assignment below restores true until a later load succeeds.
            view.loadUrl(LOCAL_ERROR_PAGE);
            hasError = true;
            loadingView.setVisibility(View.GONE); // 整体的loading
        }
    }

    public class MyChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // newProgress runs 0 to 100 and matches setMax(100) in onCreateView; the bar hides
            // only at exactly 100.
            loadProgressBar.setProgress(newProgress);
            loadProgressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE); // 加载完成后隐藏
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            AppLog.debug(TAG,"openFileChoose(ValueCallback<Uri> uploadMsg)");
            uploadMessage = uploadMsg;
            sendFileChooserIntent();
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType){
            AppLog.debug(TAG,"openFileChoose( ValueCallback uploadMsg, String acceptType )");
            uploadMessage = uploadMsg;
            sendFileChooserIntent();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
            AppLog.debug(TAG,"openFileChoose(ValueCallback<Uri> uploadMsg, String acceptType, String capture)");
            uploadMessage = uploadMsg;
            sendFileChooserIntent();
        }

        /**
         * Returning true commits to calling filePathCallback later. onActivityResultAboveL does
         * this, and it also passes null on cancel or on permission denial.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            uploadCallbackAboveL = filePathCallback;
            sendFileChooserIntent();
            return true;
        }
    }

    @OnClick(R.id.wvc_back) void onControllerBackPressed(){
        if(webview.canGoBack()){
            webview.goBack();
        }
    }

    @OnClick(R.id.wvc_forward) void onControllerForwardPressed(){
        if(webview.canGoForward()){
            webview.goForward();
        }
    }

    /**
     * Mirrors needReloadWhenRender: from the error page it returns to the last good URL rather
     * than reloading the error page.
     */
    @OnClick(R.id.wvc_refresh) void onControllerRefreshPressed(){
        if(LOCAL_ERROR_PAGE.equals(webview.getUrl())){
            webview.loadUrl(mLastEffectUrl);
        }
        else{
            webview.reload();
        }
    }

    @OnClick(R.id.wvc_close) void onControllerClosePressed(){
        // Closes the whole host activity, not only this fragment.
        getActivity().finish();
    }

    /**
     * Downloads are handed to the system as an ACTION_VIEW intent for the URL. If no activity can
     * handle it, the resulting exception is swallowed and nothing happens.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        try{
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        catch(Exception e){ }
    }

    private static final String HINT_PIC = "选择图片";
    /**
     * Request code for the chooser; onActivityResult ignores any other code.
     */
    private static final int FILECHOOSER_RESULTCODE = 10086;
    /**
     * Pending callback from the older openFileChooser path; at most one of the two pending
     * callbacks is expected to be set.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadCallbackAboveL;

    /**
     * Also called directly with RESULT_CANCELED and null data when permission is denied, so each
     * pending callback receives a value and is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILECHOOSER_RESULTCODE){
            // Stops a duplicate or stray result from reaching a callback that has already been
            // answered.
            if (null == uploadMessage && null == uploadCallbackAboveL) return;
            if(null != data && resultCode == Activity.RESULT_OK){
                Uri result = data.getData();
                // When both callbacks are set, the newer-API callback wins and uploadMessage stays
                // pending.
                if(uploadCallbackAboveL != null){
                    onActivityResultAboveL(requestCode, resultCode, data);
                }
                else if(uploadMessage != null){
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }
            }
            else{
                if(uploadCallbackAboveL != null){
                    onActivityResultAboveL(requestCode, resultCode, data);
                }
                else if(uploadMessage != null){
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }
            }
        }
    }

    /**
     * The chooser opens only after both storage permissions are granted; on denial, the pending
     * upload callback receives null, as on a cancelled chooser.
     */
    private void sendFileChooserIntent(){
        // The application context is used for the permission request; the chooser itself is
        // started from this fragment, so the result arrives in onActivityResult.
        RxPermissions
                .getInstance(AppContext.getInstance().getAppContext())
                .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (!granted) {
                            AlertMessage.show(getContext(),"权限获取失败,请您前往'设置-权限管理'打开文件系统读写权限");
                            // Goes through the same path as a cancelled chooser, so the page's
                            // upload request receives null instead of waiting indefinitely.
                            onActivityResult(FILECHOOSER_RESULTCODE, Activity.RESULT_CANCELED, null);
                        } else {
                            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                            i.addCategory(Intent.CATEGORY_OPENABLE);
                            // Any MIME type is accepted despite the picture hint in the chooser
                            // title.
                            i.setType("*/*");
                            startActivityForResult(Intent.createChooser(i, HINT_PIC), FILECHOOSER_RESULTCODE);
                        }
                    }
                });
    }

    /**
     * Builds the Uri array for the callback from onShowFileChooser. results stays null for a
     * cancel, a denial or missing data, and that null tells the page nothing was picked.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILECHOOSER_RESULTCODE
                || uploadCallbackAboveL == null) {
            return;
        }
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // Multi-select pickers return items in ClipData; each item's Uri is copied in
                // order.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A non-null data string replaces any ClipData list. For example, three clip items
                // plus a data string yield an array of one Uri.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // The callback is nulled after answering, so a second result reaching this method returns
        // early at the check above.
        uploadCallbackAboveL.onReceiveValue(results);
        uploadCallbackAboveL = null;
    }

}
